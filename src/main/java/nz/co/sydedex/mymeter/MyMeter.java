/*
 * Application object that holds state for the whole process: a static Config chosen from the app's
 * signing certificate, the current Account, a device UUID, and a LocalSettingsService. The
 * settings service persists the auth token, the terms and feedback flags, the push registration id
 * and the last ratings. onCreate must run before anything else, because it creates config, which
 * getConfig, GCMIntentService and every analytics and crash-reporting helper read. It then sets up
 * the settings store, the UUID and the REST client. Token validity is decided on each read by
 * comparing the stored expiry with the clock. logout unregisters the push id, clears the session
 * entries and announces the logout with a system broadcast.
 */
package nz.co.sydedex.mymeter;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import nz.co.sydedex.mymeter.beans.Account;
import nz.co.sydedex.mymeter.beans.Consumer;
import nz.co.sydedex.mymeter.service.Alerts;
import nz.co.sydedex.mymeter.service.impl.AlertDataService;
import nz.co.sydedex.mymeter.service.impl.LocalSettingsService;
import nz.co.sydedex.mymeter.ui.fragments.BaseFragment;
import nz.co.sydedex.mymeter.ui.pages.BasePageActivity;
import nz.co.sydedex.mymeter.util.ServicesRestClient;

/**
 * Extend Application, and override various methods here, to put objects on the
 * app context, so they are accessible from everywhere.
 */
public class MyMeter extends Application implements Alerts.RemoveDeviceListener {

	/**
	 * Picks DEV or PRODUCTION once, at construction, and every getter switches on that mode.
	 * PRODUCTION is the fallback when the certificate cannot be read.
	 */
	public static class Config {
		private static final X500Principal DEBUG_DN = new X500Principal(
				"CN=Android Debug,O=Android,C=US");
		private static final X500Principal PROD_DN = new X500Principal(
				"CN=provider.example,C=NZ");

		private final MODE mode;

		private enum MODE {DEV, PRODUCTION};

		public Config(final Context appContext) {
			X509Certificate cert = null;
			// Reads the first signing certificate and parses it as X.509 so its subject can be
			// compared. Any exception leaves cert null.
			try {
				final Signature raw = appContext
						.getPackageManager()
						.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES)
						.signatures[0];
				final CertificateFactory cf = CertificateFactory.getInstance("X.509");
				cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(raw.toByteArray()));
			} catch (Exception e) {
				Log.e(Config.class.getName(), "Could not determine operating mode. Assuming PRODUCTION. " + e.getMessage());
			}

			// Only an exact match with the debug subject selects DEV. Any other signer, or no
			// readable certificate, gives PRODUCTION.
			if (cert != null && DEBUG_DN.equals(cert.getSubjectX500Principal())) {
				mode = MODE.DEV;
			} else {
				mode = MODE.PRODUCTION;
			}
		}

		public final String getServiceURLPrefix() {
			switch (mode) {
				case DEV:
					// A JVM system property of the same name overrides the mode's default prefix.
					return System.getProperty("mymeter.serviceURLPrefix", "http://test.services.example/MyMeterServices/");
				case PRODUCTION:
				default:
					return System.getProperty("mymeter.serviceURLPrefix", "https://services.example/MyMeterServices/");
			}
		}

		public final String getMyAccountServicePrefix() {
			switch (mode) {
				case DEV:
					return System.getProperty("mymeter.myAccountServicePrefix", "https://test-account.provider.example/");
				case PRODUCTION:
				default:
					return System.getProperty("mymeter.myAccountServicePrefix", "https://account.provider.example/");
			}
		}

		public final static boolean isLogoutAllowed() {
			return true;
		}

		/**
		 * The debugger check runs on every call, so the result changes as a debugger attaches or
		 * detaches.
		 */
		public final boolean isDefaultCredentials() {
			// We only use default credentials if in dev mode, and debugger
			// attached
			return mode == MODE.DEV && Debug.isDebuggerConnected();
		}

		public final int switchConsumersLimit() {
			// Dev mode with a debugger attached gets 0, otherwise 1
			return mode == MODE.DEV && Debug.isDebuggerConnected() ? 0 : 1;
		}

		/**
		 * GCMIntentService passes this value to its base class and to GCMRegistrar.register as the
		 * sender id.
		 */
		public final String getGcmApiKey() {
			switch (mode) {
				case DEV:
					return "YOUR_DEV_GCM_SENDER_ID";
				case PRODUCTION:
				default:
					return "YOUR_PROD_GCM_SENDER_ID";
			}
		}

		public final String getBugSenseApiKey() {
			switch (mode) {
				case DEV:
					return "YOUR_DEV_BUGSENSE_API_KEY";
				case PRODUCTION:
				default:
					return "YOUR_PROD_BUGSENSE_API_KEY";
			}
		}

		public final String getAnalyticsKey() {
			switch (mode) {
				case DEV:
					return "YOUR_DEV_ANALYTICS_ID";
				case PRODUCTION:
				default:
					return "YOUR_PROD_ANALYTICS_ID";
			}
		}
	}

	private Account account;
	/**
	 * Static so that the static helpers and GCMIntentService can reach it. It stays null until
	 * onCreate runs.
	 */
	private static Config config;
	private String uuid;
	private final String TAG = "mymeter-"
			+ MyMeter.class.getSimpleName();
	private LocalSettingsService settingsService;

	@Override
	public void onCreate() {

		// Config is created first because initBugSense and getConfig depend on it.
		config = new Config(getApplicationContext());

		this.settingsService = new LocalSettingsService(getApplicationContext());

		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		// The ANDROID_ID hash fills both halves, so the id is stable for as long as ANDROID_ID is.
		// For example, a hash of 1 yields 00000000-0000-0001-0000-000000000001.
		this.uuid = new UUID(androidId.hashCode(), androidId.hashCode()).toString();

		ServicesRestClient.initialise(this);

		initBugSense(this.getApplicationContext());
	}

	public final Account getAccount() {
		return this.account;
	}

	public final void setAccount(final Account account) {
		this.account = account;
	}

	public final void cacheAccountDetails(final Account _account) {

		// Any Throwable is logged and swallowed, so caching never fails the caller. The cache
		// entry is written only when the account carries non-empty JSON.
		try {
			LocalSettingsService settingsService;
			if (_account != null
					&& _account.getJson() != null
					&& _account.getJson().length() > 0) {
				settingsService = new LocalSettingsService(this);
				settingsService.put("accountCache", "");
			}
		} catch (Throwable t) {
			Log.e(TAG, "Failed to cache account details. Moved on.", t);
		}

	}

	public final String getUuid() {
		return this.uuid;
	}

	public final String getLoggedInUuid() {
		// Appends the account id to the device UUID. An account must be set first, or this throws
		// NullPointerException.
		return this.uuid + "-" + this.account.getAccountId();
	}

	/**
	 * Returns the manifest versionName, or an empty string if the package lookup fails.
	 */
	public final String getVersion() {
		String version = "";
		PackageInfo pInfo = null;
		try {
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, e.getMessage());
		}

		return version;
	}

	public final boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as available. No active network gives false.
		if (netInfo != null
				&& netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public final boolean isTermsAccepted() {
		// Only the exact stored string "true" counts as accepted. A missing entry gives false.
		return Boolean.TRUE.toString().equals(this.settingsService.get("termsAccepted"));
	}

	public final void setTermsAccepted() {
		this.settingsService.put("termsAccepted", Boolean.toString(true));
	}

	public final void setGoogleRegistrationId(final String id) {
		settingsService.put("googleid", id);
	}

	public final String getGoogleRegistrationId() {
		return this.settingsService.get("googleid");
	}

	public final String getToken() {
		String token = this.settingsService.get("authToken");
		String authExpiryString = this.settingsService.get("authExpiry");

		// A token is valid only if it and its expiry are non-empty and the expiry, in epoch
		// milliseconds, has not passed. For example, an expiry of 1000 with the clock at 2000
		// clears the stored token and returns an empty string, so callers never receive null.
		if (token == null
				|| authExpiryString == null
				|| "".equals(token)
				|| "".equals(authExpiryString)
				|| Long.valueOf(authExpiryString) < System.currentTimeMillis()) {
			this.settingsService.put("authToken", "");
			token = "";
		}

		return token;
	}

	public final void setToken(final String token, final Date expiry) {
		this.settingsService.put("authToken", token);
		// The expiry is stored as epoch-millisecond text, the format getToken parses.
		this.settingsService.put("authExpiry", Long.toString(expiry.getTime()));
	}

	public final void logout() {
		AlertDataService service = new AlertDataService();
		// Unregistering uses the id still held by GCMRegistrar, before cleanUserSessionDetails
		// clears the app's copy. This object learns the outcome through removeDeviceSucceeded or
		// removeDeviceFailed.
		service.unregisterPushNotifications(
				this.getBaseContext(),
				this,
				GCMRegistrar.getRegistrationId(this.getBaseContext()));

		cleanUserSessionDetails();
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.sydedex.mymeter.ACTION_LOGOUT");
		// This is a system-wide broadcast, not a local one, so any receiver registered for this
		// action can react to the logout.
		this.sendBroadcast(broadcastIntent);
	}

	public final void cleanUserSessionDetails() {
		this.settingsService.put("accountCache", "");
		this.settingsService.put("authToken", "");
		// An expiry of 0 makes getToken treat any later read as expired.
		this.settingsService.put("authExpiry", Long.toString(0));
		this.account = null;
		this.setGoogleRegistrationId(null);
	}

	public static Config getConfig() {
		// Fails with an exception instead of returning null when called before onCreate.
		if (config == null) {
			throw new RuntimeException(
					"Attempt to access configuration before application constructed. "
							+ "Calling getConfig() from static members?");
		}

		return config;
	}

	public final void feedbackSaved() {
		this.settingsService.put("feedbackSaved", Boolean.TRUE.toString());
	}

	public final boolean isFeedbackSaved() {
		final String feedbackSaved = this.settingsService.get("feedbackSaved");
		// Boolean.valueOf ignores case, so both "TRUE" and "true" count. A null entry gives false.
		return (feedbackSaved == null ? false : Boolean.valueOf(feedbackSaved)
				.booleanValue());
	}

	public static void initBugSense(FragmentActivity activity) {
		initBugSense(activity.getBaseContext());
	}

	private static void initBugSense(Context baseContext) {
		// Reads the static config, so onCreate must have set it first.
		BugSenseHandler.initAndStartSession(baseContext, config.getBugSenseApiKey());
	}

	public static final void track(final BasePageActivity activity) {
		if (activity.getName() != null) {
			final Tracker tracker = GoogleAnalytics.getInstance(activity).getTracker(config.getAnalyticsKey());
			// Page views start a new analytics session, while fragment views below reuse the
			// current one.
			tracker.setStartSession(true); // start a new session
			tracker.sendView(activity.getName());
		}
	}

	public static final void track(final BaseFragment fragment) {
		if (fragment.getName() != null) {
			final Tracker tracker = GoogleAnalytics.getInstance(fragment.getActivity()).getTracker(config.getAnalyticsKey());
			tracker.sendView(fragment.getName());
		}
	}

	public static final void trackEvent(final Context context, final String action, final String label) {
		final Tracker tracker = GoogleAnalytics.getInstance(context).getTracker(config.getAnalyticsKey());
		tracker.sendEvent(action, label);
	}

	public static final void trackTime(final Context context, final String serviceName, final long time) {
		final Tracker tracker = GoogleAnalytics.getInstance(context).getTracker(config.getAnalyticsKey());
		// Every timing is sent under the category "Service Call", with serviceName identifying the
		// call.
		tracker.sendTiming("Service Call", time, serviceName);
	}
	
	public final void updateAccount(final Account newAccount) {
		// Requires a current account that has a selected consumer. The selection carries over to
		// the consumer with the same number in newAccount. If none matches, newAccount keeps its
		// own selection.
		final Consumer originalConsumerBeforeUpdate = account.getSelectedConsumer();
		
		this.account = newAccount;
		
		for (Consumer c : this.account.getConsumers()) {
			if (c.getConsumerNo().equals(originalConsumerBeforeUpdate.getConsumerNo())) {
				this.account.setSelectedConsumer(c);
				break;
			}
		}
	}

	/**
	 * Both outcomes of removing the device at logout are only logged.
	 */
	@Override
	public final void removeDeviceSucceeded() {
		Log.d(MyMeter.class.getName(), "Device unregistered successfully.");
	}

	@Override
	public final void removeDeviceFailed(int reasonCode) {
		Log.e(MyMeter.class.getName(), "could not login");
	}

	public final void saveLastRatings(final String rating1, final String rating2,
			final String rating3) {
		settingsService.put("rating1", rating1);
		settingsService.put("rating2", rating2);
		settingsService.put("rating3", rating3);
	}

	public final String[] getLastRatings() {
		final String rating1 = this.settingsService.get("rating1");
		
		// A missing or empty first rating means nothing was saved, and the method returns null.
		// Otherwise the second and third entries can still be null.
		if (rating1 == null || "".equals(rating1)) {
			return null;
		}
		
		String[] lastRatings = new String[3];
		lastRatings[0] = rating1;
		lastRatings[1] = this.settingsService.get("rating2");
		lastRatings[2] = this.settingsService.get("rating3");
		
		return lastRatings;
	}
}
