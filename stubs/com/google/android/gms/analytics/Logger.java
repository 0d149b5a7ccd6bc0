package com.google.android.gms.analytics;

import android.util.Log;

/**
 * Stand-in for the analytics logger: writes to the Android log from the level set on.
 */
public class Logger {
    private static final String TAG = "GAv4";
    private int mLevel = LogLevel.WARNING;

    public static class LogLevel {
        public static final int INFO = 1;
        public static final int WARNING = 2;
    }

    public void setLogLevel(int level) {
        mLevel = level;
    }

    void info(String message) {
        if (mLevel <= LogLevel.INFO) {
            Log.i(TAG, message);
        }
    }
}
