/*
 * Shows two feedback panes, switched by a radio group: a rating pane with three star bars and a
 * feature-request pane with free text. Ratings are scaled to whole numbers and joined into one
 * comma-separated string, then sent through SaveFeedbackService, which calls back
 * saveFeedbackSucceeded or saveFeedbackFailed on this activity. Success stores the raw ratings and
 * a saved flag on the application object. Free text goes out instead as a filled mail template,
 * handed to whatever app the user picks from a chooser, and onActivityResult clears the text once
 * that chooser returns. renderPageContent reads the saved flag, so a page opened after a
 * successful send shows the stored ratings locked.
 */
package nz.co.sydedex.mymeter.ui.pages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.nineoldandroids.view.ViewHelper;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.beans.Account;
import nz.co.sydedex.mymeter.service.SaveFeedback;
import nz.co.sydedex.mymeter.service.impl.SaveFeedbackService;
import nz.co.sydedex.mymeter.ui.util.ErrorDialog;
import nz.co.sydedex.mymeter.ui.util.MyMeterActionBar;
import nz.co.sydedex.mymeter.ui.util.NetworkProgressDialog;

/**
 * Provides a feedback and customer support channel to the consumer.
 */
public class FeedbackPage extends BasePageActivity implements SaveFeedback.SaveFeedbackListener {

	@SuppressWarnings( "unused" )
	private static String TAG = "mymeter-" + FeedbackPage.class.getSimpleName();
	
	private MyMeterActionBar actionBar;

	// General feedback
	private Button submitGeneralFeedback;
	private TextView errorMessage;
	private EditText textBox;

	// MyMeter feedback
	private RatingBar ratingBar1;
	private RatingBar ratingBar2;
	private RatingBar ratingBar3;
	private Button submit;
	private ProgressDialog progressDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback);

		submitGeneralFeedback = (Button) findViewById(R.id.submitFeatureRequest);

		// MyMeter feedback
		ratingBar1 =(RatingBar)findViewById(R.id.ratingBar1);
		ratingBar2 =(RatingBar)findViewById(R.id.ratingBar2);
		ratingBar3 =(RatingBar)findViewById(R.id.ratingBar3);
		
		// Set default rating
		ratingBar1.setRating(2.5f);
		ratingBar2.setRating(2.5f);
		ratingBar3.setRating(2.5f);

		RadioGroup tabOption = (RadioGroup) findViewById(R.id.feedbackOption);
		tabOption.setOnCheckedChangeListener( new  RadioGroup.OnCheckedChangeListener() {
			public final void onCheckedChanged(RadioGroup group, int checkedId) {
				// Choosing general feedback swaps the panes directly; any other choice calls
				// renderPageContent, which reapplies the saved-rating lock and shows the rating
				// pane again.
				if(checkedId == R.id.generalFeedbackRadio) {
					findViewById(R.id.feedback_rating).setVisibility(View.GONE);
					findViewById(R.id.feature_request).setVisibility(View.VISIBLE);
				} else {
					// Refresh page state
					renderPageContent();
				}
			}
		});

		submitGeneralFeedback.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// At least five characters are required: "hi" (2) shows the error text and sends
				// nothing. textBox is assigned further down in onCreate, but before any click can
				// reach this handler.
				if(textBox.getText() != null && textBox.getText().length() >= 5) {

					// Record event
					MyMeter.trackEvent(FeedbackPage.this, "Feedback", "Feature requested");

					// Hide error message
					errorMessage.setVisibility(View.INVISIBLE);

					// Send out mail 
					Intent intent = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type steers the chooser toward mail apps.
					intent.setType("message/rfc822");

					// Add the recipients
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.feedback_email) });
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
					
					// Each bracketed placeholder in the template resource is replaced with a live
					// value. The account and its selected consumer are read from the application
					// object, so both have to be set before this button is used.
					intent.putExtra(Intent.EXTRA_TEXT, 
							getString(R.string.feedback_email_message_template)
								.replace("[VERSION]", ((MyMeter)getApplication()).getVersion())
								.replace("[ACCOUNT]", ((MyMeter)getApplication()).getAccount().getAccountId())
								.replace("[CONSUMER]", ((MyMeter)getApplication()).getAccount().getSelectedConsumer().getConsumerNo())
								.replace("[FEEDBACK]", textBox.getText().toString())
							.toString());

					// onActivityResult checks request code 0 to clear the text and show the
					// thank-you dialog, whatever result the chooser returns.
					FeedbackPage.this.startActivityForResult(
							Intent.createChooser(intent, 
									getString(R.string.feedback_chooser_title)), 0);
				}
				else {
					errorMessage.setText("Text is not long enough.");
					errorMessage.setVisibility(View.VISIBLE);
				}
			}
		});

		// To write feedback
		textBox = (EditText)findViewById(R.id.textBox);
		errorMessage = (TextView)findViewById(R.id.errorMessage);

		actionBar = new MyMeterActionBar(this, new MyMeterActionBar.Options()
		.hasTitle(R.string.feedbackTitle));

		// MyMeter feedback
		submit =(Button)findViewById(R.id.submit); 

		submit.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {

				// Scaling by 20 and truncating to int turns stars into whole numbers: 2.5 gives
				// 50, 3.5 gives 70, 5 gives 100.
				Integer result1 = (int)(ratingBar1.getRating() * 20);
				Integer result2 = (int)(ratingBar2.getRating() * 20);
				Integer result3 = (int)(ratingBar3.getRating() * 20);

				// The string always ends with a trailing comma, e.g. "50,70,100,".
				String ratings = result1.toString() + "," 
						+ result2.toString() + "," 
						+ result3.toString() + ",";

				Account account = ((MyMeter)getApplication()).getAccount();

				// Show progress dialog
				progressDialog = NetworkProgressDialog.show(
						FeedbackPage.this, "", getString(R.string.processing), false, null);
				// The progress dialog stays up until one of the SaveFeedback callbacks dismisses
				// it.
				SaveFeedbackService.saveFeedback(FeedbackPage.this, FeedbackPage.this, 
						account.getSelectedConsumer(), ratings);

				// Record event
				MyMeter.trackEvent(FeedbackPage.this, "Feedback", "Feedback sent");

			}
		});

		renderPageContent();
		
	}
	
	private void renderPageContent() {
		
		// The rating pane is filled from storage and locked only when the application reports
		// feedback as saved; otherwise the bars keep their current values and stay editable.
		if(((MyMeter)getApplication()).isFeedbackSaved()) {
			
			String[] ratings = ((MyMeter)getApplication()).getLastRatings();
			
			// The stored values are the raw float strings written by saveFeedbackSucceeded, e.g.
			// "3.5", not the scaled integers sent to the service. A missing or wrong-length array
			// falls back to five stars.
			if(ratings != null && ratings.length == 3) {
			
				ratingBar1.setRating(parseRating(ratings[0]));
				ratingBar2.setRating(parseRating(ratings[1]));
				ratingBar3.setRating(parseRating(ratings[2]));
			
			} else {
				
				// Default to 5 stars if no rating is saved
				ratingBar1.setRating(5.0f);
				ratingBar2.setRating(5.0f);
				ratingBar3.setRating(5.0f);
				
			}
			
			ratingBar1.setEnabled(false);
			ratingBar2.setEnabled(false);
			ratingBar3.setEnabled(false);
			submit.setEnabled(false);

			submit.setText("Rating sent");
			ViewHelper.setAlpha(submit, 0.5f);
		
		}

		// Show MyMeter rating on load
		findViewById(R.id.feedback_rating).setVisibility(View.VISIBLE);
		findViewById(R.id.feature_request).setVisibility(View.GONE);
		
	}

	/**
	 * Parse a string rating to float form removing any exception thrown in the process.
	 */
	private static float parseRating(String rating) {
		
		// Null or unparsable input returns 0, so a bad stored value shows as zero stars instead of
		// throwing.
		float ratingValue = 0f;
		try {
			if(rating != null) {
				ratingValue = Float.parseFloat(rating);
			}
		}
		catch(Exception e) {
			
		}
		return ratingValue;
	}
	
	@SuppressWarnings( "deprecation" )
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return actionBar.onOptionsItemSelected(item);
	}

	public final void saveFeedbackSucceeded() {
		// progressDialog is assigned only by the submit handler, so it can be null here.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}

		((MyMeter)getApplication()).saveLastRatings(
				ratingBar1.getRating() + "", ratingBar2.getRating() + "", ratingBar3.getRating() + "");
		((MyMeter)getApplication()).feedbackSaved();

		// This is the same lock renderPageContent applies, done at once so the current screen
		// matches the stored state.
		ratingBar1.setEnabled(false);
		ratingBar2.setEnabled(false);
		ratingBar3.setEnabled(false);
		submit.setEnabled(false);

		submit.setText("Rating sent");
		ViewHelper.setAlpha(submit, 0.5f);
		
		// Show thank you message
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(getString(R.string.thankyou))
		.setMessage(getString(R.string.rating_thankyou))
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create().show();

	}

	/**
	 * Failure only closes the dialog and reports the error; the bars and submit button stay
	 * enabled, so the user can resend.
	 */
	public final void saveFeedbackFailed() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		new ErrorDialog(this, ErrorDialog.Type.SERVICE_CALL);
	}

	public final String getName() {
		return "Feedback";
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

		if(requestCode == 0) {

			// Clear feedback text
			textBox.setText("");

			// Show thank you message
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.feedback_result_title))
			.setMessage(getString(R.string.feedback_result_text))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create().show();
		}
	}

	/** Hide soft keyboard on touch event */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When a view has focus, a touch that no view consumed hides the keyboard and is consumed;
		// otherwise the default handling decides.
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		boolean result;
		if (mgr != null && getCurrentFocus() != null) {
			mgr.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
			result = true;
		}
		else {
			result =  super.onTouchEvent(event);
		}

		return result;
	}

}
