package tiny.player;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import tiny.player.models.Config;

/**
 * Application subclass that keeps the analytics tracker and application context in static fields
 * so activities and adapters can reach them without a Context.
 */
public class MusicPlayer extends Application {
    private static final String TAG = MusicPlayer.class.getSimpleName();

    private static Tracker mTracker;
    private static GoogleAnalytics mGa;
    private static Context mContext;
    // Kept here because SharedPreferences holds its listeners only weakly.
    private SharedPreferences.OnSharedPreferenceChangeListener mTrackingListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application context, not the activity, so the static reference outlives any single
        // screen.
        mContext=getApplicationContext();
        initializeGa();
    }
    private void initializeGa() {
        mGa = GoogleAnalytics.getInstance(this);
        mTracker = mGa.newTracker(Config.GA_PROPERTY_ID);
        // Hits are really sent
        mGa.setDryRun(Config.GA_IS_DRY_RUN);
        mGa.getLogger().setLogLevel(Logger.LogLevel.INFO);
        //Dispatch queued hits every 30 seconds
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(Config.GA_DISPATCH_PERIOD);
        //User can disable tracking in settings
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored "trackingPreference" is applied at start and on each change; other keys are
        // ignored. A false or missing value keeps tracking on.
        mGa.setAppOptOut(userPrefs.getBoolean(Config.GA_TRACKING_PREF_KEY, false));
        mTrackingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals(Config.GA_TRACKING_PREF_KEY)) {
                    GoogleAnalytics.getInstance(getApplicationContext())
                            .setAppOptOut(sharedPreferences.getBoolean(key, false));
                }
            }
        };
        userPrefs.registerOnSharedPreferenceChangeListener(mTrackingListener);
    }
    /**
     * Null until onCreate has run; callers dereference it without a check.
     */
    public static Tracker getGaTracker() {return mTracker;    }
    public static GoogleAnalytics getGaInstance() {return mGa;    }
    public static Context getContext(){return mContext;}

}
