/*
 * Tests the consumer page's action bar. Logging out unregisters the push token with the server,
 * clears the session, finishes open pages and restarts at splash. The change consumer dialog lists
 * addresses, survives a rotation and reloads data for the chosen consumer. Menu items open the
 * other pages, and back and up lead to the consumer page. Most steps wait on requests recorded by
 * Host.server(), since results arrive after the main looper runs.
 */
package nz.co.sydedex.mymeter.ui.util;

import static nz.co.sydedex.mymeter.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import nz.co.sydedex.mymeter.GCMIntentService;
import nz.co.sydedex.mymeter.Host;
import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.ui.pages.AboutPage;
import nz.co.sydedex.mymeter.ui.pages.ConsumerPage;
import nz.co.sydedex.mymeter.ui.pages.EnergyComparisonPageWebView;
import nz.co.sydedex.mymeter.ui.pages.FeedbackPage;
import nz.co.sydedex.mymeter.ui.pages.SplashPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The action bar: changing consumer, logging out and navigating. */
@RunWith(RobolectricTestRunner.class)
public class MyMeterActionBarTest {

    private final MyMeter app = (MyMeter) RuntimeEnvironment.getApplication();

    @Test
    public void logoutUnregistersThePushTokenClearsTheSessionClosesPagesAndShowsSplash() throws Exception {
        Host.logIn(app, "jsmith", "Kauri-2013");
        // Google hands the app a registration id, as GCM would, through the app's service.
        GCMRegistrar.register(app, "sender");
        // register started the app's GCM service with a REGISTRATION intent carrying a random
        // "APA91…" id.
        final Intent registration = shadowOf(app).getNextStartedService();
        // Running the command makes the service store the id in the GCM preferences and call the
        // app's onRegistered.
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        // The id is stored by the service's handling, so the test waits for it before reading it.
        idleUntil(() -> !GCMRegistrar.getRegistrationId(app).isEmpty());
        final String pushToken = GCMRegistrar.getRegistrationId(app);

        final AboutPage about = Robolectric.buildActivity(AboutPage.class).setup().get();
        final ConsumerPage consumer = Robolectric.buildActivity(ConsumerPage.class).setup().get();
        Host.selectMenuItem(consumer, R.id.menu_logout);

        // Logout must send the device's registration id to the remove-device endpoint; the exact
        // path and query are matched.
        idleUntil(() -> Host.server().requests.contains(
                "/MyMeterServices/notifications/removedevicefortoken_v1?pushToken=" + pushToken));
        assertEquals("", app.getToken());
        assertNull(app.getAccount());
        assertTrue(about.isFinishing());
        assertTrue(consumer.isFinishing());
        final Intent splash = shadowOf(consumer).getNextStartedActivity();
        assertEquals(SplashPage.class.getName(), splash.getComponent().getClassName());
        // Both flags together start splash in a fresh task, which removes every other page from
        // the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
    }

    @Test
    public void changeConsumerListsTheAddressesWithATickAndReloadsEveryTabForTheChosenOne() throws Exception {
        Host.logIn(app, "jsmith", "Kauri-2013");
        final ActivityController<ConsumerPage> controller = Robolectric.buildActivity(ConsumerPage.class).setup();
        // The usage boxes becoming visible shows that the page's data has loaded before the menu
        // is used.
        idleUntil(() -> controller.get().findViewById(R.id.usageBoxesHolder).getVisibility() == View.VISIBLE);

        Host.selectMenuItem(controller.get(), R.id.menu_changeconsumer);
        final ListView shown = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.consumer_list);
        // A ListView in Robolectric has no child views until populateItems lays out its adapter
        // rows.
        shadowOf(shown).populateItems();
        assertEquals(2, shown.getChildCount());
        assertEquals("1000987654", ((TextView) shown.getChildAt(1).findViewById(R.id.location_consumernumber)).getText().toString());
        assertEquals("13a Countdown Avenue", ((TextView) shown.getChildAt(1).findViewById(R.id.location_details)).getText().toString());
        // Only the current consumer, the first row, shows the tick.
        assertEquals(View.VISIBLE, shown.getChildAt(0).findViewById(R.id.selected_consumer).getVisibility());
        assertEquals(View.GONE, shown.getChildAt(1).findViewById(R.id.selected_consumer).getVisibility());

        // The list comes back after a rotation, and its choice reaches the new page.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        final ConsumerPage page = controller.get();
        // The dialog fragment is found again by its "select_consumer" tag after recreate, not
        // through ShadowDialog.
        final ListView list = (ListView) ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("select_consumer"))
                .getDialog().findViewById(R.id.consumer_list);
        shadowOf(list).populateItems();
        // The request count is taken before the click, so the check below sees only requests
        // caused by the new choice.
        final int requests = Host.server().requests.size();
        shadowOf(list).performItemClick(1);

        assertEquals("1000987654", app.getAccount().getSelectedConsumer().getConsumerNo());
        final TextView address = (TextView) page.findViewById(R.id.address);
        idleUntil(() -> address.getText().toString().startsWith("13a Countdown Avenue"));
        // Paths are cut at '?', so two requests to one endpoint count once. For example,
        // ".../a?consumerNo=1000987654" and ".../b?consumerNo=1000987654" give 2, which shows at
        // least two different data sources reloaded.
        idleUntil(() -> Host.server().requests.subList(requests, Host.server().requests.size()).stream()
                .filter(request -> request.contains("consumerNo=1000987654"))
                .map(request -> request.substring(0, request.indexOf('?'))).distinct().count() >= 2);
    }

    @Test
    public void changeConsumerIsOfferedOnlyAboveTheLimit() throws Exception {
        Host.logIn(app, "mbrown", "Rimu-2013");
        final ConsumerPage page = Robolectric.buildActivity(ConsumerPage.class).setup().get();
        final RoboMenu menu = new RoboMenu(page);
        // The options menu is built directly into a RoboMenu, so its items can be queried without
        // showing it.
        page.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);

        assertNull(menu.findItem(R.id.menu_changeconsumer));
        assertNotNull(menu.findItem(R.id.menu_logout));
    }

    @Test
    public void menuOpensThePagesAndUpAndBackReturnToTheConsumerPage() throws Exception {
        Host.logIn(app, "jsmith", "Kauri-2013");
        final ConsumerPage page = Robolectric.buildActivity(ConsumerPage.class).setup().get();
        Host.selectMenuItem(page, R.id.menu_feedback);
        assertEquals(FeedbackPage.class.getName(), Host.nextStarted(page));
        Host.selectMenuItem(page, R.id.menu_comparisons);
        assertEquals(EnergyComparisonPageWebView.class.getName(), Host.nextStarted(page));
        Host.selectMenuItem(page, R.id.menu_about);
        assertEquals(AboutPage.class.getName(), Host.nextStarted(page));

        // Back on another tab returns to the summary; on the summary it closes the page.
        final ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
        // Tab 0 is not the summary; back from it moves the pager to tab 1, and a second back
        // finishes the page.
        pager.setCurrentItem(0);
        page.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
        final ConsumerPage second = Robolectric.buildActivity(ConsumerPage.class).setup().get();
        // Up on the consumer page itself just finishes it.
        Host.pressUp(second);
        assertTrue(second.isFinishing());

        final AboutPage about = Robolectric.buildActivity(AboutPage.class).setup().get();
        // Up from About starts the consumer page and finishes About; back from About does the same
        // below.
        Host.pressUp(about);
        assertEquals(ConsumerPage.class.getName(), Host.nextStarted(about));
        assertTrue(about.isFinishing());
        final AboutPage back = Robolectric.buildActivity(AboutPage.class).setup().get();
        back.onBackPressed();
        assertEquals(ConsumerPage.class.getName(), Host.nextStarted(back));
        assertTrue(back.isFinishing());
    }
}
