/*
 * Sends a consumer's feedback text to the service with a GET. A MyMeterResponseHandler subclass
 * calls saveFeedbackSucceeded or saveFeedbackFailed, provided the calling context is still alive
 * when the reply arrives.
 */
package nz.co.sydedex.mymeter.service.impl;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import nz.co.sydedex.mymeter.beans.Consumer;
import nz.co.sydedex.mymeter.service.SaveFeedback;
import nz.co.sydedex.mymeter.util.ServicesRestClient;

/** Save feedback OSS service. Sends the user's feedback text for a consumer. */
public final class SaveFeedbackService implements SaveFeedback {
	private static String TAG = "mymeter-SaveFeedbackService";
	
	// constructor
	public SaveFeedbackService() {}
	
	// methods
	public static void saveFeedback(final Context context, final SaveFeedbackListener listener, final Consumer consumer, final String feedback) {
		final RequestParams params = new RequestParams();
		params.put("consumerNo", consumer.getConsumerNo());
		// The text goes as a request parameter, and RequestParams encodes it.
		params.put("feedbackTxt", feedback);

		// The handler takes the same context, so a finished BasePageActivity gets no callback.
		ServicesRestClient.getInstance().get(context, "/feedback/send_v1", params, new SaveFeedbackResponseHandler(context, listener));
	}
		
	/** Response Handlers */
	static final class SaveFeedbackResponseHandler extends MyMeterResponseHandler<SaveFeedbackListener> {
		public SaveFeedbackResponseHandler(final Context context, final SaveFeedbackListener listener) {
			super(context, listener);
		}
		
		@Override public final void getResponse(final String response) {
			// The body is ignored; any successful reply counts as saved.
			getListener().saveFeedbackSucceeded();
		}
		
		@Override protected final void getFailure(int statusCode) {
			// The status code is dropped. For non-HTTP errors the base handler has already shown
			// an error dialog by the time this runs.
			getListener().saveFeedbackFailed();
		}
	}
}
