/*
 * Two callback pairs: one delivers a parsed Summary and the other a projected usage total as a
 * double. Neither failure callback carries an error code.
 */
package nz.co.sydedex.mymeter.service;

import java.util.EventListener;

import nz.co.sydedex.mymeter.beans.Summary;

/**
 * SummaryData.
 */
public interface SummaryData {

	/**
	 * GetAccountSummaryListener.
	 */
	interface GetAccountSummaryListener extends EventListener {

		void getAccountSummarySucceeded(final Summary summary);

		void getAccountSummaryFailed();
	}

	/**
	 * GetEstimatedThresholdListener.
	 */
	interface GetEstimatedThresholdListener extends EventListener {

		void getEstimatedThresholdSucceeded(final double projectedUsageTotal);

		void getEstimatedThresholdFailed();
	}
}
