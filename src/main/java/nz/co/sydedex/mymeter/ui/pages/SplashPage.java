/*
 * Entry screen that decides where the user goes next. onCreate keeps the application object and
 * the launching intent. Each onResume first shows any non-empty "message" extra as an HTML dialog
 * and routes only after OK; without one, it routes at once. routeToAppropriateProcess checks
 * network, terms acceptance, token and account in that order. When only a token is stored, the
 * account is fetched, and the result comes back through this class's GetAccountListener methods.
 */
package nz.co.sydedex.mymeter.ui.pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import java.util.Date;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.beans.Account;
import nz.co.sydedex.mymeter.service.GetAccount;
import nz.co.sydedex.mymeter.service.impl.GetAccountService;

public class SplashPage extends BasePageActivity implements GetAccount.GetAccountListener {
	private MyMeter app;
	private Intent intent;
	private AlertDialog dialog = null;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.app = (MyMeter)getApplication();
		this.intent = getIntent();
	}
	
    @Override
    public void onResume() {
		super.onResume();
		boolean messagePause = (intent.getStringExtra("message") != null && !intent.getStringExtra("message").isEmpty());
		if (messagePause) {
			String push_message = intent.getStringExtra("message");
			Log.d("mymeter-SplashScreen", push_message);
			new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_Sherlock_Light_Dialog))
			.setIcon(android.R.drawable.ic_dialog_info)			
			.setTitle(getString(R.string.showNotificationHeader))
			.setMessage(Html.fromHtml(push_message))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// continue
							routeToAppropriateProcess();
						}
					}).create().show();
		} else {
			routeToAppropriateProcess();
		}
    }

	final void routeToAppropriateProcess() {
		// Example: with the network up, terms accepted, a non-empty token and no account, the
		// fourth branch shows the centred logo and fetches the account. With no network, the login
		// page opens regardless of token or terms.
		final boolean hasToken = !"".equals(this.app.getToken());
		final boolean hasAccount = (this.app.getAccount() != null);
		if (!this.app.isNetworkAvailable()) {
			Intent intent = new Intent(this, LoginPage.class);
			startActivity(intent);
		} else if (!this.app.isTermsAccepted()) {
			final MyMeter app = this.app;
			final TextView message = new TextView(this);
			message.setText(Html.fromHtml(getString(R.string.terms)));
			
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_Sherlock_Light_Dialog))
			.setIcon(android.R.drawable.ic_dialog_info)			
			.setTitle(getString(R.string.termsTitle))
			.setMessage(Html.fromHtml(getString(R.string.terms)))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.accept),
					new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int id) {
							// Acceptance is saved before navigating, so later routing passes skip
							// this dialog.
							app.setTermsAccepted();
							dialog.dismiss();					
							MyMeter.trackEvent(SplashPage.this, "Login", "Terms&Conditions accepted");
							Intent intent = new Intent(SplashPage.this, LoginPage.class);
							startActivity(intent);
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent arg2) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
				    moveTaskToBack(true);
				    return true;
				} else {
					return false;
				}
			}
			}).create();
			// The message view exists only once the dialog is shown, so link handling is enabled
			// after show; this makes links in the HTML terms tappable.
			dialog.show();
			((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		} else if (hasToken && hasAccount) {
			Intent intent = new Intent(this, ConsumerPage.class);
			startActivity(intent);
		} else if (!hasAccount & hasToken) {
			// retrieve the users, account details, using the token they already have
			setContentView(R.layout.splash_logo_center);
			GetAccountService.getAccount(this, this);
		} else {
			Intent intent = new Intent(this, LoginPage.class);
			startActivity(intent);
		}
	}
	
	
	protected void onPause(){
		super.onPause();
	}
	
	/**
	 * Stores the account on the application before opening the consumer page, so hasAccount is
	 * true on later routing passes.
	 */
	public final void getAccountSucceeded(final Account account) {
		((MyMeter)getApplication()).cacheAccountDetails(account);

		((MyMeter)getApplication()).setAccount(account);
		startActivity(new Intent(this, ConsumerPage.class));
	}
	
	/**
	 * Clearing the token makes the next pass treat the user as logged out.
	 */
	public final void getAccountFailed(final int status) {
		((MyMeter)getApplication()).setToken("", new Date());
		startActivity(new Intent(this, LoginPage.class));
	}

	public final String getName() {
		return null;
	}

}
