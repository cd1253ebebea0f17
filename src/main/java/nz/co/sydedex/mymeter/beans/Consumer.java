/*
 * Holds one consumer's data as Gson fills it from the account JSON by field name: a number,
 * install address parts and alert settings, plus a selected flag that Account uses to mark the
 * active consumer. Only the selected flag can change after parsing.
 */
package nz.co.sydedex.mymeter.beans;

import java.util.ArrayList;

/**
 * Consumer.
 */
public final class Consumer {

	private String consumerNo;
	private String installAddressUnit;
	private String installAddressHouse;
	private String installAddressStreet;
	private String installAddressSuburb;
	private String installAddressTownCity;
	private String installAddressBuilding;
	private String installAddressState;
	/**
	 * False unless it is set through setSelected or is present in the JSON;
	 * Account.fromLoginResponse sets it for the first consumer.
	 */
	private boolean isSelected;
	/**
	 * Boxed, so a missing value stays null rather than becoming zero.
	 */
	private Integer alertsThreshold;
	/**
	 * Null when the JSON omits the list; the getter returns this same list, not a copy.
	 */
	private ArrayList<Integer> alertsUsageMarkers;

	/**
	 * getConsumerNo
	 * @return String
	 */
	public final String getConsumerNo() {
		return this.consumerNo;
	}

	/**
	 * getInstallAddressUnit
	 * @return String
	 */
	public final String getInstallAddressUnit() {
		return this.installAddressUnit;
	}

	/**
	 * getInstallAddressHouse
	 * @return String
	 */
	public final String getInstallAddressHouse() {
		return this.installAddressHouse;
	}

	/**
	 * getInstallAddressStreet
	 * @return String
	 */
	public final String getInstallAddressStreet() {
		return this.installAddressStreet;
	}

	/**
	 * getInstallAddressSuburb
	 * @return String
	 */
	public final String getInstallAddressSuburb() {
		return this.installAddressSuburb;
	}

	/**
	 * getInstallAddressTownCity
	 * @return String
	 */
	public final String getInstallAddressTownCity() {
		return this.installAddressTownCity;
	}

	/**
	 * getInstallAddressBuilding
	 * @return String
	 */
	public final String getInstallAddressBuilding() {
		return this.installAddressBuilding;
	}

	/**
	 * getInstallAddressState
	 * @return String
	 */
	public final String getInstallAddressState() {
		return this.installAddressState;
	}

	/**
	 * getAlertsThreshold
	 * @return Integer
	 */
	public final Integer getAlertsThreshold() {
		return this.alertsThreshold;
	}

	/**
	 * getAlertsUsageMarkers
	 * @return List
	 */
	public final ArrayList<Integer> getAlertsUsageMarkers() {
		return this.alertsUsageMarkers;
	}

	/**
	 * isSelected
	 * @return boolean
	 */
	public final boolean isSelected() {
		return this.isSelected;
	}

	/**
	 * setSelected
	 * @param boolean
	 */
	public final void setSelected(final boolean selected) {
		this.isSelected = selected;
	}
}
