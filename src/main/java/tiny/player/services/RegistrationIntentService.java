/*
 * Fetches this install's GCM token on the IntentService worker thread and hands it, along with the
 * service itself as DataReceiver, to GcmController.register. When onDataReceived is called, the
 * outcome is stored as SENT_TOKEN_TO_SERVER in default shared preferences and
 * REGISTRATION_COMPLETE is broadcast.
 */
package tiny.player.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import tiny.player.controllers.GcmController;
import tiny.player.models.GcmPreferences;
import tiny.player.models.callbacks.DataEvent;
import tiny.player.models.callbacks.DataReceiver;

/**
 * Gets this install's push token and registers it with the app's server.
 */
public class RegistrationIntentService extends IntentService implements DataReceiver {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");
        Log.d(TAG, "GCM Registration Token: " + token);
        GcmController.getInstance().register(this, token);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onDataReceived(DataEvent dataEvent) {
        Log.d(TAG, "registered, error code: " + dataEvent.getErrorCode());
        // True only when the event carries no error. The broadcast below goes out either way, so
        // receivers must read this flag to learn the outcome.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(GcmPreferences.SENT_TOKEN_TO_SERVER, !dataEvent.hasError())
                .apply();
        sendBroadcast(new Intent(GcmPreferences.REGISTRATION_COMPLETE));
    }
}
