/*
 * Stand-in for Google Analytics v2's Tracker (not served by any registry): every hit is logged,
 * none is sent.
 */
package com.google.analytics.tracking.android;

public final class Tracker {

    private final String trackingId;
    private boolean startSession;

    Tracker(final String trackingId) {
        this.trackingId = trackingId;
    }

    public void setStartSession$1385ff() {
        startSession = true;
    }

    public void sendView(final String screen) {
        Log.d(trackingId + " view " + screen + (startSession ? " (new session)" : ""));
        startSession = false;
    }

    public void sendEvent$1ee2c5d2(final String action, final String label) {
        Log.d(trackingId + " event " + action + ": " + label);
    }

    public void sendTiming$74ff8b39(final String category, final long time, final String name) {
        Log.d(trackingId + " timing " + category + " " + name + " " + time + " ms");
    }
}
