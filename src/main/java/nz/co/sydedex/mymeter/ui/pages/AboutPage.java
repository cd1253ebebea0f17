/*
 * Shows the about screen: it inflates the about layout, renders the about text resource as HTML
 * with tappable links, shows the application's version prefixed with "v", and hands menu
 * selections to the shared action bar helper.
 */
package nz.co.sydedex.mymeter.ui.pages;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.ui.util.MyMeterActionBar;

/**
 * Simple page to display an "About" screen for the app
 */
public class AboutPage extends BasePageActivity {

	private MyMeterActionBar actionbar;
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// Kept in a field so that onOptionsItemSelected delegates to the same helper that set up
		// the title.
		actionbar = new MyMeterActionBar(this, new MyMeterActionBar.Options().hasTitle(
				R.string.menu_about));

		final TextView aboutText = ((TextView) findViewById(R.id.aboutText));
		aboutText.setText(Html.fromHtml(getString(R.string.about_text)));
		// Without LinkMovementMethod, the links produced by Html.fromHtml would be displayed but
		// would not respond to taps.
		aboutText.setMovementMethod(LinkMovementMethod.getInstance());      

        ((TextView) findViewById(R.id.appversion)).setText("v" + 
        		((MyMeter) getApplication()).getVersion());
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return actionbar.onOptionsItemSelected(item);
	}
	
	@Override
	public final String getName() {
		return "Info";
	}


}
