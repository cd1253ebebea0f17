/*
 * Static helpers for the app's screens: parsing and formatting dates, title-casing text, checking
 * whether input is an integer or a single letter, and stepping a date forward or back by the span
 * that one step of a reading type covers. nextDate and prevDate both go through adjustDate, which
 * does its calendar arithmetic in the Pacific/Auckland time zone and never returns a time later
 * than now.
 */
package nz.co.sydedex.mymeter.ui.util;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import nz.co.sydedex.mymeter.service.GetReadings;

public final class GeneralUtil {

  /**
   * Formats as day/month/year, e.g. 14/08/2013, and is shared by every caller.
   */
  public static DateFormat NZDateFormatBasic = new SimpleDateFormat("dd/MM/yyyy");

  /**
   * Parses a date given in the form yyyy-MM-dd, e.g. "2013-08-14".
   * Returns null if the string cannot be parsed.
   */
  public static Date getDateFromUSDateString(String dateAsString) {
    Date date = null;
    try {
      date = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH).parse(dateAsString);
    } catch (ParseException e) {
      Log.e("MyMeter-getDateFromUSDateString", "Invalid date : "+e.getMessage(), e);
    }
    return date;
  }

  public static String getCapitalisedString(String beCapitalized) {
    String captionFirstLetter = "";
    if(beCapitalized != null && beCapitalized.length() > 0) {
      // Lowercases first, then splits on each single whitespace character, so a run of spaces
      // gives empty pieces that the length check skips; e.g. "new  ZEALAND" becomes "New Zealand".
      final String[] split = beCapitalized.toLowerCase().split("\\s");
      for (int i = 0; i < split.length; i++) {
        if (split[i].length() > 0) {
          final char firstLetter = Character.toUpperCase(split[i].charAt(0));
          final String remainder = split[i].substring(1, split[i].length());
          captionFirstLetter += (i == 0 ? "" : " ") + firstLetter + remainder;
        }
      }
    }
    else {
      captionFirstLetter = beCapitalized;
    }

    return captionFirstLetter;
  }

  /**
   * Integer.parseInt rejects null, blanks, decimals and values outside the int range, e.g.
   * "2147483648", so each of these gives false.
   */
  public static boolean isInteger(String str) {
    try {
      Integer.parseInt(str);
    } catch (NumberFormatException nfe) {
      return false;
    }
    return true;
  }

  public static boolean isASingleLetter(String data) {
    if(data == null) return false;
    return Pattern.matches("[A-Za-z]", data);
  }

  /**
   * Add one day/month/year to the given date depending on the type
   */
  public static Date nextDate(GetReadings.Type type, Date date) {
    return adjustDate(type, date, 1);
  }

  /**
   * Subtract one day/month/year to the given date depending on the type
   */
  public static Date prevDate(GetReadings.Type type, Date date) {
    return adjustDate(type, date, -1);
  }

  private static Date adjustDate(GetReadings.Type type, Date date, int amount) {
    // Auckland time is used so day, month and year steps follow the New Zealand calendar;
    // Calendar.add clamps the day, so a DAILY step back from 31 March gives the last day of
    // February.
    Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("Pacific/Auckland"));
    currentDate.setTime(date);

    // Stays the current time for a type the switch does not handle.
    Date toReturn = new Date();
    switch (type) {
      case HOURLY:
        currentDate.add(Calendar.DATE, amount);
        toReturn = currentDate.getTime();
        break;
      case DAILY:
        currentDate.add(Calendar.MONTH, amount);
        toReturn = currentDate.getTime();
        break;
      case MONTHLY:
        currentDate.add(Calendar.YEAR, amount);
        toReturn = currentDate.getTime();
    }

    // if toReturn goes beyond today's date then return today's date
    if (toReturn.after(new Date())) {
      toReturn = new Date();
    }

    return toReturn;
  }

}
