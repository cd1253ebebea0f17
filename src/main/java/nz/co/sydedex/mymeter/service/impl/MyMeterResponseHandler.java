package nz.co.sydedex.mymeter.service.impl;

import android.content.Context;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.EventListener;

import nz.co.sydedex.mymeter.MyMeter;
import nz.co.sydedex.mymeter.auth.AuthenticationService;
import nz.co.sydedex.mymeter.ui.pages.BasePageActivity;
import nz.co.sydedex.mymeter.ui.util.ErrorDialog;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

/**
 * Response Handler that passes the JSON response to subclasses and triggers a callback for success/failure.
 * 
 * @param <T> listener type for handling the event of onSuccess/onFailure
 */
public abstract class MyMeterResponseHandler<T extends EventListener> extends AsyncHttpResponseHandler {
	
	// constants
	private final String TAG = "mymeter-MyMeterResponseHandler";

	// fields
	private final Context context;
	private T listener;
	/**
	 * Set at construction so that onFinish has a starting point even if onStart never runs.
	 * onStart resets it.
	 */
	private long startTime = System.currentTimeMillis();

	// methods
	/** Constructor for MyMeterResponseHandler */
	public MyMeterResponseHandler(final Context context, final T eventListener) {
		this.listener = eventListener;
		this.context = context;
	}
	
	/** Callback home for listener */
	protected abstract void getResponse(String jsonResponse);
	
	/** Callback home for listener */
	protected abstract void getFailure(int statusCode);

	/** started a service call. Keep track of time */
	@Override public final void onStart() {
		//record start time
		startTime = System.currentTimeMillis();
		super.onStart();
	}

	/** finished with a service call. Keep track of time and report it */
	@Override public final void onFinish() {
		// Elapsed time since onStart, reported under the listener's simple class name. Needs a
		// non-null listener, and nothing is reported without a context.
		final long requestTimeMs = System.currentTimeMillis() - startTime;	

		if ( context != null ) {
			MyMeter.trackTime(context, listener.getClass().getSimpleName(), requestTimeMs);
		}
	}
	
	/** Callback home for listener */
	@Override public final void onSuccess(final String response) {
		// Exceptions from getResponse go to onFailure. A parse error therefore reaches the
		// listener as getFailure(500), with a crash report and an error dialog.
		try {
			Log.v(TAG, "Response : " + response);
			// When the context is no longer alive, the response is dropped and the listener is
			// never called.
			if(isContextStillAlive()){
				getResponse(response);
			} else {
				Log.v(TAG, "Discarding response - Context is no longer alive/attached.");
			}
		} catch (Exception e) {
			onFailure(e, e.getMessage());
		}
	}

	/** Callback home for listener */
	@Override public final void onFailure(Throwable e, final String response) {
		
		Log.e(TAG, "Request failed. " + e.getMessage() + " - " + response, e);
		
		if(isContextStillAlive()){
			// An AuthenticationException maps to 403 and an HTTP error passes through its own
			// status. Anything else becomes 500, is reported and shows the error dialog.
			if(e instanceof AuthenticationService.AuthenticationException) {
				getFailure(HttpStatus.SC_FORBIDDEN);
			} else if(e instanceof HttpResponseException) {
				getFailure(((HttpResponseException) e).getStatusCode());
			} else {
				BugSenseHandler.sendException(new IllegalStateException(e));

				if( context != null )
					new ErrorDialog(context, ErrorDialog.Type.SERVICE_CALL);

				getFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			}
		}
		else {
			Log.v(TAG, "Discarding response - Context is no longer alive/attached.");
		}

	}
	
	/** Reviews the context of this handler to see if there are any conditions under which we shouldn't
	 *  return a callback. This catches the case where a service call is made with an activity context,
	 *  but by the time the response comes back the activity has expired/finished and can no longer be used
	 *  as a context.
	 */
	private boolean isContextStillAlive() {
		
		// don't return any callbacks if no valid context was ever set.
		if(context == null) {
			return false;
		}
		
		// don't return any callbacks if activity stack and contexts are no longer alive and tied together.
		if(context instanceof BasePageActivity) {
			// Only BasePageActivity contexts are checked for isRunning. Any other non-null context
			// counts as alive.
			if(!(((BasePageActivity) context).isRunning())) {
				return false;
			}
		}
		
		return true;
	}

	public final T getListener() {
		return listener;
	}
}
