/*
 * Tests how the splash page routes a start. Without accepted terms it shows a terms dialog. With
 * accepted terms and a stored token it fetches the account and opens the consumer page. With a
 * refused token or no network it opens login. The tests also check that a token reads as empty
 * once its expiry has passed or the session is cleaned.
 */
package nz.co.sydedex.mymeter.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.Date;

import nz.co.sydedex.mymeter.Host;
import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** SplashPage routes a new start. */
@RunWith(RobolectricTestRunner.class)
public class SplashPageTest {

    private final MyMeter app = (MyMeter) RuntimeEnvironment.getApplication();

    @Test
    public void firstStartShowsTermsAndAcceptStoresThemAndOpensLogin() {
        // Nothing has marked the terms accepted, so setup shows the terms dialog.
        final SplashPage splash = Robolectric.buildActivity(SplashPage.class).setup().get();

        final AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        assertEquals(app.getString(R.string.termsTitle), shadowOf(terms).getTitle().toString());

        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The accept click's effects are posted to the main looper; idling runs them before the
        // stored flag and the started activity are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.isTermsAccepted());
        assertEquals(LoginPage.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedSessionFetchesTheAccountBehindTheSplashLogoAndOpensConsumerPage() throws Exception {
        // Accepted terms skip the dialog, so the splash goes straight to its session check.
        app.setTermsAccepted();
        Host.signIn(app, "jsmith", "Kauri-2013");

        final SplashPage splash = Robolectric.buildActivity(SplashPage.class).setup().get();
        // While the account is being fetched, the content view holds just one child, the splash
        // layout.
        assertEquals(1, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());

        Host.idleUntil(() -> app.getAccount() != null);
        assertEquals("5000123456", app.getAccount().getAccountId());
        assertEquals(ConsumerPage.class.getName(), Host.nextStarted(splash));
    }

    @Test
    public void refusedAccountFetchClearsTheTokenAndOpensLogin() throws Exception {
        app.setTermsAccepted();
        // The expiry is 60000 ms ahead, so the token is valid locally; the server refuses it,
        // which drives the clearing path.
        app.setToken("expired-on-the-server", new Date(new Date().getTime() + 60000));

        final SplashPage splash = Robolectric.buildActivity(SplashPage.class).setup().get();

        // A cleared token reads back as an empty string, not null.
        Host.idleUntil(() -> "".equals(app.getToken()));
        assertNull(app.getAccount());
        assertEquals(LoginPage.class.getName(), Host.nextStarted(splash));
    }

    @Test
    public void tokenLastsUntilItsExpiry() {
        app.setToken("abc", new Date(new Date().getTime() + 60000));
        assertEquals("abc", app.getToken());

        // An expiry 1000 ms in the past makes getToken give "" even though the token was just
        // stored.
        app.setToken("abc", new Date(new Date().getTime() - 1000));
        assertEquals("", app.getToken());
        app.setToken("abc", new Date(new Date().getTime() + 60000));
        app.cleanUserSessionDetails();
        assertEquals("", app.getToken());
    }

    @Test
    public void acceptedTermsWithoutNetworkOpensLogin() {
        app.setTermsAccepted();
        // A null active network stands for no connectivity, so the splash opens login without
        // trying to fetch.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        final SplashPage splash = Robolectric.buildActivity(SplashPage.class).setup().get();

        assertEquals(LoginPage.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
