/*
 * The host's part of starting MyMeter under Robolectric, for the start command and the tests: it
 * gives the device what Robolectric lacks (an ANDROID_ID and a connected network), and, as a new
 * process on Android would, starts with the app's static REST client cleared. It starts the
 * replacement servers and points the app's settings at them. Then MyMeter's own onCreate runs
 * unchanged.
 */
package nz.co.sydedex.mymeter.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.util.LruCache;

import java.io.IOException;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.server.ReplacementServer;
import nz.co.sydedex.mymeter.util.ServicesRestClient;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class HostMyMeter extends MyMeter {

    @Override
    public void onCreate() {
        try {
            ReplacementServer.startForApp();
        } catch (IOException e) {
            throw new IllegalStateException("The replacement server did not start", e);
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5d2f8a1c9e3b7a64");
        shadowOf((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));

        ReflectionHelpers.setStaticField(ServicesRestClient.class, "instance", null);
        ((LruCache<?, ?>) ReflectionHelpers.getStaticField(ServicesRestClient.class, "cache")).evictAll();

        super.onCreate();
    }
}
