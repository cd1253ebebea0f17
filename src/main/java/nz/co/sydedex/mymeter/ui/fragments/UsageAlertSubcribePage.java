/*
 * Lets the user turn usage alerts on or off for this device and open the alert settings. State
 * comes from saved instance state or from the arguments set by the parent page, and is saved back
 * under the same keys. Toggling the switch sends an add-device or remove-device request. A success
 * updates the switch through setSubscribeSwitch. A failure puts the page into an unknown state,
 * with the switch and settings button disabled, and sends a status query whose result brings the
 * page back into a known state. The settings button refreshes the account before opening the setup
 * page.
 */
package nz.co.sydedex.mymeter.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.nineoldandroids.view.ViewHelper;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.beans.Account;
import nz.co.sydedex.mymeter.service.Alerts;
import nz.co.sydedex.mymeter.service.GetAccount;
import nz.co.sydedex.mymeter.service.impl.AlertDataService;
import nz.co.sydedex.mymeter.service.impl.GetAccountService;
import nz.co.sydedex.mymeter.ui.util.ErrorDialog;

import org.jraf.android.backport.switchwidget.Switch;

public final class UsageAlertSubcribePage extends BaseFragment implements Alerts.AddDeviceListener, Alerts.AlertsStatusListener, Alerts.RemoveDeviceListener {

	private Switch subscribeSwitch;
	private String registrationId;
	private boolean alertsEnabled = false;
	private boolean unknownState = false;
	
	Button changeSettingsButton;
	private View unknownStateMessage;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.usage_alerts_subscribe, container, false);
		
		// The registrationId check keeps the fields already held by this instance when only its
		// view is rebuilt.
		if (savedInstanceState != null && registrationId == null) {
			alertsEnabled = savedInstanceState.getBoolean("alertsEnabled", false);
			registrationId = savedInstanceState.getString("registrationId");
			unknownState = savedInstanceState.getBoolean("unknownState", false);
		} else if (getArguments() != null && registrationId == null){
			alertsEnabled = getArguments().getBoolean("alertsEnabled", false);
			registrationId = getArguments().getString("registrationId");
			unknownState = getArguments().getBoolean("unknownState", false);
		}
		
		if (registrationId == null) {
			Log.e("MyMeter-UsageAlertSubcribePage", "Problem starting UsageAlertSubcribePage - No state.");
			new ErrorDialog(getActivity(), ErrorDialog.Type.FATAL);
		}
		
		subscribeSwitch =  (Switch) v.findViewById(R.id.alertsOnOff);
		changeSettingsButton =  (Button) v.findViewById(R.id.alertsSettingsButton);
		unknownStateMessage = v.findViewById(R.id.alertStatusUnknown);
		
		// This runs before the listener is attached, so the initial setChecked sends no server
		// request.
		setSubscribeSwitch(alertsEnabled);

		subscribeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// setSubscribeSwitch sets alertsEnabled before the switch, so only a user's change
				// differs from it and sends a request.
				if (getActivity() != null && isRunning() && isChecked != alertsEnabled) {
					showProgressDialog(R.string.processing);
					if (isChecked) {
						AlertDataService alertService = new AlertDataService();
						alertService.addDevice(getSherlockActivity(), UsageAlertSubcribePage.this, getAccount().getSelectedConsumer(), getUuid(), registrationId);
					} else {	
						AlertDataService alertService = new AlertDataService();
						alertService.removeDevice(getSherlockActivity(), UsageAlertSubcribePage.this, getAccount().getSelectedConsumer(), getUuid());
					}
				}
			}
		});
		
		changeSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 
				// The button stays disabled until either callback runs, which blocks repeat
				// account requests.
				changeSettingsButton.setEnabled(false);
				showProgressDialog(R.string.retrieving_data);
				
				GetAccountService.getAccount(getActivity(), new GetAccount.GetAccountListener() {
	
					@Override
					public void getAccountSucceeded(Account account) {
						((MyMeter) getActivity().getApplication()).updateAccount(account);
						getFragmentManager().beginTransaction()
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.replace(R.id.usageAlertsFragmentHolder, new UsageAlertSetupPage()).addToBackStack(null).commit();
						hideProgressDialog();
						changeSettingsButton.setEnabled(true);
					}
	
					@Override
					public void getAccountFailed(
							int failureCode) {
						hideProgressDialog();
						changeSettingsButton.setEnabled(true);
					}
				});
				
			}
		});
		
		return v;
	}

	@Override
	public final void onResume() {
		super.onResume();
		
	}
	
	@Override
	public final void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	
   @Override
   public final void onSaveInstanceState(Bundle savedInstanceState) {
       super.onSaveInstanceState(savedInstanceState);
     
       // These keys match the ones read in onCreateView.
       savedInstanceState.putString("registrationId", registrationId);
       savedInstanceState.putBoolean("alertsEnabled", alertsEnabled);
       savedInstanceState.putBoolean("unknownState", unknownState);
   }
   
   /**
    * The settings button is enabled at full opacity only while alerts are on, and is half
    * transparent otherwise.
    */
   private void setSubscribeSwitch(boolean alertsEnabled) {
	   this.alertsEnabled = alertsEnabled;
	   subscribeSwitch.setChecked(alertsEnabled);
	   changeSettingsButton.setEnabled(alertsEnabled);
	   
	   if (alertsEnabled) {
		   ViewHelper.setAlpha(changeSettingsButton, 1.0f);
	   } else {
		   ViewHelper.setAlpha(changeSettingsButton, 0.5f);
	   }
	   
	   // This reads the field, not a parameter, so callers that clear unknownState first get the
	   // else branch. The switch is re-enabled only in handleKnownState.
	   if (this.unknownState) {
		   subscribeSwitch.setEnabled(false);
		   unknownStateMessage.setVisibility(View.VISIBLE);
	   } else {
		   unknownStateMessage.setVisibility(View.GONE);
	   }
   }

	@Override
	public final void addDeviceSucceeded() {
		// handleKnownState runs before setSubscribeSwitch, so the unknown message stays hidden.
		handleKnownState();
		hideProgressDialog();
		setSubscribeSwitch(true);
	}

	@Override
	public final void addDeviceFailed() {
		// After a failure the real state is unknown, so the page queries the server, and
		// alertsStatusSucceeded or alertsStatusFailed settles it.
		handleUnknownState();
		hideProgressDialog();
		
		if (isRunning()) {
			AlertDataService alertService = new AlertDataService();
			alertService.alertStatus(this.getSherlockActivity(), UsageAlertSubcribePage.this, this.getAccount().getSelectedConsumer(), this.getUuid(), registrationId);
		}
	}

	@Override
	public final void removeDeviceSucceeded() {
		handleKnownState();
		hideProgressDialog();
		setSubscribeSwitch(false);
	}

	@Override
	public final void removeDeviceFailed(int failureCode) {
		handleUnknownState();
		hideProgressDialog();
		
		if (isRunning()) {
			AlertDataService alertService = new AlertDataService();
			alertService.alertStatus(this.getSherlockActivity(), UsageAlertSubcribePage.this, this.getAccount().getSelectedConsumer(), this.getUuid(), registrationId);
		}
	}

	@Override
	public final void alertsStatusSucceeded(Boolean alertsEnabled) {
		handleKnownState();
		hideProgressDialog();
		setSubscribeSwitch(alertsEnabled);
	}
	
	private void handleKnownState() {
		unknownState = false;
		subscribeSwitch.setEnabled(true);
		unknownStateMessage.setVisibility(View.GONE);
	}
	
	private void handleUnknownState() {
		unknownState = true;
		subscribeSwitch.setEnabled(false);
		unknownStateMessage.setVisibility(View.VISIBLE);
		// The settings button is dimmed and disabled whatever alertsEnabled says, until
		// setSubscribeSwitch runs again.
		ViewHelper.setAlpha(changeSettingsButton, 0.5f);
	    changeSettingsButton.setEnabled(false);
	    
	}

	@Override
	public final void alertsStatusFailed() {
		handleUnknownState();
		hideProgressDialog();
	}

	@Override
	public final String getName() {
		// null is returned as this page's name.
		return null;
	}

	@Override
	public final void onFragmentSelected() {
		// Selecting the page again after a failure retries the status query with a progress
		// dialog.
		if (unknownState) {
			unknownState = false;
			Log.d("UsageAlertSubscribePage", "onFragmentSelected connectionFailed=true");
			showProgressDialog(R.string.retrieving_data);
			AlertDataService alertService = new AlertDataService();
			alertService.alertStatus(this.getSherlockActivity(), UsageAlertSubcribePage.this, this.getAccount().getSelectedConsumer(), this.getUuid(), registrationId);
 		  } else { 
			Log.d("UsageAlertSubscribePage", "onFragmentSelected connectionFailed=false");
		  }
	}
}
