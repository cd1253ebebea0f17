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

    public void setStartSession(final boolean startSession) {
        this.startSession = startSession;
    }

    public void sendView(final String screen) {
        Log.d(trackingId + " view " + screen + (startSession ? " (new session)" : ""));
        startSession = false;
    }

    public void sendEvent(final String action, final String label) {
        Log.d(trackingId + " event " + action + ": " + label);
    }

    public void sendTiming(final String category, final long time, final String name) {
        Log.d(trackingId + " timing " + category + " " + name + " " + time + " ms");
    }
}
