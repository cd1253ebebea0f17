/*
 * Stand-in for Google Analytics v2 (not served by any registry): hands out Trackers that log.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(final Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker getTracker(final String trackingId) {
        return new Tracker(trackingId);
    }
}
