/*
 * Shows whether usage alerts are on for the selected consumer and hands the on/off controls to a
 * child subscribe page. checkAccountStatus is the hub. It first checks that the device supports
 * Google push messaging. If no registration id is stored yet, it starts registration, and the
 * success callback stores the new id and runs the check again. Once an id exists, it asks the
 * server for the alert status, and the result or failure builds a new child page whose arguments
 * carry the id, the enabled flag and the unknownState flag.
 */
package nz.co.sydedex.mymeter.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import nz.co.sydedex.mymeter.GCMIntentService;
import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.R;
import nz.co.sydedex.mymeter.service.Alerts;
import nz.co.sydedex.mymeter.service.impl.AlertDataService;
import nz.co.sydedex.mymeter.ui.util.ConsumerListener;
import nz.co.sydedex.mymeter.ui.util.ErrorDialog;
import nz.co.sydedex.mymeter.ui.util.NotificationNotAllowedDialog;

public class UsageAlertPage extends BaseFragment implements GCMIntentService.NotificationsListener, Alerts.AlertsStatusListener, Alerts.RemoveDeviceListener, ConsumerListener {
	
	private TextView usageAlertsNoGoogle;
	private String registrationId;
	/**
	 * Set when the status request fails and cleared when it succeeds or when the page is selected
	 * again; it is passed to the child page so that page can show its status-unknown message.
	 */
	private boolean unknownState = false;
	
	private UsageAlertSubcribePage alertSubcribePage = null; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.usage_alerts, container, false);
		
		usageAlertsNoGoogle = (TextView) v.findViewById(R.id.usageAlertsNoGoogleSummary);
		
		usageAlertsNoGoogle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotificationNotAllowedDialog dialog = new NotificationNotAllowedDialog();
				dialog.show(getFragmentManager(), "Unsupported");
				
			}
		});
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (this.getAccount() != null) {
			checkAccountStatus();
		}
	}
	
	private void checkAccountStatus() {
		// check this device for Google Play support
		if (isNotificationsAllowed()) {
			
			// call our server to find out the status and either show or hide the 'subscribe' settings
			registrationId = ((MyMeter) getActivity().getApplication()).getGoogleRegistrationId();
			// With no id yet, registration runs asynchronously and
			// registerForNotificationsSucceeded re-enters this method, which then takes the else
			// branch.
			if (registrationId == null || "".equals(registrationId)) {
				new GCMIntentService(this).register(getSherlockActivity());
				usageAlertsNoGoogle.setVisibility(View.VISIBLE);
			} else {
				
				usageAlertsNoGoogle.setVisibility(View.GONE);
				
				AlertDataService alertService = new AlertDataService();
				alertService.alertStatus(this.getSherlockActivity(), this, this.getAccount().getSelectedConsumer(), this.getUuid(), registrationId);
				
				// If we're not on a network, we'll never get a proper response so just treat as unknown and allowing them to reset
				if (!((MyMeter) getActivity().getApplication()).isNetworkAvailable()) {
					// Runs right after the status request is sent, so the child page appears at
					// once with alerts off; a later status callback replaces it again.
					showAlertSubscribe(false);
				}
			}
		} else {
			usageAlertsNoGoogle.setVisibility(View.VISIBLE);
			hideProgressDialog();
		}
	}


	@Override
	public final void consumerUpdated() {
		// The progress dialog is shown only when this page is visible to the user, but the status
		// check runs either way.
		if (this.getUserVisibleHint()) {
			this.showProgressDialog(R.string.retrieving_data);
		}
		this.checkAccountStatus();
	}
	
	private void showAlertSubscribe(boolean alertsEnabled) {
		if (isRunning()) {
			// Each call builds a new child page; the arguments here are what its onCreateView
			// reads when it has no saved state.
			alertSubcribePage = new UsageAlertSubcribePage();
			Bundle bundle = new Bundle();
			bundle.putString("registrationId", registrationId);
			bundle.putBoolean("alertsEnabled", alertsEnabled);
			bundle.putBoolean("unknownState", unknownState);
			alertSubcribePage.setArguments(bundle);
			
			getFragmentManager().beginTransaction().replace(R.id.usageAlertsFragmentHolder, alertSubcribePage).commit();
		}
	}


	@Override
	public final void registerForNotificationsSucceeded(String registrationId) {
		// Only an id this page held before, now replaced, is removed from the server.
		final String oldRegistrationId = registrationId.equals(this.registrationId) ? null : this.registrationId;
		// The application copy is written before checkAccountStatus because that method reads the
		// id back from the application, not from this field.
		this.registrationId = registrationId;
		// When the fragment is detached, the new id stays only in this field and no status check
		// or server unregister runs.
		if (getActivity() != null) {
			((MyMeter) getActivity().getApplication()).setGoogleRegistrationId(registrationId);
			checkAccountStatus();
			AlertDataService alertService = new AlertDataService();
			alertService.unregisterPushNotifications(getActivity().getBaseContext(), this, oldRegistrationId);
		}
	}

	@Override
	public final void deregisterForNotificationsSucceeded() {
	}


	@Override
	public final void notificationsOperationFailed() {
		if (getActivity() != null) {
			hideProgressDialog();
			AlertDialog fail = new ErrorDialog(getActivity(), ErrorDialog.Type.NOT_THAT_SERIOUS).buildDialog();

			fail.setCancelable(true);
			fail.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});

			// Dismissing the error dialog retries the whole status check.
			fail.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					checkAccountStatus();
				}
			});
		}
	}


	@Override
	public final void alertsStatusSucceeded(Boolean alertsEnabled) {
		hideProgressDialog();
		// The flag is cleared before the child page is built, so its arguments carry false.
		unknownState = false;
		usageAlertsNoGoogle.setVisibility(View.GONE);
		showAlertSubscribe(alertsEnabled);
	}


	@Override
	public final void alertsStatusFailed() {
		// The flag is set before the child page is built, so the page opens disabled with the
		// unknown message and alerts shown as off.
		unknownState = true;
		showAlertSubscribe(false);
		hideProgressDialog();
	}
	
	private boolean isNotificationsAllowed() {
		try {
			// checkDevice throws UnsupportedOperationException when the device cannot use Google
			// push messaging, and that case is reported as false.
			GCMRegistrar.checkDevice(getSherlockActivity());
			return true;
		} catch (UnsupportedOperationException e) {
			View v = getView();  
			v.findViewById(R.id.usageAlertsNoGoogleSummary).setVisibility(View.VISIBLE);
			return false;
		}
	}

	@Override
	public final String getName() {
		return "Alert summary";
	}

	@Override
	public final void removeDeviceSucceeded() {
		Log.d(UsageAlertPage.class.getName(), "Device unregistered for push notifications successfully.");
		// After the server removes the device, the status check runs again to refresh the child
		// page.
		checkAccountStatus();
	}

	@Override
	public final void removeDeviceFailed(int failureCode) {
		Log.e(UsageAlertPage.class.getName(), "Cold not unregister device for push notifications at this stage.");
	}

	@Override
	public final void onFragmentSelected() {
		// After an earlier failure, the flag is cleared and consumerUpdated reruns the check with
		// a progress dialog. Otherwise the selection is forwarded to the child page so it can
		// retry its own unknown state.
		if (unknownState) {
			unknownState = false;
			Log.d("UsageAlertPage", "onFragmentSelected connectionFailed=true");
			if (this.getAccount() != null) {
				consumerUpdated();
			}
		} else {
			Log.d("UsageAlertPage", "onFragmentSelected connectionFailed=false");
			if (alertSubcribePage != null) {
				alertSubcribePage.onFragmentSelected();
			}
		}
	}
	
	
}
