/*
 * Fetches two per-consumer summary values: the account summary and an estimated usage threshold.
 * Each static method sends the consumer number in a GET through ServicesRestClient. A handler then
 * converts the reply, with Summary.fromJson or as a plain number, and calls the listener.
 */
package nz.co.sydedex.mymeter.service.impl;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import nz.co.sydedex.mymeter.beans.Consumer;
import nz.co.sydedex.mymeter.beans.Summary;
import nz.co.sydedex.mymeter.service.SummaryData;
import nz.co.sydedex.mymeter.util.ServicesRestClient;

import org.apache.http.HttpStatus;

/** Get summary data OSS service. Fetches the account summary and the estimated threshold of a consumer. */
public final class GetSummaryDataService implements SummaryData {

	private static String TAG = "mymeter-GetSummaryDataService";
	
	// constructor
	public GetSummaryDataService() {}
	
	// methods
	public static void getAccountSummary(final Context context, final GetAccountSummaryListener listener, final Consumer consumer) {
		final RequestParams params = new RequestParams();
		params.put("consumerNo", consumer.getConsumerNo());

		// The trailing true flag is passed through to ServicesRestClient as getReadings does.
		ServicesRestClient.getInstance().get(context, "summary/get_v2", params, new AccountSummaryResponseHandler(context, listener), true);
	}

	public static void getEstimatedThreshold(final Context context, final GetEstimatedThresholdListener listener, final Consumer consumer) {
		final RequestParams params = new RequestParams();
		params.put("consumerNo", consumer.getConsumerNo());

		// The reply is expected to be a bare number, not a JSON object.
		ServicesRestClient.getInstance().get(context, "summary/estimatedthreshold_v1", params, new EstimatedThresholdResponseHandler(context, listener), true);
	}

	/** Response Handlers */
	static final class AccountSummaryResponseHandler extends MyMeterResponseHandler<GetAccountSummaryListener> {
		public AccountSummaryResponseHandler(final Context context, final GetAccountSummaryListener listener) {
			super(context, listener);
		}
		
		@Override public final void getResponse(final String response) {
			// Parse errors fall to the base handler, which reports 500 and calls
			// getAccountSummaryFailed.
			getListener().getAccountSummarySucceeded(Summary.fromJson(response));
		}
		
		@Override public final void getFailure(int statusCode) {
			// The status code is dropped, so the listener cannot tell an HTTP error from a parse
			// error.
			getListener().getAccountSummaryFailed();
		}
	}

	static final class EstimatedThresholdResponseHandler extends MyMeterResponseHandler<GetEstimatedThresholdListener> {
		public EstimatedThresholdResponseHandler(final Context context, final GetEstimatedThresholdListener listener) {
			super(context, listener);
		}

		@Override protected final void getResponse(final String response) {
			try {
				// A body of "123.5" yields 123.5. A null or non-numeric body throws and is caught
				// below.
				getListener().getEstimatedThresholdSucceeded(Double.parseDouble(response));
			} catch (Exception e) {
				// Catching here calls getFailure directly, so the base handler's error dialog and
				// bug report are skipped for a bad number.
				getFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			}
		}

		@Override protected final void getFailure(int statusCode) {
			// Both HTTP failures and unparseable bodies end here without a status code.
			getListener().getEstimatedThresholdFailed();
		}
	}	
}
