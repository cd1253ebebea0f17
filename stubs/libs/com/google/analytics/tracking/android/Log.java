/*
 * Stand-in for Google Analytics v2's Log (not served by any registry): writes to the Android log.
 */
package com.google.analytics.tracking.android;

public final class Log {

    private Log() {
    }

    public static void d(final String message) {
        android.util.Log.d("GAV2", message);
    }
}
