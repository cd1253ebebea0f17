/*
 * Declares the alert operations for a consumer and device: enabling alerts with a threshold and
 * markers, checking alert status, and registering or removing the device for push messages. Each
 * operation returns nothing and reports through its own listener, which has one success callback
 * and one failure callback.
 */
package nz.co.sydedex.mymeter.service;

import android.content.Context;

import java.util.EventListener;

import nz.co.sydedex.mymeter.beans.Consumer;

/**
 * Alerts.
 */
public interface Alerts {

	/**
	 * Markers are passed here as one string, while Consumer holds them as a list of integers.
	 */
	void enableAlerts(final Context context, final EnableAlertsListener listener, final Consumer consumer, final String udid, final int threshold, final String markers);

	void alertStatus(final Context context, final AlertsStatusListener listener, final Consumer consumer, final String udid, final String pushToken);

	void addDevice(final Context context, final AddDeviceListener listener, final Consumer consumer, final String udid, final String pushToken);

	void removeDevice(final Context context, final RemoveDeviceListener listener, final Consumer consumer, final String udid);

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

		/**
		 * This is the only failure callback here that carries an error code.
		 */
		void removeDeviceFailed(final int errorCode);
	}
}
