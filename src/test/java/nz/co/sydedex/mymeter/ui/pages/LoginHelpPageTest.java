/*
 * Robolectric tests that the login help page's call button opens a dial chooser for the
 * call-centre number and that its try-again button finishes the page.
 */
package nz.co.sydedex.mymeter.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import nz.co.sydedex.mymeter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The login help page. */
@RunWith(RobolectricTestRunner.class)
public class LoginHelpPageTest {

    /**
     * JUnit creates a new test instance for each method, so each test gets a fresh page.
     */
    private final LoginHelpPage page = Robolectric.buildActivity(LoginHelpPage.class).setup().get();

    @Test
    public void callOpensADialerChooserWithTheCallCentreNumber() {
        page.findViewById(R.id.login_help_call).performClick();

        final Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent dial = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent's data is "tel:" followed by the call-centre number string.
        assertEquals("tel:" + page.getString(R.string.login_help_call_centre_no), dial.getDataString());
    }

    @Test
    public void tryAgainClosesTheHelpPage() {
        page.findViewById(R.id.login_help_try_again).performClick();

        assertTrue(page.isFinishing());
    }
}
