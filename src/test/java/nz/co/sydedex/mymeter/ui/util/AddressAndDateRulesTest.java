/*
 * Checks the address text built from an account's consumer, word capitalisation, and date stepping
 * for the chart periods. Addresses are built from login-response JSON through
 * Account.fromLoginResponse. Dates are formatted in Pacific/Auckland, so the expected strings are
 * New Zealand wall-clock times.
 */
package nz.co.sydedex.mymeter.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import nz.co.sydedex.mymeter.beans.Account;
import nz.co.sydedex.mymeter.service.GetReadings;

import org.junit.Test;

/** The address forms and date steps the summary, the chart and the consumer list rest on. */
public class AddressAndDateRulesTest {

    /**
     * Wraps one consumer object in a login response with account id 1, so that consumer is the
     * selected one.
     */
    private static Account account(final String consumer) {
        return Account.fromLoginResponse("{'accountId': '1', 'consumers': [" + consumer + "]}");
    }

    @Test
    public void addressesNameUnitHouseOrBuildingThenStateOrTown() {
        // Unit and house are joined as "2/15", and street and suburb are capitalised. The state is
        // empty, so the town goes on the second line.
        assertEquals("2/15 Kauri Road, Mount Eden\nAuckland", AddressSupport.buildAddressText(account(
                "{'installAddressUnit': '2', 'installAddressHouse': '15', 'installAddressStreet': 'KAURI ROAD',"
                        + " 'installAddressSuburb': 'MOUNT EDEN', 'installAddressTownCity': 'AUCKLAND', 'installAddressState': ''}")));
        // A letter unit follows the house number in lower case ("13a"), and the doubled space in
        // the street collapses.
        assertEquals("13a Countdown Ave", AddressSupport.getFriendlyAddressForActionBar(account(
                "{'installAddressUnit': 'A', 'installAddressHouse': '13', 'installAddressStreet': 'countdown  AVE'}").getSelectedConsumer()));
        assertEquals("2B/15 Kauri Road", AddressSupport.getFriendlyAddressForActionBar(account(
                "{'installAddressUnit': '2B', 'installAddressHouse': '15', 'installAddressStreet': 'KAURI ROAD'}").getSelectedConsumer()));
        // With no house number the building name leads, and the non-empty state replaces the town
        // on the second line.
        assertEquals("Old Mill Main Highway, Greytown\nWairarapa", AddressSupport.buildAddressText(account(
                "{'installAddressHouse': '', 'installAddressBuilding': 'OLD MILL', 'installAddressStreet': 'MAIN HIGHWAY',"
                        + " 'installAddressSuburb': 'GREYTOWN', 'installAddressTownCity': 'GREYTOWN', 'installAddressState': 'WAIRARAPA'}")));
        assertEquals("", AddressSupport.buildAddressText(null));
    }

    @Test
    public void capitalisingLowersTheRestOfEachWord() {
        assertEquals("Main Road", GeneralUtil.getCapitalisedString("MAIN ROAD"));
        assertEquals("", GeneralUtil.getCapitalisedString(""));
        assertNull(GeneralUtil.getCapitalisedString(null));
    }

    @Test
    public void datesStepByTheChartsPeriodInNewZealandAndStopAtToday() throws Exception {
        final SimpleDateFormat nz = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        nz.setTimeZone(TimeZone.getTimeZone("Pacific/Auckland"));
        final Date date = nz.parse("2024-01-31 23:30");

        // HOURLY steps one day, from 31 Jan 23:30 to 1 Feb 23:30.
        assertEquals("2024-02-01 23:30", nz.format(GeneralUtil.nextDate(GetReadings.Type.HOURLY, date)));
        // DAILY steps one month; 31 January lands on 29 February, the last day of February in
        // 2024.
        assertEquals("2024-02-29 23:30", nz.format(GeneralUtil.nextDate(GetReadings.Type.DAILY, date)));
        // MONTHLY steps a year back.
        assertEquals("2023-01-31 23:30", nz.format(GeneralUtil.prevDate(GetReadings.Type.MONTHLY, date)));
        final Date today = new Date();
        // Stepping forward from now stops at today, so the result lies within 1000 ms of now.
        final long ahead = GeneralUtil.nextDate(GetReadings.Type.DAILY, today).getTime() - today.getTime();
        assertEquals(0, ahead, 1000);
    }
}
