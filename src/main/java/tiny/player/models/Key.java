/*
 * Gathers string constants; State uses six of them as keys in the default SharedPreferences, and
 * AD_MOB_ID is an ad unit identifier rather than a key.
 */
package tiny.player.models;

public class Key {
    public static final String FOLDERS_JSON = "folders_json";
    public static final String CURRENT_TRACK_PATH = "current_track_path";
    public static final String CURRENT_TRACK_POSITION = "current_track_position";
    public static final String LAST_FOLDER = "current_folder";
    public static final String AD_MOB_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final String TOTAL_LAUNCH_TIMES = "total_launch_times";
    public static final String LAST_AD_SHOW_TIME = "last_ad_show_time";
    public static final String GCM_REGISTER_URL = "gcm_register_url";
}
