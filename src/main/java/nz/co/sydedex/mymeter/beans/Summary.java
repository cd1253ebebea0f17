/*
 * Holds a monthly usage and cost summary that fromJson builds from JSON with Gson. It covers last
 * month's totals, this month's totals so far and this month's estimated totals, in both usage and
 * dollars. Nothing is computed here: each getter returns the parsed value, and fields absent from
 * the JSON stay at 0.0, false or null.
 */
package nz.co.sydedex.mymeter.beans;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Summary.
 */
public class Summary {

	/**
	 * One shared Gson instance with default settings serves every fromJson call.
	 */
	private static final Gson gson = new GsonBuilder().create();
	/**
	 * Kept as raw text; no date parsing is applied.
	 */
	private String currentMonthsDate;
	private double lastMonthsTotalUsage;
	private double currentMonthsTotalUsage;
	private double currentMonthEstimatedUsageTotal;
	/**
	 * Taken from the JSON as given, not derived from the estimate and last month's usage fields.
	 */
	private boolean currentMonthEstimateLessThanLastMonth;
	private double lastMonthsTotalDollars;
	private double currentMonthsTotalDollars;
	private double currentMonthEstimatedDollarsTotal;

	/**
	 * getCurrentMonthsTotalUsage
	 * @return double
	 */
	public final double getCurrentMonthsTotalUsage() {
		return this.currentMonthsTotalUsage;
	}

	/**
	 * getLastMonthsTotalUsage
	 * @return double
	 */
	public final double getLastMonthsTotalUsage() {
		return this.lastMonthsTotalUsage;
	}

	/**
	 * getCurrentMonthEstimatedUsageTotal
	 * @return double
	 */
	public final double getCurrentMonthEstimatedUsageTotal() {
		return this.currentMonthEstimatedUsageTotal;
	}

	/**
	 * getCurrentMonthsDate
	 * @return String
	 */
	public final String getCurrentMonthsDate() {
		return this.currentMonthsDate;
	}

	/**
	 * isCurrentMonthEstimateLessThanLastMonth
	 * @return boolean
	 */
	public final boolean isCurrentMonthEstimateLessThanLastMonth() {
		return this.currentMonthEstimateLessThanLastMonth;
	}

	/**
	 * fromJson
	 * @param String
	 */
	public static Summary fromJson(final String json) {
		return gson.fromJson(json, Summary.class);
	}

	/**
	 * getCurrentMonthEstimatedDollarsTotal
	 * @return double
	 */
	public final double getCurrentMonthEstimatedDollarsTotal() {
		return this.currentMonthEstimatedDollarsTotal;
	}

	/**
	 * getCurrentMonthsTotalDollars
	 * @return double
	 */
	public final double getCurrentMonthsTotalDollars() {
		return this.currentMonthsTotalDollars;
	}

	/**
	 * getLastMonthsTotalDollars
	 * @return double
	 */
	public final double getLastMonthsTotalDollars() {
		return this.lastMonthsTotalDollars;
	}
}
