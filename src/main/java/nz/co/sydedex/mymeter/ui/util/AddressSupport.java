package nz.co.sydedex.mymeter.ui.util;

import nz.co.sydedex.mymeter.beans.Account;
import nz.co.sydedex.mymeter.beans.Consumer;

/**
 * Static utility class for constructing an address string from a select Consumer in an
 * Account.
 *
 * Cannot be instantiated by design.
 */
public final class AddressSupport {

    /**
     * The single shared instance. Every method is static, so it carries no state.
     */
    private static final AddressSupport THIS = new AddressSupport();

    private AddressSupport() {
    }


    public static AddressSupport getInstance() {
        return THIS;
    }


    /**
     * Returns "" when there is no account or no selected consumer. Otherwise it returns
     * "<unit/house> <street>, <suburb>" and then, on a new line, the state or the town/city.
     */
    public static String buildAddressText(Account account) {
        String addressText;

        if (account == null) {
            addressText = "";
        } else {
            Consumer c = account.getSelectedConsumer();
            if (c == null) {
                addressText = "";
            } else {
                String state = c.getInstallAddressState();
                String addressLineOne = getFriendlyUnitHouseAddressString(c.getInstallAddressUnit(),
                        c.getInstallAddressHouse(), c.getInstallAddressBuilding(), c.getInstallAddressStreet());
                String addressLineTwo = c.getInstallAddressSuburb();
                // The state is used when it is non-empty. The town/city is used only when the
                // state is null or empty.
                String addressLineThree = (state != null && state.length() > 0) ? state : c.getInstallAddressTownCity();


                addressLineOne = GeneralUtil.getCapitalisedString(addressLineOne);
                addressLineTwo = GeneralUtil.getCapitalisedString(addressLineTwo);
                addressLineThree = GeneralUtil.getCapitalisedString(addressLineThree);

                addressText = addressLineOne + ", " + addressLineTwo + "\n" + addressLineThree;
            }
        }

        return addressText;
    }


    /**
     * Constructs the string for the action bar e.g. "13A Countdown Ave".
     *
     * @param c Consumer whose install address is used.
     * @return Formatted address string.
     */
    public static String getFriendlyAddressForActionBar(Consumer c) {
        String unitHouseAddressString;

        if (c == null) {
            unitHouseAddressString = "";
        } else {
            unitHouseAddressString = getFriendlyUnitHouseAddressString(c.getInstallAddressUnit(),
                    c.getInstallAddressHouse(), c.getInstallAddressBuilding(), c.getInstallAddressStreet());

        }

        return unitHouseAddressString;
    }


    /**
     * A unit that GeneralUtil.isInteger accepts gives "2/15"; a single-letter unit gives "13" +
     * "a"; any other unit gives "2B/15". When the house is null or empty, the building is used in
     * its place.
     */
    private static String getFriendlyUnitHouseAddressString(String unit, String house, String building, String street) {
        // Uses Unit and then House/Building in that order.

        boolean isUnitEmpty = unit == null || unit.length() == 0;
        boolean isHouseEmpty = house == null || house.length() == 0;

        boolean isUnitASingleLetter = GeneralUtil.isASingleLetter(unit);
        boolean isUnitOnlyADigit = GeneralUtil.isInteger(unit);

        String houseEquated = !isHouseEmpty ? house : building;

        StringBuilder result = new StringBuilder();

        if (!isUnitEmpty) {
            if (isUnitOnlyADigit) {
                result.append(unit);
                result.append("/");
                result.append(houseEquated);
            } else if (isUnitASingleLetter) {
                result.append(houseEquated);
                // A letter unit follows the house number in lower case, so unit "A" on house "13"
                // gives "13a".
                result.append(unit.toLowerCase());
            } else {
                // Any other unit, e.g. "2B", goes before the house as a number would: "2B/15".
                result.append(unit);
                result.append("/");
                result.append(houseEquated);
            }
        } else {
            result.append(houseEquated);
        }

        result.append(" ");

        result.append(GeneralUtil.getCapitalisedString(street));

        return result.toString();
    }
}
