/*
 * Persists player state in the app's default SharedPreferences, always reached through
 * MusicPlayer.getContext(), so that context must exist before any call. The folder library is
 * stored as one Gson JSON string; getFolders reads it, drops folders whose directory is gone,
 * rescans their tracks through PlaylistProvider and rewrites the list when anything was dropped.
 * The other methods are get/set pairs for single values: current track path and position, last
 * folder, launch count and last ad time. Writes use apply(), which updates memory at once and
 * writes to disk in the background.
 */
package tiny.player.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import tiny.player.MusicPlayer;
import tiny.player.providers.PlaylistProvider;

/**
 * Library in SharedPreferences.
 */
public class State {

    private static final String TAG = "State";

    /**
     * Serializes the whole list, including each folder's track list and File, into one JSON string
     * that replaces the previous value.
     */
    public static void saveFolders(ArrayList<Folder> items) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MusicPlayer.getContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(items);//creating json from "items"
        editor.putString(Key.FOLDERS_JSON, json);
        editor.apply();//apply changes in android pref
    }

    /**
     * Restores the saved folders; the context argument is passed only to PlaylistProvider, while
     * preferences come from MusicPlayer's context.
     */
    public static ArrayList<Folder> getFolders(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MusicPlayer.getContext());
        Gson gson = new Gson();
        String json = sharedPrefs.getString(Key.FOLDERS_JSON, null);
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Folder
        // objects instead of untyped maps.
        Type type = new TypeToken<ArrayList<Folder>>() {
        }.getType();
        ArrayList<Folder> folderList = gson.fromJson(json, type);
        ArrayList<Folder> folders;
        // With no saved value the JSON is null and Gson returns null, which becomes an empty list
        // here.
        if (folderList == null) {
            folders = new ArrayList<>();
        } else {
            //make sure folders exist
            folders = new ArrayList<>();
            for (Folder folder : folderList) {
                if (folder.getFile().exists()) {
                    // Stored track lists are discarded: each surviving folder is rescanned, so its
                    // tracks reflect the folder's current contents.
                    folder.setTrackList(PlaylistProvider.getInstance(context).getSongsFromFolder(folder.getFile()));
                    folders.add(folder);
                }
            }
            //save if at least one folder is not there anymore
            if (folders.size() != folderList.size()) {
                Log.d(TAG, "saved");
                saveFolders(folders);
            }
        }
        return folders;
    }

    public static void setCurrentTrackPath(String path) {

        Log.d(TAG, "setCurrentTrackPath(): " + path);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MusicPlayer.getContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(Key.CURRENT_TRACK_PATH, path);
        editor.apply();//apply changes in android pref
    }

    public static String getCurrentTrackPath() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MusicPlayer.getContext());
        // Null when no track path has been saved yet.
        String path = sharedPrefs.getString(Key.CURRENT_TRACK_PATH, null);
        Log.d(TAG, "getCurrentTrackPath(): " + path);
        return path;
    }

    public static void setCurrentPosition(int pos) {

        Log.d(TAG, "setCurrentPosition(): " + pos);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MusicPlayer.getContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(Key.CURRENT_TRACK_POSITION, pos);
        editor.apply();//apply changes in android pref
    }

    public static int getCurrentTrackPosition() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MusicPlayer.getContext());
        // Defaults to 0 when nothing is stored; the launch count and, as 0L, the last ad time use
        // the same default.
        int index = sharedPrefs.getInt(Key.CURRENT_TRACK_POSITION, 0);
        Log.d(TAG, "getCurrentTrackPosition(): " + index);
        return index;
    }


    public static void setLastFolder(String path) {

        Log.d(TAG, "setLastFolder(): " + path);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MusicPlayer.getContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(Key.LAST_FOLDER, path);
        editor.apply();//apply changes in android pref
    }

    public static String getLastFolder() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MusicPlayer.getContext());
        String path = sharedPrefs.getString(Key.LAST_FOLDER, null);
        Log.d(TAG, "getLastFolder(): " + path);
        return path;
    }

    public static void setTotalLaunchTimes(int count) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MusicPlayer.getContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(Key.TOTAL_LAUNCH_TIMES, count);
        editor.apply();//apply changes in android pref
    }

    public static int getTotalLaunchTimes() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MusicPlayer.getContext());
        int count = sharedPrefs.getInt(Key.TOTAL_LAUNCH_TIMES, 0);
        Log.d(TAG, "getTotalLaunchTimes(): " + count);
        return count;
    }

    public static void setLastAdShowTime(long time) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MusicPlayer.getContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(Key.LAST_AD_SHOW_TIME, time);
        editor.apply();//apply changes in android pref
    }

    public static long getLastAdShowTime() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MusicPlayer.getContext());
        long time = sharedPrefs.getLong(Key.LAST_AD_SHOW_TIME, 0);
        Log.d(TAG, "getTotalLaunchTimes(): " + time);
        return time;
    }

}
