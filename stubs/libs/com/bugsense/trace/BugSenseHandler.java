/*
 * Stand-in for BugSense crash reporting (not served by any registry): sessions and exceptions are
 * logged, none is sent.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {

    private static final String TAG = "BugSense";

    private BugSenseHandler() {
    }

    public static void initAndStartSession(final Context context, final String apiKey) {
        Log.d(TAG, "session started for " + apiKey);
    }

    public static void sendException(final Exception exception) {
        Log.e(TAG, "exception reported", exception);
    }
}
