/*
 * Common base for the app's pages. On create it applies the app theme and calls
 * MyMeter.initBugSense, and each setContentView variant runs the custom font pass over the new
 * view tree. Between onStart and onStop every page listens for the logout broadcast action and
 * finishes itself when it arrives, so a single broadcast closes each page that is in that window.
 * onResume and onPause toggle a running flag that isRunning exposes. The back button is redirected
 * to ConsumerPage instead of the previous screen.
 */
package nz.co.sydedex.mymeter.ui.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.ui.util.CustomFontifier;

/**
 * Base class for all other Activities (pages within the application). 
 */
public abstract class BasePageActivity extends SherlockFragmentActivity {
    
    /**
     * Created anew in each onStart and unregistered in onStop; it stays null until the first
     * onStart.
     */
    private BroadcastReceiver logoutBroadcastReceiver;
	
	/**
	 * True only between onResume and onPause, that is, while the page is in the foreground.
	 */
	private boolean running = false;

	protected BasePageActivity() {
	}

    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate but before subclasses call setContentView, as the subclasses
        // here do, so the theme is in place when their layouts inflate.
        setTheme(R.style.Theme_genesis);
        MyMeter.initBugSense(this);
    }
    
    //////////////////////////////////////////////////////////
   	// Page heading
   	//////////////////////////////////////////////////////////

   	public abstract String getName();

   	//////////////////////////////////////////////////////////
   	// Activity lifecycle
   	//////////////////////////////////////////////////////////

	@Override
	protected void onStart() {
		super.onStart();
		
		MyMeter.track(this);
		
        // close this page when a logout is broadcast
        try {
            // The action string must match the one the logout sender uses. A registration failure
            // is only logged, and the page then stays open on logout.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sydedex.mymeter.ACTION_LOGOUT");
            logoutBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                	Log.d("onReceive", "Logout in progress");
                	finish();
                    }
                };
            registerReceiver(logoutBroadcastReceiver, filter);
        } catch (Exception e) {
            Log.e("listenToLogoutEvent", "Error registering logout broadcast receiver", e);
        }
            
	}   	
   	
	@Override
	protected void onResume() {
		super.onResume();
		running = true;
	}

    @Override
	protected void onPause() {
		super.onPause();
		running = false;
	}
		
    @Override
    protected void onStop() {
        // unregister for any events
        try {
        	// Registration happens in onStart, so this keeps register and unregister paired for
        	// each start. If registration had failed, unregistering throws and the exception is
        	// only logged.
        	unregisterReceiver(logoutBroadcastReceiver);
        } catch (Exception e) {
            Log.e("onStop", "Failed to unregister logout broadcast receive.", e);
        }

        super.onStop();
    }
    
    //////////////////////////////////////////////////////////
   	// Navigation
   	//////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        // Back opens ConsumerPage rather than returning along the task stack, then closes this
        // page. ConsumerPage overrides this to handle its own back press.
        final Intent intent = new Intent(BasePageActivity.this, ConsumerPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(intent);
        finish();
    }
    
    //////////////////////////////////////////////////////////
   	// Fonts
   	//////////////////////////////////////////////////////////

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
       	// For a layout resource, the inflated root is the first child of the android.R.id.content
       	// container, so that child is the view handed to the font pass.
       	CustomFontifier.applyCustomFonts(this, ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0));
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
       	CustomFontifier.applyCustomFonts(this, view);
    }
    
    @Override
    public void setContentView(final View view) {
        super.setContentView(view);
       	CustomFontifier.applyCustomFonts(this, view);
    }
    
	//////////////////////////////////////////////////
	// Getters
	//////////////////////////////////////////////////

	public final boolean isRunning() {
		return running;
	}

}
