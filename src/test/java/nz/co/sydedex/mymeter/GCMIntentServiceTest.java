/*
 * Drives the push service directly with intents shaped like GCM's, then checks the notifications
 * it posts, where a tapped notification leads, and the error dialog and retry when push
 * registration fails. All tests share the Robolectric application and its notification manager.
 * They poll the main looper through Host.idleUntil, which fails after 1000 rounds of about 10 ms,
 * so a step that never happens ends the test after roughly ten seconds. The last test checks that
 * rebuilding the account from its login response keeps the chosen consumer.
 */
package nz.co.sydedex.mymeter;

import static nz.co.sydedex.mymeter.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import nz.co.sydedex.mymeter.ui.pages.ConsumerPage;
import nz.co.sydedex.mymeter.ui.pages.LoginPage;
import nz.co.sydedex.mymeter.ui.pages.SplashPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Push messages and the push registration's error route. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private final MyMeter app = (MyMeter) RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A message as GCM delivers it: the app's service started with a RECEIVE intent. */
    private void deliver(final String consumerNo) {
        // The intent names the service class itself, so it reaches the service without any
        // receiver. The message carries HTML bold tags: the notification keeps them as typed, and
        // the dialog after a tap shows them as plain text.
        final Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMIntentService.class)
                .putExtra("title", "Usage alert").putExtra("message", "You have used <b>75%</b> of 400 kWh.")
                .putExtra("consumerNo", consumerNo);
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void aPushedMessageIsNotifiedAndItsTapShowsTheMessageBeforeRouting() throws Exception {
        app.setTermsAccepted();
        deliver("1000234567");
        // The post is awaited by polling rather than asserted right after delivery.
        idleUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);

        // The consumer number 1000234567 fits in an int, so it serves as the notification id
        // unchanged.
        final Notification notification = shadowOf(notifications).getNotification(1000234567);
        assertEquals("Usage alert", shadowOf(notification).getContentTitle().toString());
        // The content intent's saved intent shows where a tap leads, without sending it.
        final Intent tapped = shadowOf(notification.contentIntent).getSavedIntents()[0];
        assertEquals(SplashPage.class.getName(), tapped.getComponent().getClassName());

        final SplashPage splash = Robolectric.buildActivity(SplashPage.class, tapped).setup().get();
        final AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have used 75% of 400 kWh.", shadowOf(shown).getMessage().toString());
        // While the message dialog is up, the splash page has started nothing; routing waits for
        // the button.
        assertNull(shadowOf(splash).getNextStartedActivity());

        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This test logs no one in, and the positive button then routes to the login page.
        assertEquals(LoginPage.class.getName(), Host.nextStarted(splash));
    }

    @Test
    public void aNotificationIsIdentifiedByTheConsumerNumbersLow32Bits() throws Exception {
        // 4294967297 is 2^32 + 1, so its low 32 bits give id 1. The second number cannot be
        // parsed, so the two deliveries must give two notifications.
        deliver("4294967297");
        deliver("not-a-number");
        idleUntil(() -> shadowOf(notifications).getAllNotifications().size() == 2);

        // The notification text keeps the message's HTML tags as delivered.
        assertEquals("You have used <b>75%</b> of 400 kWh.",
                shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
        // A consumer number that is no number gets a random id below 10000.
        for (final android.service.notification.StatusBarNotification shown : shadowOf(notifications).getActiveNotifications()) {
            // The bound holds for id 1 as well, so every active notification can be checked the
            // same way.
            assertTrue(shown.getId() >= 0 && shown.getId() < 10000);
        }
    }

    @Test
    public void aFailedRegistrationShowsAnError() throws Exception {
        // As in a new process, no receiver is left from an earlier test's pages.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Host.installGoogleServices(app);
        Host.logIn(app, "jsmith", "Kauri-2013");
        final ConsumerPage page = Robolectric.buildActivity(ConsumerPage.class).setup().get();

        // Google answers the registration with an error, twice.
        for (int attempt = 0; attempt < 2; attempt++) {
            // The next started service is the registration request the consumer page sent. It is
            // reused as Google's reply by dropping its registration id and adding an error.
            final Intent registration = shadowOf(app).getNextStartedService();
            registration.removeExtra("registration_id");
            Robolectric.buildService(GCMIntentService.class, registration.putExtra("error", "SERVICE_NOT_AVAILABLE")).create().startCommand(0, 1);

            idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
            // Host.settle waits until the server has had no new request for half a second, so a
            // second dialog raised late would still be counted below.
            Host.settle();
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
            assertEquals(app.getString(R.string.errorTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // No alerts switch appears while registration has failed.
            assertNull(page.findViewById(R.id.alertsOnOff));
            // Dismissing the error tries again.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The retry started by the last dismissal runs here, and the page must then show the
        // alerts switch.
        Host.runStartedServices(app);
        idleUntil(() -> page.findViewById(R.id.alertsOnOff) != null);
    }

    @Test
    public void aFreshAccountKeepsTheSelectedConsumer() throws Exception {
        Host.logIn(app, "jsmith", "Kauri-2013");
        // Index 1 is the second consumer, whose number the final assertion expects.
        app.getAccount().setSelectedConsumer(app.getAccount().getConsumers().get(1));

        // The new account is built from the current one's login JSON, so it lists the same
        // consumers and only the selection can differ; updateAccount must carry the earlier
        // selection over.
        app.updateAccount(nz.co.sydedex.mymeter.beans.Account.fromLoginResponse(app.getAccount().getJson()));

        assertEquals("1000987654", app.getAccount().getSelectedConsumer().getConsumerNo());
    }
}
