/*
 * Builds a device registration request for push messaging and hands it to the shared request
 * pipeline in RequestController. register collects the token, device language, platform, Android
 * ID, SIM country and package name as form pairs. It then packs the receiver, request code,
 * context, parameters, URL and POST method into an options map. handleRequest sends that map on a
 * background thread and reports back through the receiver.
 */
package tiny.player.controllers;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import tiny.player.models.Key;
import tiny.player.models.callbacks.DataReceiver;
import tiny.player.models.callbacks.DataRequestCode;

public class GcmController extends RequestController {

    private String TAG = "GcmController";

    private static GcmController instance;

    /**
     * Creates the single instance on first use and returns the same one afterwards.
     */
    public static GcmController getInstance(){
        if (instance == null) {
            instance = new GcmController();
        }
        return instance;
    }

    public void register(DataReceiver receiver, String token) {
        Context context = receiver.getContext();
        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("language", Locale.getDefault().getLanguage()));
        params.add(new BasicNameValuePair("os", "android"));

        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso gives the SIM's ISO country code, lowercased here before it is sent.
        String countryCodeValue = tm.getSimCountryIso().toLowerCase();
        String packageName = context.getApplicationContext().getPackageName();

        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("country", countryCodeValue));
        params.add(new BasicNameValuePair("package_name", packageName));

        HashMap<String, Object> options = new HashMap<>();
        options.put("data_receiver", receiver);
        options.put("request_code", DataRequestCode.GCM_REGISTER);
        options.put("context", context);
        options.put("params", params);
        // The URL is read from default shared preferences under Key.GCM_REGISTER_URL, and the
        // built-in address is used when nothing was saved.
        options.put("url", PreferenceManager.getDefaultSharedPreferences(context).getString(Key.GCM_REGISTER_URL, "https://player-api.example/gcm/register"));
        options.put("method", HttpController.Method.POST);

        // Returns at once, and the server reply or an error code arrives later on the receiver,
        // tagged with GCM_REGISTER.
        handleRequest(options);
    }
}
