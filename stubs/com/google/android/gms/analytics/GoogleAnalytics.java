package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Play services analytics, which can't run here: keeps the opt-out and hands
 * out trackers whose hits are logged and kept instead of sent.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final Context mContext;
    private final Logger mLogger = new Logger();
    private boolean mAppOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        // One instance per application.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new GoogleAnalytics(context.getApplicationContext());
        }
        return sInstance;
    }

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker(this, propertyId);
    }

    /** Hits are never sent here, so a dry run changes nothing. */
    public void setDryRun(boolean dryRun) {
    }

    public Logger getLogger() {
        return mLogger;
    }

    /** Hits are never sent here, so there is nothing to dispatch. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }
}
