/*
 * Sends the alert and push-device calls to the notification service and turns each outcome into a
 * listener callback. Each public method puts the consumer number and device values into request
 * parameters and issues a GET through the shared ServicesRestClient. The request is paired with a
 * private handler built on MyMeterResponseHandler, which forwards the response only while the
 * context is still alive. It then maps the success or failure to the matching method on the
 * caller's listener. When unregisterPushNotifications has no token, it makes no request and gives
 * no callback.
 */
package nz.co.sydedex.mymeter.service.impl;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;

import nz.co.sydedex.mymeter.beans.Consumer;
import nz.co.sydedex.mymeter.service.Alerts;
import nz.co.sydedex.mymeter.util.ServicesRestClient;

/** Alerts OSS service. Enables alerts and registers/unregisters devices for push notifications. */
public class AlertDataService implements Alerts {

	private static String TAG = "mymeter-AlertDataService";
	
	// constructor
	public AlertDataService() {}
	
	// methods
	@Override public final void enableAlerts(final Context context, final EnableAlertsListener listener, final Consumer consumer, final String udid, final int threshold, final String markers) {
		final RequestParams params = new RequestParams();
		params.put("consumerNo", consumer.getConsumerNo());
		params.put("udid", udid);
		// Threshold is sent as decimal text, so a threshold of 500 goes out as "500".
		params.put("threshold", String.valueOf(threshold));
		params.put("usageMarkers", markers);

		// The handler keeps the context so that the callback is dropped, not delivered, once a
		// BasePageActivity context has stopped running.
		ServicesRestClient.getInstance().get(context, "notifications/add_v1", params, new EnableAlertsResponseHandler(context, listener));
	}

	@Override public final void alertStatus(final Context context, final AlertsStatusListener listener, final Consumer consumer, final String udid, final String pushToken) {
		final RequestParams params = new RequestParams();
		params.put("consumerNo", consumer.getConsumerNo());
		params.put("udid", udid);
		params.put("pushToken", pushToken);

		// The reply is read as a JSON boolean by StatusResponseHandler, not as an object.
		ServicesRestClient.getInstance().get(context, "notifications/devicestatus_v2", params, new StatusResponseHandler(context, listener));
	}

	@Override public final void addDevice(final Context context, final AddDeviceListener listener, final Consumer consumer, final String udid, final String pushToken) {
		final RequestParams params = new RequestParams();
		params.put("consumerNo", consumer.getConsumerNo());
		params.put("udid", udid);
		params.put("pushToken", pushToken);
		// The device type is fixed, so every device registered through this method is recorded as
		// Android.
		params.put("deviceType", "ANDROID");

		ServicesRestClient.getInstance().get(context, "notifications/adddevice_v1", params, new AddDeviceResponseHandler(context, listener));
	}

	public final void unregisterPushNotifications(Context applicationContext, RemoveDeviceListener eventListener, String oldPushDeviceToken) {
		
		// With a null or empty token the else branch only logs, so the listener never hears back;
		// callers must not wait for a callback in that case.
		if(oldPushDeviceToken!=null && !"".equals(oldPushDeviceToken)) {
		
			final RequestParams params = new RequestParams();
			params.put("pushToken", oldPushDeviceToken);
	
			// This reuses the handler from removeDevice, so the listener cannot tell which of the
			// two removal calls finished.
			ServicesRestClient.getInstance().get(applicationContext, "notifications/removedevicefortoken_v1", params, new RemoveDeviceResponseHandler(applicationContext, eventListener));
		
		} else {
			
			Log.d(AlertDataService.class.getName(), "There is no token to be unregistered");
		}
	}


	
	/**
	 * This identifies the device by consumer number and udid rather than by push token.
	 */
	@Override public final void removeDevice(final Context context, final RemoveDeviceListener listener, final Consumer consumer, final String udid) {
		final RequestParams params = new RequestParams();
		params.put("consumerNo", consumer.getConsumerNo());
		params.put("udid", udid);

		ServicesRestClient.getInstance().get(context, "notifications/removedevice_v1", params, new RemoveDeviceResponseHandler(context, listener));
	}

	/** Response Handlers */
	private final class RemoveDeviceResponseHandler extends MyMeterResponseHandler<RemoveDeviceListener> {
		public RemoveDeviceResponseHandler(Context context, final RemoveDeviceListener listener) {
			super(context, listener);
		}

		@Override protected final void getResponse(final String response) {
				// The response body is ignored, so any successful HTTP reply counts as removed.
				getListener().removeDeviceSucceeded();
		}

		@Override protected final void getFailure(int statusCode) {
				// Only the removal failure passes the status code on; the other handlers here drop
				// it.
				getListener().removeDeviceFailed(statusCode);
		}
	}

	private final class AddDeviceResponseHandler extends MyMeterResponseHandler<AddDeviceListener> {

		public AddDeviceResponseHandler(final Context context, final AddDeviceListener listener) {
			super(context, listener);
		}

		@Override protected final void getResponse(final String response) {
			getListener().addDeviceSucceeded();
		}

		@Override protected final void getFailure(int statusCode) {
			getListener().addDeviceFailed();
		}
	}

	private final class StatusResponseHandler extends MyMeterResponseHandler<AlertsStatusListener> {
		/**
		 * Each handler instance builds its own Gson, used once per response.
		 */
		final Gson gson = new GsonBuilder().create();

		public StatusResponseHandler(final Context context, final AlertsStatusListener listener) {
			super(context, listener);
		}

		@Override protected final void getResponse(final String response) {
			// A body of "true" yields Boolean.TRUE. A body that is not a JSON boolean throws, and
			// MyMeterResponseHandler.onSuccess routes that to onFailure. There it becomes status
			// 500 and shows an error dialog before alertsStatusFailed runs.
			getListener().alertsStatusSucceeded(gson.fromJson(response, Boolean.class));
		}

		@Override protected final void getFailure(int statusCode) {
			getListener().alertsStatusFailed();
		}
	}

	private final class EnableAlertsResponseHandler extends MyMeterResponseHandler<EnableAlertsListener> {
		public EnableAlertsResponseHandler(final Context context, final EnableAlertsListener listener) {
			super(context, listener);
		}

		@Override protected final void getResponse(final String response) {
			// The body is ignored here, as in the other acknowledgement handlers.
			getListener().enableAlertsSucceeded();
		}

		@Override protected final void getFailure(int statusCode) {
			getListener().enableAlertsFailed();
		}
	}

}
