/*
 * Stand-in for the GCM client library's GCMRegistrar (not served by any registry). Google's
 * servers are not reached: register() makes a registration id itself and hands it to the app's
 * GCMIntentService with a REGISTRATION intent, as Google would. Only the members the app calls.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException on a device without the Google services package. */
    public static void checkDevice(final Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** Throws IllegalStateException when the manifest does not declare the app's GCMIntentService. */
    public static void checkManifest(final Context context) {
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClassName(context)), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("No service " + serviceClassName(context) + " in the manifest");
        }
    }

    public static void register(final Context context, final String... senderIds) {
        final Intent intent = new Intent(ACTION_REGISTRATION)
                .setClassName(context, serviceClassName(context))
                .putExtra(EXTRA_REGISTRATION_ID, "APA91" + UUID.randomUUID().toString().replace("-", ""));
        context.startService(intent);
    }

    public static String getRegistrationId(final Context context) {
        return preferences(context).getString("regId", "");
    }

    public static void setRegisteredOnServer(final Context context, final boolean flag) {
        preferences(context).edit().putBoolean("onServer", flag).commit();
    }

    static void setRegistrationId(final Context context, final String regId) {
        preferences(context).edit().putString("regId", regId).commit();
    }

    private static String serviceClassName(final Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    private static SharedPreferences preferences(final Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
