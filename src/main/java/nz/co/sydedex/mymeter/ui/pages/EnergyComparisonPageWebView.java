/*
 * Displays the energy comparison page for the selected consumer in a WebView. onCreate wires up
 * the layout, the action bar and an info button that opens a modal dialog. Each onResume hides and
 * clears the WebView, shows a progress dialog and reloads the page with the session token header.
 * The inner WebViewClient records whether a load error occurred. When the page finishes, it either
 * reveals the WebView and logs the load time or shows a server error toast, then dismisses the
 * progress dialog.
 */
package nz.co.sydedex.mymeter.ui.pages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.Log;

import java.util.HashMap;
import java.util.Map;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.service.impl.EnergyComparisonService;
import nz.co.sydedex.mymeter.ui.util.MyMeterActionBar;

/**
 * Shows the energy comparison using an android WebView
 */
public class EnergyComparisonPageWebView extends BasePageActivity {
	
	private MyMeter myMeter;
	
	private EnergyComparisonService energyComparisonService;
	
	private MyMeterActionBar actionBar;
		
	/**
	 * onResume creates a new client for each load, so the failed flag starts false for every load.
	 */
	private final class EnergyComparisonWebViewClient extends WebViewClient {
		
		private boolean failed = false;

		@Override
		public final void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url); 
			// An error reported earlier in the same load keeps the WebView hidden.
			if (!failed) {
				webView.setVisibility(View.VISIBLE);
				// loadingTime holds the start timestamp set in onResume, and subtracting turns it
				// into elapsed milliseconds; a start at 1000 and a finish at 1450 gives 450.
				loadingTime = System.currentTimeMillis() - loadingTime;
				Log.d("EnergyComparisonWebViewClient loading time:" + loadingTime + " ms" );
			} else {
				Toast.makeText(self, R.string.serverError, Toast.LENGTH_LONG).show();
			}
			hideProgressDialog();
		}
		
		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			failed = true;
		}
	}
	/**
	 * Lets the anonymous listeners and the inner client use the activity as a Context.
	 */
	private EnergyComparisonPageWebView self;

	
    private Button info;
    
	private WebView webView;
	private long loadingTime;
	
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.energy_comparison_web_view);
	
		myMeter = (MyMeter) getApplication();
		
		webView = (WebView)findViewById(R.id.ec);
		
		actionBar = new MyMeterActionBar(this, new MyMeterActionBar.Options().hasTitle(R.string.energyComparisonsTitle));

		energyComparisonService = new EnergyComparisonService();
		
		self = this;

		info = (Button)findViewById(R.id.info); 
    	info.setOnClickListener( new View.OnClickListener() { 
    		public void onClick(final View v) {
    			
    			// Because setCancelable is false, only the OK button closes this dialog.
    			new AlertDialog.Builder(new ContextThemeWrapper(self, R.style.Theme_Sherlock_Light_Dialog))
    			.setIcon(android.R.drawable.ic_dialog_info)
    			.setTitle(R.string.energy_comparison_alert_title)
    			.setMessage(getString(R.string.energy_comparison_alert))    
    			.setCancelable(false)
    			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    				public void onClick(final DialogInterface dialog, final int which) {
    					dialog.dismiss();  
    				}
    			})
    			.create()
    			.show();				
    		}
    	});		

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Hidden and cleared so that an earlier render is not seen while the new load runs;
		// onPageFinished makes the view visible again.
		webView.setVisibility(View.INVISIBLE);
		webView.clearView();

		// Dismissed by hideProgressDialog when the page finishes; the user can also cancel it. One
		// still up from a load left unfinished is dismissed first.
		hideProgressDialog();
		progressDialog = ProgressDialog.show(this, null, "Retrieving Data", false, true);
		
		if (myMeter != null && myMeter.getAccount() != null && myMeter.getAccount().getSelectedConsumer() != null) 
		{
			Map<String, String> token = new HashMap<String,String>();
			token.put("X-Genesis-Token", myMeter.getToken());

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			webView.setWebViewClient(new EnergyComparisonWebViewClient());
			webView.loadUrl(EnergyComparisonService.getEnergyComparisonRenderURL(myMeter.getAccount().getSelectedConsumer()), token);
			// Timestamp taken right after the load starts; onPageFinished turns it into a
			// duration.
			loadingTime = System.currentTimeMillis();
		} else {
			// Without an account or selected consumer there is nothing to load, so the dialog just
			// shown is closed and an error toast appears instead.
			hideProgressDialog();
			Toast.makeText(self, R.string.serverError, Toast.LENGTH_LONG).show(); 
		}
		
	}	
	
	@Override
	public final String getName() {
		return "Energy Comparison";
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return actionBar.onOptionsItemSelected(item);
	}
    
	/**
	 * Dismisses the progress dialog if it is showing
	 */
	public final void hideProgressDialog() {
		// Setting the field to null makes a repeat call do nothing, so both onPageFinished and
		// onResume can call this without checking first.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
	    }
	}
}
