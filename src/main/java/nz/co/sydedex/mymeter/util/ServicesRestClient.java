package nz.co.sydedex.mymeter.util;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.auth.AuthenticationService;
import nz.co.sydedex.mymeter.service.impl.MyMeterResponseHandler;
import nz.co.sydedex.mymeter.ui.util.ErrorDialog;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Wrapper for the asynchronous REST client, because all our calls will be to
 * the same host we dont' need to work everything out each time, wrapping will
 * allow easier encapsulation
 */
public final class ServicesRestClient {

	private static final String LOG_TAG = "mymeter-ServicesRestClient";

	private static ServicesRestClient instance;

	private static LruCache<String, ExpiringResponse> cache = new LruCache<String, ExpiringResponse>(100);

	private AsyncHttpClient client;
	private MyMeter myMeter;

	private ServicesRestClient(MyMeter app) {
		this.myMeter = app;
		client = new AsyncHttpClient();
		client.setTimeout(15 * 1000);
		client.setUserAgent("MyMeter Android v" + app.getVersion());
	}

	public static void initialise(MyMeter app) {
		if (instance != null) {
			throw new RuntimeException(
					"ServicesRestClient has been initialised more than once. This is probably an error.");
		}
		instance = new ServicesRestClient(app);
	}

	public static ServicesRestClient getInstance() {
		if (instance == null) {
			throw new RuntimeException(
					"ServicesRestClient needs to be initialised on application startup before calling services");
		}
		return instance;
	}

	/**
	 * Do GET request, non-cacheable. Equivalent to get(context, url, params,
	 * responseHandler, false)
	 * 
	 * @see #get(Context context, String, RequestParams, MyMeterResponseHandler,
	 *      boolean)
	 */
	public final void get(Context context, String url, RequestParams params,
			MyMeterResponseHandler myMeterResponseHandler) {
		get(context, url, params, myMeterResponseHandler, false);
	}

	/**
	 * Do GET request, optionally with caching
	 * 
	 * @param context
	 *            the calling context
	 * @param url
	 *            the relative URL
	 * @param params
	 *            the request parameters
	 * @param myMeterResponseHandler
	 *            the response handler
	 * @param cacheResponse
	 *            whether to cache the response or not. The cache is just an LRU
	 *            cache so whilst callers should only add things they want
	 *            cached, data may be removed if there are too many entries
	 */
	public final void get(Context context, String url, RequestParams params,
			MyMeterResponseHandler myMeterResponseHandler, boolean cacheResponse) {

		try {

			String hashKey = getHashKey(url, params);

			if (cache.get(hashKey) != null && !cache.get(hashKey).isExpired()) {
				myMeterResponseHandler.onSuccess(cache.get(hashKey)
						.getResponse());
			} else if (!(context instanceof Activity)
					|| ((MyMeter) context.getApplicationContext())
							.isNetworkAvailable()) {
				AsyncHttpResponseHandler handler;

				Log.d(LOG_TAG, "Calling " + url + " with params "
						+ (params != null ? params.toString() : null)
						+ " with auth headers: " + true);

				if (cacheResponse) {
					handler = new CachingResponseHandler(hashKey,
							myMeterResponseHandler);
				} else {
					handler = myMeterResponseHandler;
				}

				client.get(context, getAbsoluteUrl(url), getAuthHeaders(),
						params, handler);
			} else {
				ErrorDialog.showNoConnectionDialog((Activity) context);
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to connect to service : " + e.getMessage(), e);
			myMeterResponseHandler.onFailure(e, e.getMessage());
		}
	}

	/**
	 * Get the set of headers to be provided to the service
	 * 
	 * @return The headers
	 * @throws AuthenticationService.AuthenticationException
	 */
	private Header[] getAuthHeaders()
			throws AuthenticationService.AuthenticationException {
		String token = myMeter.getToken();
		if ("".equals(token)) {
			throw new AuthenticationService.AuthenticationException(
					"Not logged in or token has expired.");
		}
		return new Header[] { new BasicHeader("X-Genesis-Token", token) };
	}

	/**
	 * Strategy method for generating the top level URL of our REST-like
	 * services
	 * 
	 * @param relativeUrl
	 *            the relative URL to prefix
	 * @return the full URL
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
		return MyMeter.getConfig().getServiceURLPrefix() + relativeUrl;
	}

	/**
	 * Get the hashkey for the REST call
	 * 
	 * @param url
	 *            the url
	 * @param params
	 *            the POST/GET params
	 * @return the hash key
	 */
	private String getHashKey(String url, RequestParams params) {
		StringBuilder key = new StringBuilder();
		key.append(getAbsoluteUrl(url));

		if (params != null) {
			key.append("|").append(params.toString());
		}

		// Add headers
		try {
			Header[] headers = getAuthHeaders();
			key.append("|");
			for (Header header : headers) {
				key.append(header).append(";");
			}
		} catch (AuthenticationService.AuthenticationException e) {
			// Do nothing, we will just not use the header data in that case
		}

		return key.toString();
	}

	/**
	 * An expiring response wrapper
	 */
	final static class ExpiringResponse {
		private final long expiry = System.currentTimeMillis()
				+ (15 * 60 * 1000);
		private final String response;

		public ExpiringResponse(String response) {
			this.response = response;
		}

		public final boolean isExpired() {
			return System.currentTimeMillis() > expiry;
		}

		public final String getResponse() {
			return response;
		}
	}

	/**
	 * An extension of the response handler that caches the data after a
	 * successful response
	 */
	final static class CachingResponseHandler extends
			AsyncHttpResponseHandler {

		final MyMeterResponseHandler responseHandler;
		final String hashKey;

		public CachingResponseHandler(String hashKey,
				MyMeterResponseHandler responseHandler) {
			super();
			this.responseHandler = responseHandler;
			this.hashKey = hashKey;
		}

		@Override
		public final void onSuccess(String response) {
			// Cache the response!
			cache.put(hashKey, new ExpiringResponse(response));
			responseHandler.onSuccess(response);
		}

		@Override
		public final void onFailure(Throwable e, String responseBody) {
			responseHandler.onFailure(e, responseBody);
		}
	}

}
