package nz.co.sydedex.mymeter.ui.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import nz.co.sydedex.mymeter.R;

/**
 * Allows the user to access customer support and set up a username and password through the MyAccount portal.
 */
public class LoginHelpPage extends BasePageActivity {

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The step texts get LinkMovementMethod below so that links inside them respond to taps.
		this.setContentView(R.layout.login_help);
		
		((TextView)findViewById(R.id.login_help_step_1)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView)findViewById(R.id.login_help_step_2)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView)findViewById(R.id.login_help_step_3)).setMovementMethod(LinkMovementMethod.getInstance());
		
		// Allow the user to navigate back to the LoginPage with a button
		findViewById(R.id.login_help_try_again).setOnClickListener( new View.OnClickListener() {
			public final void onClick(View view) {
				// This calls the inherited back handling directly, which closes this page and opens
				// the consumer page; without an account, that routes through SplashPage to a new
				// login page.
				LoginHelpPage.super.onBackPressed();
			}
		});
		
		findViewById(R.id.login_help_call).setOnClickListener( new View.OnClickListener() {
			public final void onClick(View view) {
				// ACTION_DIAL only opens a dialer with the number filled in; the user still places
				// the call.
				String phoneNumber = "tel:"+getString(R.string.login_help_call_centre_no);
				startActivity(Intent.createChooser(
						new Intent(Intent.ACTION_DIAL, Uri.parse( phoneNumber )), 
						getString( R.string.login_help_choose_app )));
			}
		});
		
	}
	
	public final String getName() {
		return "Login Help";
	}

}
