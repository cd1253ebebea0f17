package nz.co.sydedex.mymeter.ui.util;

import static nz.co.sydedex.mymeter.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import nz.co.sydedex.mymeter.GCMIntentService;
import nz.co.sydedex.mymeter.Host;
import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.ui.pages.AboutPage;
import nz.co.sydedex.mymeter.ui.pages.ConsumerPage;
import nz.co.sydedex.mymeter.ui.pages.SplashPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J13: logging out from the action bar. */
@RunWith(RobolectricTestRunner.class)
public class MyMeterActionBarTest {

    private final MyMeter app = (MyMeter) RuntimeEnvironment.getApplication();

    @Test
    public void logoutUnregistersThePushTokenClearsTheSessionClosesPagesAndShowsSplash() throws Exception {
        Host.logIn(app, "jsmith", "Kauri-2013");
        // Google hands the app a registration id, as GCM would, through the app's service.
        GCMRegistrar.register(app, "sender");
        final Intent registration = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        idleUntil(() -> !GCMRegistrar.getRegistrationId(app).isEmpty());
        final String pushToken = GCMRegistrar.getRegistrationId(app);

        final AboutPage about = Robolectric.buildActivity(AboutPage.class).setup().get();
        final ConsumerPage consumer = Robolectric.buildActivity(ConsumerPage.class).setup().get();
        Host.selectMenuItem(consumer, R.id.menu_logout);

        idleUntil(() -> Host.server().requests.contains(
                "/MyMeterServices/notifications/removedevicefortoken_v1?pushToken=" + pushToken));
        assertEquals("", app.getToken());
        assertNull(app.getAccount());
        assertTrue(about.isFinishing());
        assertTrue(consumer.isFinishing());
        final Intent splash = shadowOf(consumer).getNextStartedActivity();
        assertEquals(SplashPage.class.getName(), splash.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
    }
}
