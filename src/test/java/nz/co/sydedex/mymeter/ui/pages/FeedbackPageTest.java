/*
 * Robolectric tests of the feedback page: star ratings sent to Host's server and then stored, the
 * choice between rating and general feedback, and the email sent for general feedback. Tests that
 * send anything log in with Host.logIn first. The MyMeter app object carries the token and the
 * feedback-saved state, so a second page built in the same test sees what the first one stored.
 */
package nz.co.sydedex.mymeter.ui.pages;

import static nz.co.sydedex.mymeter.Host.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

/** Feedback. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackPageTest {

    /**
     * The application cast to MyMeter; tests check and set its feedback-saved flag and token.
     */
    private final MyMeter app = (MyMeter) RuntimeEnvironment.getApplication();

    private static RatingBar bar(final Activity page, final int id) {
        return (RatingBar) page.findViewById(id);
    }

    @Test
    public void ratingsAreSentScaledToHundredThenStoredAndLockedOnLaterVisits() throws Exception {
        Host.logIn(app, "jsmith", "Kauri-2013");
        final FeedbackPage page = Robolectric.buildActivity(FeedbackPage.class).setup().get();
        // Only bars 1 and 3 are set; bar 2 keeps its starting value.
        bar(page, R.id.ratingBar1).setRating(3.5f);
        bar(page, R.id.ratingBar3).setRating(5f);
        page.findViewById(R.id.submit).performClick();

        idleUntil(() -> app.isFeedbackSaved());
        // Stars are scaled by 20, so 3.5 becomes 70 and 5 becomes 100. The untouched bar 2 goes
        // out as 50, which is the 2.5 stars it shows on the later visit. The line starts with the
        // consumer id.
        assertTrue(Host.server().feedback.contains("1000234567: 70,50,100,"));
        assertEquals(app.getString(R.string.thankyou), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(page.findViewById(R.id.submit).isEnabled());

        // A new page instance reads the stored ratings back, disables the bars and relabels the
        // submit button.
        final FeedbackPage later = Robolectric.buildActivity(FeedbackPage.class).setup().get();
        assertEquals(3.5f, bar(later, R.id.ratingBar1).getRating(), 0);
        assertEquals(2.5f, bar(later, R.id.ratingBar2).getRating(), 0);
        assertFalse(bar(later, R.id.ratingBar3).isEnabled());
        assertEquals("Rating sent", ((TextView) later.findViewById(R.id.submit)).getText().toString());
    }

    @Test
    public void savedFeedbackWithoutStoredRatingsShowsFiveStars() {
        // Only the saved flag is set and no ratings are stored, so the bars fall back to five
        // stars and are locked.
        app.feedbackSaved();
        final FeedbackPage page = Robolectric.buildActivity(FeedbackPage.class).setup().get();

        assertEquals(5f, bar(page, R.id.ratingBar2).getRating(), 0);
        assertFalse(bar(page, R.id.ratingBar2).isEnabled());
    }

    @Test
    public void aFailedSendShowsTheServiceError() throws Exception {
        Host.logIn(app, "jsmith", "Kauri-2013");
        // The token is replaced with one that the server refuses, valid for another 60000 ms.
        app.setToken("refused-by-the-server", new Date(new Date().getTime() + 60000));
        final FeedbackPage page = Robolectric.buildActivity(FeedbackPage.class).setup().get();
        page.findViewById(R.id.submit).performClick();

        idleUntil(() -> app.getString(R.string.serverError).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.isFeedbackSaved());
        // After the error the flag stays unset and submit stays enabled, so the user can send
        // again.
        assertTrue(page.findViewById(R.id.submit).isEnabled());
    }

    @Test
    public void rateMyMeterCanBeChosenAgainAfterGeneralFeedback() {
        final FeedbackPage page = Robolectric.buildActivity(FeedbackPage.class).setup().get();
        final RadioGroup option = (RadioGroup) page.findViewById(R.id.feedbackOption);
        option.findViewById(R.id.generalFeedbackRadio).performClick();
        // The first child of the group is the rating option. Clicking it after general feedback
        // brings the rating view back and unchecks the general option.
        option.getChildAt(0).performClick();

        assertEquals(View.VISIBLE, page.findViewById(R.id.feedback_rating).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.feature_request).getVisibility());
        assertFalse(((RadioButton) option.findViewById(R.id.generalFeedbackRadio)).isChecked());
    }

    @Test
    public void generalFeedbackOfFiveCharactersOpensAFilledEmailAndThanksOnReturn() throws Exception {
        Host.logIn(app, "jsmith", "Kauri-2013");
        final FeedbackPage page = Robolectric.buildActivity(FeedbackPage.class).setup().get();
        ((RadioGroup) page.findViewById(R.id.feedbackOption)).check(R.id.generalFeedbackRadio);
        assertEquals(View.VISIBLE, page.findViewById(R.id.feature_request).getVisibility());
        final EditText text = (EditText) page.findViewById(R.id.textBox);

        // Four characters are too few: the error message shows and no activity is started.
        text.setText("Nice");
        page.findViewById(R.id.submitFeatureRequest).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.errorMessage).getVisibility());
        assertEquals(null, shadowOf(page).getNextStartedActivity());

        text.setText("Nice!");
        page.findViewById(R.id.submitFeatureRequest).performClick();
        // Five characters are enough. The chooser wraps an ACTION_SEND intent to the feedback
        // address, whose text is the template with the version, account id, consumer id and
        // feedback filled in.
        final Intent chooser = shadowOf(page).getNextStartedActivity();
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{app.getString(R.string.feedback_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.feedback_email_message_template).replace("[VERSION]", "1.0")
                .replace("[ACCOUNT]", "5000123456").replace("[CONSUMER]", "1000234567").replace("[FEEDBACK]", "Nice!"),
                mail.getStringExtra(Intent.EXTRA_TEXT));

        // RESULT_OK coming back from the chooser shows the result dialog and clears the text box.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.feedback_result_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", text.getText().toString());
    }
}
