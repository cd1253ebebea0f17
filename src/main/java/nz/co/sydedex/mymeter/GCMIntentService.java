/*
 * Registers the device for push messages, turns each incoming push into a status-bar notification,
 * and reports registration outcomes to an optional listener. register checks the device and
 * manifest, subscribes the Callback receiver to the local GCMRegister, GCMUnregister and GCMError
 * broadcasts, then either reuses a stored registration id or asks GCMRegistrar to register. The
 * onRegistered, onUnregistered and onError hooks store or clear the id on the application object
 * and send those local broadcasts. Callback turns each broadcast into a NotificationsListener
 * call, so the receiver must be subscribed before any hook fires.
 */
package nz.co.sydedex.mymeter;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.EventListener;

import nz.co.sydedex.mymeter.ui.pages.SplashPage;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Callback calls one of these methods for each local broadcast it receives, and only when a
	 * listener was given.
	 */
	public interface NotificationsListener extends EventListener {

		void deregisterForNotificationsSucceeded();

		void notificationsOperationFailed();

		/**
		 * The registration id of this device, for registering for GCM messages.
		 * 
		 * @param registrationId the GCM registration id
		 */
		void registerForNotificationsSucceeded(String registrationId);
	}

	/**
	 * This receiver is shared by register and the lifecycle hooks. With the no-argument
	 * constructor its listener is null, so broadcasts reach it but are ignored.
	 */
	private Callback callback;

	public GCMIntentService() {
		// Passes the sender id for the current mode to the base class. MyMeter.getConfig throws if
		// the application's onCreate has not yet run.
		super(MyMeter.getConfig().getGcmApiKey());
		this.callback = new Callback(null);
	}

	/**
	 * @param listener optional listener notified of registration outcomes
	 */
	public GCMIntentService(NotificationsListener listener) {
		super(MyMeter.getConfig().getGcmApiKey());
		this.callback = new Callback(listener);
	}

	/**
	 * Registers this android device with google to be able to receive GCM notifications.
	 * The optional listener is notified of the outcome.
	 * 
	 * @param context
	 */
	public final void register(Context context) {
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);

			// The receiver is subscribed before any registration step, so it is already listening
			// when onRegistered or onError broadcasts.
			final IntentFilter filter = new IntentFilter("GCMRegister");
			filter.addAction("GCMUnregister");
			filter.addAction("GCMError");
			LocalBroadcastManager.getInstance(context).registerReceiver(this.callback, filter);

			final String regId = GCMRegistrar.getRegistrationId(context);
			// A stored, non-empty id skips the round trip to the server. onRegistered is called
			// directly so that the listener still receives registerForNotificationsSucceeded.
			if (regId != null && !regId.equals("")) {
				Log.v(GCMBaseIntentService.class.getSimpleName(), "Already registered");
				onRegistered(context, regId);
			} else {
				GCMRegistrar.register(context, MyMeter.getConfig().getGcmApiKey());
			}
		} catch (Exception e) {
			// Any failure from the device or manifest checks, or from registering, is logged and
			// routed to onError instead of propagating.
			Log.e(GCMIntentService.class.getName(), "Register failed. " + e.getMessage());
			onError(context);
		}
	}

	@Override
	protected final void onMessage(final Context context, final Intent intent) {
		// Show notification on status bar

		final String message = intent.getStringExtra("message");
		final String title = intent.getStringExtra("title");
		final String consumerNo = intent.getStringExtra("consumerNo");

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true);

		// Tapping the notification opens SplashPage with the message and consumer number. With
		// request code 0 and FLAG_UPDATE_CURRENT, one pending intent is shared and its extras are
		// replaced by the latest message.
		Intent resultIntent = new Intent(this, SplashPage.class);

		resultIntent.putExtra("message", message);
		resultIntent.putExtra("consumerNo", consumerNo);

		TaskStackBuilder stackBuilder = TaskStackBuilder.from(this);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Keying the id on the consumer number makes a new alert for the same consumer replace the
		// earlier one.
		final int notificationId = getNotificationId(consumerNo);

		mNotificationManager.notify(notificationId, mBuilder.getNotification());

		MyMeter.trackEvent(context, "Notification", "Alert notification received");
	}

	private static int getNotificationId(final String consumerNo) {
		int notificationId;

		try {
			// Parses the consumer number as a long and keeps its low 32 bits, so "12345" gives
			// 12345. A null or non-numeric value throws and falls back to a random id from 0 to
			// 9999, which can repeat.
			notificationId = (int) Long.valueOf(consumerNo).longValue();
		} catch (Exception e) {
			notificationId = (int) (Math.random() * 10000.0);
		}

		return notificationId;
	}

	@Override
	protected final void onError(final Context context) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("GCMError"));
	}

	@Override
	protected final void onRegistered(final Context context, final String regId) {
		((MyMeter) context.getApplicationContext()).setGoogleRegistrationId(regId);
		// Marks the registration as known to the server and broadcasts the id under the extra
		// registrationId, which Callback reads.
		GCMRegistrar.setRegisteredOnServer(context, true);
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("GCMRegister").putExtra("registrationId", regId));
	}

	@Override
	protected final void onUnregistered(final Context context) {
		((MyMeter) context.getApplicationContext()).setGoogleRegistrationId(null);
		GCMRegistrar.setRegisteredOnServer(context, false);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("GCMUnregister"));
	}

	static final class Callback extends BroadcastReceiver {
		private final NotificationsListener notificationsListener;

		public Callback(final NotificationsListener notificationsListener) {
			this.notificationsListener = notificationsListener;
		}

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			// Actions are matched ignoring case. Only the error branch unregisters the receiver,
			// so after a success it stays subscribed.
			if (notificationsListener != null) {
				if ("GCMRegister".equalsIgnoreCase(intent.getAction())) {
					notificationsListener.registerForNotificationsSucceeded(intent.getStringExtra("registrationId"));
				} else if ("GCMUnregister".equalsIgnoreCase(intent.getAction())) {
					notificationsListener.deregisterForNotificationsSucceeded();
				} else if ("GCMError".equalsIgnoreCase(intent.getAction())) {
					// The failed attempt is over; a retry registers a receiver of its own.
					LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
					notificationsListener.notificationsOperationFailed();
				}
			}
		}
	}
}
