/*
 * Callback pair for fetching readings, plus an enum of three reading granularities: monthly, daily
 * and hourly.
 */
package nz.co.sydedex.mymeter.service;

import java.util.EventListener;

import nz.co.sydedex.mymeter.beans.Readings;

/**
 * GetReadings.
 */
public interface GetReadings {

	/**
	 * GetReadingsListener.
	 */
	interface GetReadingsListener extends EventListener {

		void getReadingsSucceeded(final Readings readings);

		void getReadingsFailed(final int errorCode);
	}

	/**
	 * Type.
	 */
	enum Type {
		MONTHLY, DAILY, HOURLY
	}
}
