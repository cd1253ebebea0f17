package nz.co.sydedex.mymeter.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A client specifically used for interacting with NZ Postal Locator
 */
public final class NZPostHttpClient {

	// API Constants
	private static String BASE_URL = System.getProperty("mymeter.nzpostURL", "http://api.nzpost.co.nz/locator/api/locations");
	private static String API_KEY = "YOUR_NZPOST_API_KEY";

	private static AsyncHttpClient client = new AsyncHttpClient();
	// A decimal point whatever the device locale, as the locator reads it.
	private static DecimalFormat decimalFormatter = new DecimalFormat(
			"#.000000", DecimalFormatSymbols.getInstance(Locale.US));

	/**
	 * Get nearby locations
	 * 
	 * @param latitude
	 * @param longitude
	 * @param responseHandler
	 */
	public static void get(double latitude, double longitude,
			AsyncHttpResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put("api_key", API_KEY);
		params.put("type", "PostShop");
		params.put("service", "pay_a_bill");
		params.put("format", "json");
		params.put("nearby_latitude", decimalFormatter.format(latitude));
		params.put("nearby_longitude", decimalFormatter.format(longitude));

		client.get(BASE_URL, params, responseHandler);
	}

}
