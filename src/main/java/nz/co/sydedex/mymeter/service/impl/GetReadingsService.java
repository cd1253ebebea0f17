/*
 * Requests the meter readings of one consumer for a reading type and a calendar day. The result
 * arrives on the listener through a MyMeterResponseHandler subclass. The date is reduced to a day
 * string before sending, and the reply is parsed by Readings.fromJson.
 */
package nz.co.sydedex.mymeter.service.impl;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import nz.co.sydedex.mymeter.beans.Consumer;
import nz.co.sydedex.mymeter.beans.Readings;
import nz.co.sydedex.mymeter.service.GetReadings;
import nz.co.sydedex.mymeter.util.ServicesRestClient;

/** Get readings OSS service. Fetches meter readings of a consumer for a given type and date. */
public final class GetReadingsService implements GetReadings {
	private static String TAG = "mymeter-GetAccountService";  //NOPMD
	
	// constructor
	public GetReadingsService() {}
	
	// methods
	public static void getReadings(final Context context, final GetReadingsListener listener, final Consumer consumer, final Type type, final Date date) {
		final RequestParams params = new RequestParams();
		params.put("consumerNo", consumer.getConsumerNo());
		// The type's string form is what the server receives.
		params.put("type", type.toString());
		// Only the calendar day in the device's default time zone is sent; the time of day is
		// dropped.
		params.put("date", DATE_FORMAT.format(date));
		
		ServicesRestClient.getInstance().get(context, "readings/get_v3", params, new GetReadingsResponseHandler(context, listener), true);
	}
	
	// constants
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
		
	/** Response Handlers */
	static final class GetReadingsResponseHandler extends MyMeterResponseHandler<GetReadingsListener> {
		public GetReadingsResponseHandler(Context context, final GetReadingsListener listener) {
			super(context, listener);
		}
		
		@Override public final void getResponse(String response) {
			// A parse exception here reaches getReadingsFailed with status 500 through the base
			// handler's onSuccess catch.
			getListener().getReadingsSucceeded(Readings.fromJson(response));
		}
		
		@Override public final void getFailure(int statusCode) {
			// The status code is the HTTP code, 403 for authentication exceptions, or 500 for
			// other errors.
			getListener().getReadingsFailed(statusCode);
		}
	}
}
