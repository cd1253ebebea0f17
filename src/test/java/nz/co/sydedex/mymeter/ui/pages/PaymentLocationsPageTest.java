/*
 * Tests the payment locations page, which shows shops on a map. The page is opened from the
 * consumer page's menu. The device's last fix, or otherwise the map's camera target, decides where
 * the NZ Post lookup searches. The test reads the map's markers and camera by reflection, and
 * checks the disclaimer dialog and the error toast.
 */
package nz.co.sydedex.mymeter.ui.pages;

import static nz.co.sydedex.mymeter.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import nz.co.sydedex.mymeter.Host;
import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.util.NZPostHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Payment locations. */
@RunWith(RobolectricTestRunner.class)
public class PaymentLocationsPageTest {

    private final MyMeter app = (MyMeter) RuntimeEnvironment.getApplication();

    /** The device's last fix, as its location providers give it. */
    private void fix(final double latitude, final double longitude) {
        // The same fix is given to all three providers, so the page finds it whichever provider it
        // reads.
        for (final String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            final Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            // Robolectric's shadow LocationManager keeps this as the provider's last known
            // location.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        }
    }

    private static GoogleMap map(final PaymentLocationsPage page) {
        // getMap gives null until the fragment has its view, so this only works once the activity
        // has been set up.
        return ((SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
    }

    private static List<Object> markers(final PaymentLocationsPage page) {
        // Reads GoogleMap's private list, which addMarker appends to. The elements are
        // MarkerOptions, typed here as Object, whose title and snippet fields are also read by
        // reflection.
        return ReflectionHelpers.getField(map(page), "markers");
    }

    @Test
    public void theMenuOpensAMapOfTheNearestShopsTakingBillPayments() throws Exception {
        Host.logIn(app, "jsmith", "Kauri-2013");
        final ConsumerPage consumerPage = Robolectric.buildActivity(ConsumerPage.class).setup().get();
        Host.selectMenuItem(consumerPage, R.id.menu_paymentlocations);
        // peek leaves the intent queued, so getNextStartedActivity below can still hand it to the
        // new page.
        assertEquals(PaymentLocationsPage.class.getName(), shadowOf(consumerPage).peekNextStartedActivity().getComponent().getClassName());

        // Set before the page is built, so its setup sees the fix at latitude -36.86.
        fix(-36.8600, 174.7700);
        final ActivityController<PaymentLocationsPage> controller = Robolectric.buildActivity(PaymentLocationsPage.class,
                shadowOf(consumerPage).getNextStartedActivity()).setup();
        final PaymentLocationsPage page = controller.get();

        // Markers are added only after the lookup answers, so the test waits for four rather than
        // checking straight after setup.
        idleUntil(() -> markers(page).size() == 4);
        assertEquals("PostShop Newmarket", ReflectionHelpers.getField(markers(page).get(0), "title"));
        assertEquals("167 Queen Street, Auckland", ReflectionHelpers.getField(markers(page).get(1), "snippet"));
        final LatLng target = map(page).getCameraPosition().target;
        // The fix's latitude becomes the camera target, checked to within 0.0001 degrees.
        assertEquals(-36.86, target.latitude, 0.0001);
        assertEquals(12f, map(page).getCameraPosition().zoom, 0);

        page.findViewById(R.id.paymentDisclaimerButton).performClick();
        // Runs what the click posted to the main looper, so the dialog exists before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disclaimer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A rotation brings the disclaimer back.
        controller.recreate();
        // Lets the recreated activity finish restoring its state before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disclaimer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void withoutAFixTheCameraTargetIsUsed() throws Exception {
        // No fix is simulated here, so the page falls back to the map camera's default target of
        // 0,0.
        final PaymentLocationsPage page = Robolectric.buildActivity(PaymentLocationsPage.class).setup().get();

        idleUntil(() -> markers(page).size() == 4);
        assertEquals("PostShop Christchurch Central", ReflectionHelpers.getField(markers(page).get(0), "title"));
        // The zero coordinates reach the server formatted as ".000000".
        assertEquals(true, Host.server().requests.stream().anyMatch(
                request -> request.contains("nearby_latitude=.000000") && request.contains("nearby_longitude=.000000")));
    }

    @Test
    public void aFailedLookupShowsTheNzPostError() throws Exception {
        // The static base URL is read so that it can be restored, then suffixed with
        // "/unreachable" so that the lookup fails.
        final String locator = ReflectionHelpers.getStaticField(NZPostHttpClient.class, "BASE_URL");
        ReflectionHelpers.setStaticField(NZPostHttpClient.class, "BASE_URL", locator + "/unreachable");
        try {
            Robolectric.buildActivity(PaymentLocationsPage.class).setup();
            idleUntil(() -> app.getString(R.string.payment_error_nzpost).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restored in finally even when the wait fails, because a static field outlives this
            // test's activity.
            ReflectionHelpers.setStaticField(NZPostHttpClient.class, "BASE_URL", locator);
        }
    }
}
