package nz.co.sydedex.mymeter.service;

import java.util.EventListener;

/**
 * Alerts.
 */
public interface Alerts {

	/**
	 * AddDeviceListener.
	 */
	interface AddDeviceListener extends EventListener {

		void addDeviceSucceeded();

		void addDeviceFailed();
	}

	/**
	 * AlertsStatusListener.
	 */
	interface AlertsStatusListener extends EventListener {

		void alertsStatusSucceeded(final Boolean status);

		void alertsStatusFailed();
	}

	/**
	 * EnableAlertsListener.
	 */
	interface EnableAlertsListener extends EventListener {

		void enableAlertsSucceeded();

		void enableAlertsFailed();
	}

	/**
	 * RemoveDeviceListener.
	 */
	interface RemoveDeviceListener extends EventListener {

		void removeDeviceSucceeded();

		void removeDeviceFailed(final int errorCode);
	}
}
