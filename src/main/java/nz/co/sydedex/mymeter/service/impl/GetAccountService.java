/*
 * Fetches the logged-in user's account with a parameterless GET and hands the parsed result to a
 * listener. The nested handler relies on MyMeterResponseHandler for context checks and error
 * mapping.
 */
package nz.co.sydedex.mymeter.service.impl;

import android.content.Context;

import nz.co.sydedex.mymeter.beans.Account;
import nz.co.sydedex.mymeter.service.GetAccount;
import nz.co.sydedex.mymeter.util.ServicesRestClient;

/** Get account OSS service. Fetches the account of the logged in user. */
public final class GetAccountService implements GetAccount {
	private static String TAG = "mymeter-GetAccountService";  //NOPMD
	
	// constructor
	public GetAccountService() {}
	
	// methods
	public static void getAccount(final Context context, final GetAccountListener listener) {
		// Null params means no query parameters are sent; the call names no consumer.
		ServicesRestClient.getInstance().get(context, "account/get_v1", null, new GetAccountResponseHandler(context, listener));
	}
		
	/** Response Handlers */
	static final class GetAccountResponseHandler extends MyMeterResponseHandler<GetAccountListener> {
		public GetAccountResponseHandler(Context context, final GetAccountListener listener) {
			super(context, listener);
		}
		
		@Override public final void getResponse(String response) {
			// If Account.fromLoginResponse throws, the base handler turns it into getAccountFailed
			// with status 500.
			getListener().getAccountSucceeded(Account.fromLoginResponse(response));
		}
		
		@Override public final void getFailure(int statusCode) {
			// The status code is the HTTP code, 403 for an authentication exception, or 500 for
			// other errors.
			getListener().getAccountFailed(statusCode);
		}
	}
}
