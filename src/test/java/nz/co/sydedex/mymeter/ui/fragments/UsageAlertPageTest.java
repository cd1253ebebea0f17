/*
 * Opens the consumer page's alerts tab against the test server. It checks push registration,
 * switching alerts on, the setup page and what it sends, the state left by a refused call, and a
 * device without Google services. openAlerts prepares the first three tests the same way. The page
 * field holds the activity under test; openAlerts or the last test sets it, and alertSwitch reads
 * from it. Server requests are checked as the strings Host.server() records, where the comma
 * between markers appears URL-encoded as %2C.
 */
package nz.co.sydedex.mymeter.ui.fragments;

import static nz.co.sydedex.mymeter.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import nz.co.sydedex.mymeter.Host;
import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.ui.pages.ConsumerPage;

import org.jraf.android.backport.switchwidget.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The alerts tab. */
@RunWith(RobolectricTestRunner.class)
public class UsageAlertPageTest {

    private final MyMeter app = (MyMeter) RuntimeEnvironment.getApplication();
    private ConsumerPage page;

    /**
     * Looked up on each call rather than stored, since tests wait for the switch to appear.
     */
    private Switch alertSwitch() {
        return (Switch) page.findViewById(R.id.alertsOnOff);
    }

    /** Logs in and opens the consumer page on the alerts tab, on a device with Google services. */
    private void openAlerts() throws Exception {
        // Without this package the tab shows the unsupported note instead, as the last test
        // checks.
        Host.installGoogleServices(app);
        Host.logIn(app, "jsmith", "Kauri-2013");
        page = Robolectric.buildActivity(ConsumerPage.class).setup().get();
        page.getSupportActionBar().selectTab(page.getSupportActionBar().getTabAt(2));
        // Runs the services the page started, as Android would, then waits for the switch. settle
        // waits until the server has been quiet for half a second, so later request checks see a
        // finished list.
        Host.runStartedServices(app);
        idleUntil(() -> page.findViewById(R.id.alertsOnOff) != null);
        Host.settle();
    }

    @Test
    public void registersForPushSwitchesAlertsAndSavesTheirSettings() throws Exception {
        openAlerts();
        // Registration during openAlerts leaves a non-empty id.
        assertFalse(app.getGoogleRegistrationId().isEmpty());
        // The new id stays on the server.
        assertFalse(Host.server().requests.contains("/MyMeterServices/notifications/removedevicefortoken_v1?pushToken=" + app.getGoogleRegistrationId()));
        assertEquals(View.GONE, page.findViewById(R.id.usageAlertsNoGoogleSummary).getVisibility());
        // Alerts start off, and the settings button stays disabled until they are on.
        idleUntil(() -> !alertSwitch().isChecked() && !page.findViewById(R.id.alertsSettingsButton).isEnabled());

        alertSwitch().performClick();
        idleUntil(() -> page.findViewById(R.id.alertsSettingsButton).isEnabled());
        // Turning alerts on sends an adddevice_v1 request.
        assertTrue(Host.server().requests.stream().anyMatch(request -> request.contains("adddevice_v1")));

        // Change settings: the consumer has no threshold yet, so the server's estimate fills it.
        page.findViewById(R.id.alertsSettingsButton).performClick();
        // The threshold stays empty until the estimate arrives, so the test waits for both the
        // field and its text.
        idleUntil(() -> page.findViewById(R.id.alertsThreshold) != null
                && ((EditText) page.findViewById(R.id.alertsThreshold)).getText().length() > 0);
        ((EditText) page.findViewById(R.id.alertsThreshold)).setText("420");
        ((UsageAlertSlider) page.findViewById(R.id.alertsSlider1)).setSelectedValue(50);
        // The first slider's add button shows the second slider.
        page.findViewById(R.id.alertsSlider1).findViewById(R.id.usageSeekerAddButton).performClick();
        ((UsageAlertSlider) page.findViewById(R.id.alertsSlider2)).setSelectedValue(80);
        page.findViewById(R.id.alertsSaveButton).performClick();
        // Saving pops the setup page off the back stack, so its field is gone and the alerts tab's
        // switch is back.
        idleUntil(() -> page.findViewById(R.id.alertsThreshold) == null && page.findViewById(R.id.alertsOnOff) != null);
        // save joins the visible sliders as "50,80", which is sent URL-encoded as 50%2C80, along
        // with threshold 420 as typed.
        assertTrue(Host.server().requests.stream().anyMatch(request -> request.contains("add_v1?") && request.contains("threshold=420")
                && request.contains("usageMarkers=50%2C80")));

        // The next change of settings shows what was saved.
        page.findViewById(R.id.alertsSettingsButton).performClick();
        idleUntil(() -> page.findViewById(R.id.alertsThreshold) != null);
        // On its first resume the new setup page fills in the consumer's saved settings: two
        // markers show sliders 1 and 2, and slider 3 stays hidden.
        assertEquals("420", ((EditText) page.findViewById(R.id.alertsThreshold)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.alertsSlider2).getVisibility());
        assertEquals(80, ((UsageAlertSlider) page.findViewById(R.id.alertsSlider2)).getSelectedValue());
        assertEquals(View.GONE, page.findViewById(R.id.alertsSlider3).getVisibility());
    }

    @Test
    public void setupSendsTheVisibleSlidersSnappedToFivePercent() throws Exception {
        openAlerts();
        idleUntil(() -> page.findViewById(R.id.alertsSettingsButton) != null);
        alertSwitch().performClick();
        idleUntil(() -> page.findViewById(R.id.alertsSettingsButton).isEnabled());
        page.findViewById(R.id.alertsSettingsButton).performClick();
        idleUntil(() -> page.findViewById(R.id.alertsThreshold) != null);

        ((EditText) page.findViewById(R.id.alertsThreshold)).setText("300");
        final UsageAlertSlider second = (UsageAlertSlider) page.findViewById(R.id.alertsSlider2);
        page.findViewById(R.id.alertsSlider1).findViewById(R.id.usageSeekerAddButton).performClick();
        second.setSelectedValue(42);
        // Values snap to steps of five, so 42 becomes 40.
        assertEquals(40, second.getSelectedValue());
        // The second slider's add button shows the third, and the third's remove button hides it
        // again, so only two sliders are visible at save.
        second.findViewById(R.id.usageSeekerAddButton).performClick();
        page.findViewById(R.id.alertsSlider3).findViewById(R.id.usageSeekerRemoveButton).performClick();
        ((UsageAlertSlider) page.findViewById(R.id.alertsSlider1)).setSelectedValue(25);
        // save sends only visible sliders, in order, so the markers go out as "25,40".
        page.findViewById(R.id.alertsSaveButton).performClick();

        idleUntil(() -> Host.server().requests.stream().anyMatch(request -> request.contains("threshold=300")));
        // Either parameter order passes, so the check does not depend on how the request string is
        // built.
        assertTrue(Host.server().requests.stream().anyMatch(request -> request.contains("threshold=300&usageMarkers=25%2C40")
                || request.contains("usageMarkers=25%2C40") && request.contains("threshold=300")));
    }

    @Test
    public void failedCallsLeaveTheUnknownStateUntilTheTabIsSelectedAgain() throws Exception {
        openAlerts();
        idleUntil(() -> alertSwitch().isEnabled());
        // The good token is kept so it can be restored later.
        final String token = app.getToken();

        // A token the server refuses, given an expiry a minute ahead.
        app.setToken("refused-by-the-server", new java.util.Date(new java.util.Date().getTime() + 60000));
        alertSwitch().performClick();
        // A failed call shows the unknown-status note and disables both the switch and the
        // settings button.
        idleUntil(() -> page.findViewById(R.id.alertStatusUnknown).getVisibility() == View.VISIBLE);
        assertFalse(alertSwitch().isEnabled());
        assertFalse(page.findViewById(R.id.alertsSettingsButton).isEnabled());

        app.setToken(token, new java.util.Date(new java.util.Date().getTime() + 60000));
        // With the good token back, leaving the tab and selecting it again must clear the note and
        // enable the switch.
        page.getSupportActionBar().selectTab(page.getSupportActionBar().getTabAt(1));
        page.getSupportActionBar().selectTab(page.getSupportActionBar().getTabAt(2));
        idleUntil(() -> page.findViewById(R.id.alertStatusUnknown).getVisibility() == View.GONE);
        assertTrue(alertSwitch().isEnabled());
    }

    @Test
    public void aDeviceWithoutGoogleServicesIsToldAlertsAreNotSupported() throws Exception {
        // Google services are not installed here, so the package GCM needs is absent.
        Host.logIn(app, "jsmith", "Kauri-2013");
        final ActivityController<ConsumerPage> controller = Robolectric.buildActivity(ConsumerPage.class).setup();
        page = controller.get();
        page.getSupportActionBar().selectTab(page.getSupportActionBar().getTabAt(2));
        final TextView summary = (TextView) page.findViewById(R.id.usageAlertsNoGoogleSummary);
        assertEquals(View.VISIBLE, summary.getVisibility());

        // Another address chosen on this tab leaves no progress dialog up.
        Host.selectMenuItem(page, R.id.menu_changeconsumer);
        // The consumer chooser's list; populateItems builds its rows so that item 1, the second
        // consumer, can be clicked.
        final ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.consumer_list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));

        summary.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the note opens a dialog titled "Unsupported".
        assertEquals("Unsupported", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // A rotation brings the dialog back.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog must be showing again after the activity is rebuilt.
        assertEquals("Unsupported", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
