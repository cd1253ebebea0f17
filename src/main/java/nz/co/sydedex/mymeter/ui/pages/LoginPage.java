/*
 * Runs the login screen. After a splash animation reveals the form, the entered username and
 * password, along with the application's UUID, go to MyAccountAuthenticationService, whose results
 * come back through this activity's listener methods. On success the token is stored on the
 * application object, GetAccountService fetches the account, and a push unregistration request is
 * sent; getAccountSucceeded then caches the account and opens ConsumerPage. The shared
 * authCancelled flag, set by cancelling the progress dialog or by pausing, makes late success
 * callbacks do nothing, and each new attempt resets it. Failure paths close the progress dialog
 * and show an error dialog chosen from the HTTP status code.
 */
package nz.co.sydedex.mymeter.ui.pages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.http.HttpStatus;

import com.google.android.gcm.GCMRegistrar;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.auth.AuthenticationListener;
import nz.co.sydedex.mymeter.auth.AuthenticationService;
import nz.co.sydedex.mymeter.beans.Account;
import nz.co.sydedex.mymeter.service.Alerts;
import nz.co.sydedex.mymeter.service.GetAccount;
import nz.co.sydedex.mymeter.service.impl.AlertDataService;
import nz.co.sydedex.mymeter.service.impl.GetAccountService;
import nz.co.sydedex.mymeter.service.impl.MyAccountAuthenticationService;
import nz.co.sydedex.mymeter.ui.util.ErrorDialog;
import nz.co.sydedex.mymeter.ui.util.NetworkProgressDialog;

/**
 * Presents an authentication page to the customer.
 * 
 * 1. The customer enters a username/password combination.
 * 2. Credentials are authenticated using the {@link MyAccountAuthenticationService}
 * 3. An account is obtained for the customer using the {@link GetAccountService}
 * 4. The customer is directed to a list of Consumers (address accounts).
 */
public class LoginPage extends BasePageActivity implements 
	DialogInterface.OnCancelListener, AuthenticationListener, 
	Alerts.RemoveDeviceListener, GetAccount.GetAccountListener {

	private EditText usernameET;
	private EditText passwordET;
	private Button loginButton;
	private ProgressDialog progressDialog;

	private View loginForm;

	/**
	 * Set true when the progress dialog is cancelled or the activity pauses with a dialog present.
	 * authenticationSucceeded and getAccountSucceeded check it, and both submit paths reset it
	 * just before calling authenticate.
	 */
	boolean authCancelled = false;
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.login);
		
		// Ensure that any session details are decoupled when returning to the login page
		((MyMeter)getApplication()).cleanUserSessionDetails();

		loginForm = findViewById(R.id.login_form);

		usernameET = (EditText) findViewById(R.id.username);
		passwordET = (EditText) findViewById(R.id.password);

		loginButton = (Button) findViewById(R.id.login);
		// The button click and the keyboard action below repeat the same steps: network check,
		// empty check, progress dialog, then authenticate. A change to one path has to be made to
		// the other.
		loginButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {

				if(!((MyMeter)getApplication()).isNetworkAvailable()) {
					// No network connection
					ErrorDialog.showNoConnectionDialog(LoginPage.this);
				}
					
				else {
				
					String username = ((EditText)findViewById(R.id.username)).getText().toString();
					String password = ((EditText)findViewById(R.id.password)).getText().toString();
	
					// Only empty strings are rejected; whitespace-only input passes this check.
					if(username != null && !"".equals(username) &&
							password != null && !"".equals(password))
					{
	
						// This activity is passed as an OnCancelListener, which is how a cancelled
						// dialog reaches onCancel.
						progressDialog = NetworkProgressDialog.show(LoginPage.this, "", 
								getString(R.string.waitingLogin), 
								true, LoginPage.this);
	
						AuthenticationService.AuthenticationRequest request = new AuthenticationService.AuthenticationRequest(
								username, password, ((MyMeter)getApplication()).getUuid());
						AuthenticationService service = new MyAccountAuthenticationService(LoginPage.this);
						authCancelled = false;
						
						// An AuthenticationException thrown during the call is reported at once as
						// a server error; all other outcomes come back through
						// authenticationSucceeded or authenticationFailed.
						try {
							service.authenticate( request );
						}
						catch(AuthenticationService.AuthenticationException e) {
							progressDialog.dismiss();
							showErrorDialog(
									getString(R.string.errorTitle), 
									getString(R.string.serverError));
						}
						
					} else {
						showErrorDialog(getString(R.string.errorTitle), 
								getString(R.string.username_password_mandatory));
					}
				}
			}
		});

		// LoginHelp
		findViewById(R.id.loginhelp).setOnClickListener( new View.OnClickListener() {
			public final void onClick( View view ) {
				startActivity(new Intent(LoginPage.this, LoginHelpPage.class));
			}
		});

		passwordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				
				boolean imeHandled = false;
				// This handles the Done action or an Enter key-down. The event can be null, hence
				// the check. Because && binds tighter than ||, the Enter test applies only when
				// the action is not Done.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| event != null
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER 
						&& event.getAction() == KeyEvent.ACTION_DOWN) {

					if(!((MyMeter)getApplication()).isNetworkAvailable()) {
						// No network connection
						ErrorDialog.showNoConnectionDialog(LoginPage.this);
					}
						
					else {
					
						String username = ((EditText)findViewById(R.id.username)).getText().toString();
						String password = ((EditText)findViewById(R.id.password)).getText().toString();
	
						if(username != null && !"".equals(username) &&
								password != null && !"".equals(password))
						{
	
							progressDialog = NetworkProgressDialog.show(LoginPage.this, "", 
									getString(R.string.waitingLogin), 
									true, LoginPage.this);
	
							AuthenticationService.AuthenticationRequest request = new AuthenticationService.AuthenticationRequest(
									username, password, ((MyMeter)getApplication()).getUuid());
							AuthenticationService service = new MyAccountAuthenticationService(LoginPage.this);
							authCancelled = false;							
							
							try {
								service.authenticate( request );
							}
							catch(AuthenticationService.AuthenticationException e) {
								progressDialog.dismiss();
								showErrorDialog(
										getString(R.string.errorTitle), 
										getString(R.string.serverError));
							}
							
						} else {
							showErrorDialog(getString(R.string.errorTitle), 
									getString(R.string.username_password_mandatory));
						}
					}
					
					// Returning true marks the action as handled, even when the network or empty
					// check failed.
					imeHandled = true;
				}
				return imeHandled;
			}
		});

		// Check whether default credentials should be used
		if(MyMeter.getConfig().isDefaultCredentials()) {
			usernameET.setText("MyMeter001");
			passwordET.setText("PASSWORD_PLACEHOLDER");
		}

	}


	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		// The splash-to-form animation runs only while the form is still hidden; once the form is
		// visible, later focus changes skip it.
		if( hasFocus && loginForm.getVisibility() != View.VISIBLE ) {

			
			final LinearLayout splashHeader = (LinearLayout) findViewById(R.id.splash_header);
			final LinearLayout splashAppName = (LinearLayout) findViewById(R.id.splash_app_name);
			
			// Using the negative header height moves both views up by exactly that height, so a
			// 120px header slides to -120. getHeight is zero before layout, and by the time the
			// window has focus the views have been laid out.
			int offset = splashHeader.getHeight() * -1;
			TranslateAnimation headerAnimation = getTranslateAnimation(offset);
			TranslateAnimation subHeaderAnimation = getTranslateAnimation(offset);
			headerAnimation.setAnimationListener( new Animation.AnimationListener() {
				public final void onAnimationStart(Animation animation) {
				}
				public final void onAnimationRepeat(Animation animation) {
				}
				public final void onAnimationEnd(Animation animation) {
					splashHeader.clearAnimation();
					splashHeader.setVisibility(View.GONE);
				}
			});
			subHeaderAnimation.setAnimationListener( new Animation.AnimationListener() {
				public final void onAnimationStart(Animation animation) {
				}
				public final void onAnimationRepeat(Animation animation) {
				}
				public final void onAnimationEnd(Animation animation) {
					// The form is revealed only when the app-name slide ends, fading from half to
					// full opacity over one second.
					splashAppName.clearAnimation();
					
					LinearLayout loginFormLayout = (LinearLayout) findViewById(R.id.login_form);
					AlphaAnimation alpha = new AlphaAnimation(0.5F, 1.0F);
					alpha.setDuration(1000);
					loginFormLayout.setVisibility(View.VISIBLE);
					loginFormLayout.startAnimation(alpha);
				}
			});

			splashHeader.startAnimation( headerAnimation );
			splashAppName.startAnimation( subHeaderAnimation );
		}
	}


	private static TranslateAnimation getTranslateAnimation(float to) {
		// Each slide moves vertically from 0 to the given delta after a one-second delay and lasts
		// one second, so the form starts to fade in about two seconds after focus.
		TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, to);
		animation.setDuration(1000);
		animation.setFillEnabled(true);
		animation.setStartOffset(1000);
		return animation;
	}


	@Override
	public void onResume() {
		super.onResume();
		
		// Ensure the LoginHelp button is showing correctly
		View loginHelpButton= findViewById(R.id.loginhelp);
		if(loginHelpButton != null) {
			// The help button is hidden again each time the page resumes; only
			// authenticationFailed shows it.
			loginHelpButton.setVisibility(View.INVISIBLE);
		}
		
	}
	
	

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		// Pausing while a dialog exists closes it and marks the attempt cancelled, so a late
		// success neither stores a token nor opens ConsumerPage.
		if(progressDialog != null) {
			progressDialog.dismiss();
			authCancelled = true;
		}
		super.onPause();
	}


	/* 
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Prevent the back navigation from this activity 
		moveTaskToBack(true);
	}


	public final void authenticationSucceeded(AuthenticationService.AuthenticationResponse response) {
		// If the attempt was not cancelled, the token is stored before GetAccountService runs. The
		// progress dialog stays up until getAccountSucceeded or getAccountFailed closes it.
		if(!authCancelled) {
			findViewById(R.id.loginhelp).setVisibility(View.INVISIBLE);
			((MyMeter)getApplication()).setToken(response.getToken(), response.getExpiryDate());
			// Fetch the Account object with the specified credentials
			GetAccountService.getAccount(this, this);
			// Unregister device to prevent receiving push alerts
			new AlertDataService().unregisterPushNotifications(getBaseContext(), this, GCMRegistrar.getRegistrationId(getBaseContext()));
		}
	}


	public final void authenticationFailed(int errorCode) {

		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		
		findViewById(R.id.loginhelp).setVisibility(View.VISIBLE);
		// HTTP 423 (locked) and 403 (forbidden) get their own messages; any other code, such as
		// 500, shows the generic server error.
		switch(errorCode) {
			case HttpStatus.SC_LOCKED:
				showErrorDialog(getString(R.string.errorTitle), 
						getString(R.string.accountLocked));
				break;
			case HttpStatus.SC_FORBIDDEN:
				showErrorDialog(getString(R.string.errorTitle), 
						getString(R.string.invalidCredentials));
				break;
			default:
				showErrorDialog(getString(R.string.errorTitle), 
						getString(R.string.serverError));
		}
	}
	
	/**
	 * @see android.content.DialogInterface.OnCancelListener
	 */
	public void onCancel(DialogInterface dialog) {
		// Cancelling only flags the attempt; nothing here stops a request already sent, so its
		// callbacks rely on the flag.
		authCancelled = true;
		progressDialog.dismiss();
	}


	public final void getAccountSucceeded(Account account) {

		if(progressDialog != null) {
			progressDialog.dismiss();
		}

		// The dialog is closed whether or not the attempt was cancelled, but the account is stored
		// and ConsumerPage opened only if it was not.
		if(!authCancelled) {

			((MyMeter)getApplication()).cacheAccountDetails(account);
			((MyMeter)getApplication()).setAccount(account);
	
			startActivity(new Intent(LoginPage.this, ConsumerPage.class));
		}
		
	}


	public final void getAccountFailed(int errorCode) {
		progressDialog.dismiss();
		
		// The message defaults to invalid credentials, so any code other than 412 or 500 (for
		// example 401) shows that text.
		int message = R.string.invalidCredentials;
		switch(errorCode) {
			case HttpStatus.SC_PRECONDITION_FAILED:
				message = R.string.notAdvancedMeterAccount;
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				message = R.string.serverError;
				break;
		}
		
		showErrorDialog(getString(R.string.errorTitle), getString(message));
		
	}
	
	private void showErrorDialog(String title, String message) {
		new AlertDialog.Builder(LoginPage.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	    		public final void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();
	    		}
	    	})
			.create().show();
	}

    /** Hide soft keyboard on ANY touch event */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (mgr != null && getCurrentFocus() != null) {
            mgr.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }

        // Every touch is consumed, whether or not the keyboard was hidden; FeedbackPage instead
        // falls back to the default handler.
        return true;
    }


	public final String getName() {
		return "Login";
	}


	public final void removeDeviceSucceeded() {
		// Unregistration results are only logged, and login carries on either way.
		Log.d(LoginPage.class.getName(), "No errors unregistering device.");
	}


	public final void removeDeviceFailed(int errorCode) {
		Log.e(LoginPage.class.getName(), 
				"Something went wrong unregistering device. ErrorCode=" + errorCode);
	}
}
