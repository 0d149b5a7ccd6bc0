package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics tracker: a hit is logged and kept instead of sent, and dropped while
 * the app has opted out.
 */
public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final String mPropertyId;
    private final List<Map<String, String>> mHits = new ArrayList<>();
    private String mScreenName;

    Tracker(GoogleAnalytics analytics, String propertyId) {
        mAnalytics = analytics;
        mPropertyId = propertyId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Keeps the hit in memory rather than sending it, unlike the real tracker.
     */
    public void send(Map<String, String> params) {
        if (mAnalytics.getAppOptOut()) {
            return;
        }
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", mPropertyId);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        synchronized (mHits) {
            mHits.add(hit);
        }
        mAnalytics.getLogger().info("Hit: " + hit);
    }

    /** The hits kept so far, oldest first. */
    public List<Map<String, String>> getHits() {
        synchronized (mHits) {
            return new ArrayList<>(mHits);
        }
    }
}
