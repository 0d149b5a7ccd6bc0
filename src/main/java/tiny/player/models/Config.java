package tiny.player.models;

public class Config {

    /**
     * Tracking property id; it is a constant here, so every build reports to the same property.
     */
    public static final String GA_PROPERTY_ID = "UA-00000000-0";
// Dispatch period in seconds
    public static final int GA_DISPATCH_PERIOD = 30;
    public static final boolean GA_IS_DRY_RUN = false;
    public static final int GA_LOG_VERBOSITY = 1;

 // The separate preference key for Google Analytics tracking state.
    public static final String GA_TRACKING_PREF_KEY = "trackingPreference";

    /**
     * Launch count used with AD_PERIOD; counted launches are stored under Key.TOTAL_LAUNCH_TIMES.
     */
    public static final int AD_LAUNCH_COUNT = 5;

// PERIOD in milliseconds
    public static final long AD_PERIOD = 60_000;
}
