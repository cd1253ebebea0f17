/*
 * Robolectric tests of the login page against Host's server: a good login, refused or failed
 * attempts, an empty field, cancelling, no network and an account without an advanced meter. Each
 * test gets a fresh LoginPage from the field initializer. Attempts that fail are read through
 * shownMessage, which waits for the first alert that is not the progress dialog.
 */
package nz.co.sydedex.mymeter.ui.pages;

import static nz.co.sydedex.mymeter.Host.idleUntil;
import static nz.co.sydedex.mymeter.Host.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import nz.co.sydedex.mymeter.Host;
import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Logging in against the replacement account portal and services. */
@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {

    /**
     * The application cast to MyMeter; after a login it holds the token and the account.
     */
    private final MyMeter app = (MyMeter) RuntimeEnvironment.getApplication();
    private final LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();

    private void enter(final String username, final String password) {
        ((EditText) page.findViewById(R.id.username)).setText(username);
        ((EditText) page.findViewById(R.id.password)).setText(password);
    }

    /** The message of the error dialog that the attempt ends in. */
    private String shownMessage() throws InterruptedException {
        // The progress dialog is itself an AlertDialog, so it is skipped. The dialog is dismissed
        // before its message is returned, so the next attempt in the same test can raise its own
        // dialog.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void goodLoginKeepsTheTokenFetchesTheAccountAndOpensConsumerPage() throws Exception {
        enter("jsmith", "Kauri-2013");
        page.findViewById(R.id.login).performClick();

        idleUntil(() -> app.getAccount() != null);
        // The account has its own id and two consumers, and a token is kept.
        assertEquals("5000123456", app.getAccount().getAccountId());
        assertEquals(2, app.getAccount().getConsumers().size());
        assertFalse(app.getToken().isEmpty());
        assertEquals(ConsumerPage.class.getName(), nextStarted(page));
        // The encrypted credentials travel in the body, so the URL carries no query.
        assertTrue(Host.server().requests.contains("/myaccount-portlet/authenticate"));
    }

    @Test
    public void keyboardDoneLogsInToo() throws Exception {
        // A second account, logged in with the keyboard's done action instead of the button.
        enter("mbrown", "Rimu-2013");
        ((EditText) page.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        idleUntil(() -> app.getAccount() != null);
        assertEquals("5000777888", app.getAccount().getAccountId());
    }

    @Test
    public void refusedSignInsShowTheirMessageAndTheHelpButton() throws Exception {
        enter("jsmith", "wrong");
        page.findViewById(R.id.login).performClick();
        // A wrong password gives the invalid-credentials message and reveals the help button.
        assertEquals(app.getString(R.string.invalidCredentials), shownMessage());
        assertEquals(View.VISIBLE, page.findViewById(R.id.loginhelp).getVisibility());

        enter("tlocked", "Totara-2013");
        page.findViewById(R.id.login).performClick();
        assertEquals(app.getString(R.string.accountLocked), shownMessage());

        // A 500 status is fed to authenticationFailed directly; it gives the server-error message
        // and leaves the token empty.
        page.authenticationFailed(500);
        assertEquals(app.getString(R.string.serverError), shownMessage());
        assertTrue(app.getToken().isEmpty());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheAnswer() throws Exception {
        final int requests = Host.server().requests.size();
        enter("jsmith", "Kauri-2013");
        page.findViewById(R.id.login).performClick();
        // The progress dialog is cancelled right after the click, before any answer arrives.
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        // The wait lasts until the request reaches the server. The 50 rounds of idling with a 10
        // ms sleep then give the answer time to arrive and be dropped.
        idleUntil(() -> Host.server().requests.size() > requests);
        for (int i = 0; i < 50; i++) {
            idleUntil(() -> true);
            Thread.sleep(10);
        }
        assertEquals("", app.getToken());
        assertNull(nextStarted(page));
    }

    @Test
    public void emptyFieldShowsTheMandatoryMessageAndSendsNothing() throws Exception {
        final int requests = Host.server().requests.size();
        enter("jsmith", "");
        page.findViewById(R.id.login).performClick();

        assertEquals(app.getString(R.string.username_password_mandatory), shownMessage());
        // An empty password sends no request at all.
        assertEquals(requests, Host.server().requests.size());
    }

    @Test
    public void withoutANetworkEachLoginPageShowsItsOwnNoConnectionDialog() throws Exception {
        // Clearing the active network makes the page show its no-connection dialog instead of
        // sending.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page.findViewById(R.id.login).performClick();
        final AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_connection_title), shadowOf(first).getTitle().toString());
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        page.finish();

        final LoginPage next = Robolectric.buildActivity(LoginPage.class).setup().get();
        next.findViewById(R.id.login).performClick();
        // The second page shows a new, showing dialog rather than reusing the first page's dialog.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void accountWithoutAdvancedMeterGetsItsOwnMessage() throws Exception {
        enter("noadvanced", "Matai-2013");
        page.findViewById(R.id.login).performClick();

        // An account without an advanced meter gets the notAdvancedMeterAccount message.
        assertEquals(app.getString(R.string.notAdvancedMeterAccount), shownMessage());
    }
}
