/*
 * Callback pair for saving feedback; neither callback carries a value or an error code.
 */
package nz.co.sydedex.mymeter.service;

import java.util.EventListener;

/**
 * SaveFeedback.
 */
public interface SaveFeedback {

	/**
	 * SaveFeedbackListener.
	 */
	interface SaveFeedbackListener extends EventListener {

		void saveFeedbackSucceeded();

		void saveFeedbackFailed();
	}
}
