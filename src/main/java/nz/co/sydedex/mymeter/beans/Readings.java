package nz.co.sydedex.mymeter.beans;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Readings.
 */
public class Readings {

	private static final Gson gson = new GsonBuilder().setDateFormat("yyy-MM-dd").create();
	private List<Usage> usage;
	private double lastDailyUsageTotal;
	private Date readingDate;

	/**
	 * fromJson
	 * @param String
	 */
	public static Readings fromJson(final String json) {
		return gson.fromJson(json, Readings.class);
	}

	/**
	 * getLastDailyUsageTotal
	 * @return double
	 */
	public final double getLastDailyUsageTotal() {
		return this.lastDailyUsageTotal;
	}

	/**
	 * getReadingDate
	 * @return Date
	 */
	public final Date getReadingDate() {
		return this.readingDate;
	}

	/**
	 * getUsage
	 * @return List
	 */
	public final List<Usage> getUsage() {
		return this.usage;
	}

	/**
	 * Usage.
	 */
	public static final class Usage {

		private double usageValue;
		private int accuracy;
		private PlanType plantype = null;
		private String period;
		private TimeBand timeband = null;

		/**
		 * getUsageValue
		 * @return double
		 */
		public final double getUsageValue() {
			return this.usageValue;
		}

		/**
		 * getAccuracy
		 * @return int
		 */
		public final int getAccuracy() {
			return this.accuracy;
		}

		/**
		 * getPlantype
		 * @return PlanType
		 */
		public final PlanType getPlantype() {
			return this.plantype;
		}

		/**
		 * getTimeband
		 * @return TimeBand
		 */
		public final TimeBand getTimeband() {
			return this.timeband;
		}

		/**
		 * getPeriodAsDate
		 * @return Date
		 */
		public final Date getPeriodAsDate(Date readingDate) {
			Date periodDate;
			try {
				final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				periodDate = simpleDateFormat.parse(this.period);
			} catch (ParseException parseException) {
				// If the period isn't a date consider it to be an hour of the day
				periodDate = new Date();
				periodDate.setTime(readingDate.getTime()); // Copy date to get the year, month and day
				periodDate.setHours(Math.round(Float.parseFloat(this.period))); // This controls the hour of the day to display the reading
			}
			return periodDate;
		}
	}
}
