/*
 * Shows a map of nearby postal payment centres, with a button that opens a disclaimer. onCreate
 * inflates the layout, builds the action bar and wires the button to the disclaimer dialog. On
 * each start, if a map is present, getCurrentLocation picks a position and sends it to
 * NZPostHttpClient. The asynchronous JSON reply is parsed into NZPost entries and drawn as one
 * marker each, while the camera animates to the position. The map field, set in onCreate, is read
 * by onStart, getCurrentLocation and the response handler.
 */
package nz.co.sydedex.mymeter.ui.pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.Collection;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.beans.NZPost;
import nz.co.sydedex.mymeter.ui.util.MyMeterActionBar;
import nz.co.sydedex.mymeter.util.NZPostHttpClient;

public class PaymentLocationsPage extends BasePageActivity  {
    SupportMapFragment map;
    private TextView paymentDisclaimerButton;
	private MyMeterActionBar actionBar;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.payment_locations);
        
        actionBar = new MyMeterActionBar(this, new MyMeterActionBar.Options().hasTitle(R.string.paymentLocationsTitle));
        
        // Kept as a field because onStart, getCurrentLocation and the response callback all reach
        // the map through it; it stays null if no fragment with this id is found.
        this.map = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);

        // Set up page specific components
        paymentDisclaimerButton = (TextView) findViewById(R.id.paymentDisclaimerButton);
        paymentDisclaimerButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                DisclaimerDialog newFragment = new DisclaimerDialog();
                newFragment.show(getSupportFragmentManager(), getResources().getString(R.string.disclaimer));
                MyMeter.trackEvent(PaymentLocationsPage.this, "Payment locations", "Disclaimer shown");
            }
        });
    }
	
	/**
	 * Static nested fragment, so the fragment manager can recreate it without a reference to the
	 * outer activity; being non-cancelable, it closes only through the accept button, which just
	 * dismisses it.
	 */
	public static final class DisclaimerDialog extends DialogFragment {
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_Sherlock_Light_Dialog))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("Disclaimer")
					.setMessage(Html.fromHtml(getString(R.string.postaldisclaimer)))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.accept),
							new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							}).create();
		}
	}

	protected void onStart(){
    	super.onStart();
    	
        // Runs on every start, so a fresh lookup and camera move happen whenever the page becomes
        // visible; all of it is skipped when the fragment or its map is absent.
        if (this.map != null && this.map.getMap() != null) {
	  		map.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
	  		map.getMap().setMyLocationEnabled(true);
	  		
      		LatLng currentLocation = getCurrentLocation();
	  		
	  	  	// Call NZ Post API to match Lat/Long to post centres
	  	  	NZPostHttpClient.get(currentLocation.latitude, currentLocation.longitude, new AsyncHttpResponseHandler() {
	  	  		
	  		    @Override
	  		    public final void onSuccess(final String response) {
				    	
	  		    	try {
				        // Add markers for each location returned from the API
					    if (map.getMap() != null) {
							Gson gson = new Gson();
							// The anonymous TypeToken subclass preserves the generic element type,
							// so Gson builds NZPost objects instead of generic maps.
							Type token = new TypeToken<Collection<NZPost>>(){}.getType();
				        	for (NZPost post : (Collection<NZPost>) gson.fromJson(response, token)) {
								map.getMap().addMarker(new MarkerOptions()
										.position(new LatLng(post.getLat(), post.getLng()))
										.title(post.getName())
										.snippet(post.getAddress())
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_postcentre)));
				        	}
						}
			        } catch (final Exception e) {
			        	// A parse error or bad entry stops marker creation at that point; markers
			        	// already added stay, and the error is reported and logged rather than
			        	// escaping the callback.
			        	BugSenseHandler.sendException(e);
			            Log.e("mymeter-PaymentLocationsPage", e.getMessage(), e);
	  		        }
	  		    }
	  		    
	  		    // Network or HTTP failures only show a toast; the map keeps whatever markers it
	  		    // already has.
	  		    @Override
	  		    public final void onFailure(final Throwable e, final String response) {
	  		        // Handle resulting failure
	  		    	Toast.makeText(PaymentLocationsPage.this, getText(R.string.payment_error_nzpost), Toast.LENGTH_LONG).show();
	  		    }
	  		});
	  	  	
	  	  	// Zoom 12 with a 30 degree tilt frames the surrounding area; the animation starts
	  	  	// while the lookup request is still pending.
	  	  	if(currentLocation != null){
		  		// Move the camera instantly to current location with a zoom of 12.
		  		CameraPosition cameraPosition = new CameraPosition.Builder().target(getCurrentLocation()).zoom(12).tilt(30).build();
		  	
		  		map.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	  	  	}
		  }
    }
    

	/**
	 * Falls back in three steps: the map layer's own fix, then the last fix from the provider
	 * chosen with empty criteria (disabled providers allowed, since the flag is false), then the
	 * camera's current target when no fix exists at all.
	 */
	private LatLng getCurrentLocation() {
		LatLng currentLocation = null;
		Location location = map.getMap().getMyLocation();  //returns last known location or NULL if this information is unavailable
		if (location == null) {
			Criteria criteria = new Criteria();
			LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			String provider = mLocationManager.getBestProvider(criteria, false);
			location = mLocationManager.getLastKnownLocation(provider);
		}
		
		if (location == null) {
			currentLocation = map.getMap().getCameraPosition().target;
		} else {
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			currentLocation = new LatLng(latitude, longitude);
		}
		
		return currentLocation;
	}

	/**
	 * Menu selections are handled entirely by the shared action bar helper.
	 */
	public boolean onOptionsItemSelected (com.actionbarsherlock.view.MenuItem item) {
		return actionBar.onOptionsItemSelected(item);
	}
	
	public final String getName() {
		return "Payment locations";
	}
}
