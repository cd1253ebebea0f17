/*
 * Names the weekday and weekend tariff bands and maps each one to a display colour given as a hex
 * string.
 */
package nz.co.sydedex.mymeter.beans;

/**
 * TimeBand.
 */
public enum TimeBand {

	/**
	 * weekday values.
	 */
	weekday_offpeak, weekday_shoulder, weekday_peak,
	/**
	 * weekend values.
	 */
	weekend_offpeak, weekend_shoulder, weekend_peak;

	/**
	 * getHexColour
	 * @return String
	 */
	public final String getHexColour() {
		final String hexColour;
		// The weekday and weekend versions of a band share one colour; the default branch, which
		// no current constant reaches, returns null.
		switch (this) {
			case weekday_offpeak:
			case weekend_offpeak:
				hexColour = "#99cc00";
				break;
			case weekday_shoulder:
			case weekend_shoulder:
				hexColour = "#f58025";
				break;
			case weekday_peak:
			case weekend_peak:
				hexColour = "#cc0000";
				break;
			default:
				hexColour = null;
		}
		return hexColour;
	}
}
