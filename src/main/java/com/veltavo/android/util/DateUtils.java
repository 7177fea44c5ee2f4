package com.veltavo.android.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility functions for date manipulation and formatting.
 *
 */
public class DateUtils {

  /**
   * Parses and formats "yyyy-MM-dd HH:mm:ss" in the America/Montreal zone, not the device zone, so
   * a formatted value reads the same on every device.
   */
  private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  static {
    dateTimeFormat.setTimeZone(TimeZone.getTimeZone("America/Montreal"));
  }

  private static final SimpleDateFormat fullDateFormat;
  private static final SimpleDateFormat timeFormat;
  private static final SimpleDateFormat time12Format;
  private static final SimpleDateFormat shortDateFormat;
  private static final SimpleDateFormat dateTimeZoneFormat;
  private static final SimpleDateFormat dateHourZoneFormat;
  private static final SimpleDateFormat zoneTimeFormat;
  private static final SimpleDateFormat isoDateFormat;
  private static final SimpleDateFormat monthDayFormat;
  private static final SimpleDateFormat monthDayYearFormat;

  static
  {
    fullDateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
    timeFormat = new SimpleDateFormat("HH:mm");
    time12Format = new SimpleDateFormat("h:mmaa");
    shortDateFormat = new SimpleDateFormat("EEE. MMM. d, yyyy");
    isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    dateTimeZoneFormat = new SimpleDateFormat("EEE MMM. d, yyyy - h:mmaa z");
    dateHourZoneFormat = new SimpleDateFormat("EEE MMM. d, yyyy - haa z");

    zoneTimeFormat = new SimpleDateFormat("EEE MMM. d, yyyy - HH:mm z");

    monthDayFormat = new SimpleDateFormat("MMM d");
    monthDayYearFormat = new SimpleDateFormat("MMM d ''yy");

    // Sets these formats to the zone that is the default when the class loads; a later change of
    // device zone is not picked up. dateHourZoneFormat and isoDateFormat are not set here.
    TimeZone defaultZone = TimeZone.getDefault();
    fullDateFormat.setTimeZone(defaultZone);
    timeFormat.setTimeZone(defaultZone);
    time12Format.setTimeZone(defaultZone);
    shortDateFormat.setTimeZone(defaultZone);
    monthDayFormat.setTimeZone(defaultZone);
    monthDayYearFormat.setTimeZone(defaultZone);
    dateTimeZoneFormat.setTimeZone(defaultZone);
    zoneTimeFormat.setTimeZone(defaultZone);
  }

  /**
   * Finds the beginning of the next day from the specified date.
   *
   * @param date The specified date.
   * @return The beginning of the following day from the specified date,
   * expressed in milliseconds since January 1st, 1970.
   */
  public static long nextDayStart(final Date date) {
    // Keeps year, month and day in the default zone and drops the time, then adds one day. Adding
    // a calendar day rather than 24 hours keeps the result at midnight across a DST change.
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH);
    int day = cal.get(Calendar.DATE);

    cal.clear();
    cal.set(year, month, day);
    cal.add(Calendar.DATE, 1);
    return cal.getTimeInMillis();
  }

  private static SimpleDateFormat utcDateTimeFormat() {
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    return fmt;
  }

  private static SimpleDateFormat utcDateFormat() {
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    return fmt;
  }

  /**
   * Formats a countdown to the given date, ignoring days if necessary.
   * @param until Date to count down to
   * @return Counts down, i.e. 1d 5h or 3m 30s
   */
  public static String formatCountdown(Date until) {
    // Get delta in seconds between now and until
    Date now = new Date();
    // Whole seconds; any remainder under a second is dropped, so a target 0.5s away counts as
    // ended.
    long delta = (until.getTime() - now.getTime()) / 1000;

    if (delta <= 0) {
      return "ENDED";
    }

    // Set up data to display and template
    int days = (int) Math.floor((double) delta / 60 / 60 / 24);
    // The int casts assume the delta fits in an int, which holds for about 68 years. Example:
    // 93784s gives 1d 2h (the 3m 4s are not shown).
    int hours = (int) Math.floor(((int)delta % 86400) / 60d / 60);
    // Example: 3725s gives 1h 2m; below one hour, 125s gives 2m 5s.
    int minutes = (int)Math.floor((int)delta % 3600) / 60;
    int seconds = (int)delta % 60;

    // String formatting
    if (days == 0 && hours == 0) {
      return String.format(Locale.CANADA, "%dm %ds", minutes, seconds);
    } else if (days == 0) {
      return String.format(Locale.CANADA, "%dh %dm", hours, minutes);
    } else {
      return String.format(Locale.CANADA, "%dd %dh", days, hours);
    }
  }

  /**
   * Gets the age of the user in years.
   * @param birthDate The user's birth date.
   * @return The age of the user in years.
   */
  public static int yearsSince(Date birthDate) {
    Date now = new Date();
    // Compares fields of the default zone. A birthday later in this year, by month or by day,
    // takes one year off. A same-year date gives 0 without the month check.
    int diff = now.getYear() - birthDate.getYear();
    if (diff == 0) return diff;
    if (now.getMonth() > birthDate.getMonth()) return diff;
    if (now.getMonth() < birthDate.getMonth()) return diff - 1;
    if (now.getDate() >= birthDate.getDate()) return diff;
    return diff - 1;
  }

  /**
   * Gets the age of the user in years, from a parsable data string.
   * @param birthDateStr The user's birth date string to get years since
   * @return The number of years since that date, or -1 if it cannot be parsed.
   */
  public static int yearsSinceParsed(String birthDateStr) {
    // Stays -1 when the string does not parse.
    int age = -1;
    try {
      age = yearsSince(parseDate(birthDateStr));
    } catch (ParseException e) {
      // unparsable date: keep -1
    }
    return age;
  }

  /**
   * Finds the number of years, weeks, days, hours or minutes elapsed between the given date and now.
   *
   * @param date The target date.
   * @return A string describing the time interval between now and the target date.
   */
  public static String timeAgo(final Date date) {
    Date now = new Date();
    long diff = (now.getTime() - date.getTime()) / 1000;

    StringBuilder message = new StringBuilder();
    // Takes the first unit the seconds strictly exceed: 365 days, 7 days, 1 day, 1 hour, 1 minute.
    // Division truncates, so 2 days 23 hours gives "2 days ago". Exactly 3600s falls through to
    // "60 minutes ago". A future date gives a negative diff and "Just now".
    if (diff > 31536000) {
      diff /= 31536000;
      message.append(diff);
      if (diff < 2) {
        message.append(" year ago");
      } else {
        message.append(" years ago");
      }
    } else if (diff > 604800) {
      diff /= 604800;
      message.append(diff);
      if (diff < 2) {
        message.append(" week ago");
      } else {
        message.append(" weeks ago");
      }
    } else if (diff > 86400) {
      diff /=  86400;
      message.append(diff);
      if (diff < 2) {
        message.append(" day ago");
      } else {
        message.append(" days ago");
      }
    } else if (diff > 3600) {
      diff /= 3600;
      message.append(diff);
      if (diff < 2) {
        message.append(" hour ago");
      } else {
        message.append(" hours ago");
      }
    } else if (diff > 60) {
      diff /= 60;
      message.append(diff);
      if (diff < 2) {
        message.append(" minute ago");
      } else {
        message.append(" minutes ago");
      }
    } else {
      message.append("Just now");
    }

    return message.toString();
  }

  /**
   * Finds the number of years, weeks, days, hours or minutes elapsed between the given date and now.
   *
   * @param date The target date.
   * @return A short string describing the time interval between now and the target date.
   */
  public static String shortTimeAgo(Date date) {
    Date now = new Date();
    long diff = (now.getTime() - date.getTime()) / 1000;

    if (diff > 31536000) {
      diff /= 31536000;
      return String.format(Locale.CANADA, "%dy", diff);
    } else if (diff > 604800) {
      diff /= 604800;
      return String.format(Locale.CANADA, "%dw", diff);
    } else if (diff > 86400) {
      diff /=  86400;
      return String.format(Locale.CANADA, "%dd", diff);
    } else if (diff > 3600) {
      diff /= 3600;
      return String.format(Locale.CANADA, "%dh", diff);
    } else if (diff > 120) {
      diff /= 60;
      return String.format(Locale.CANADA, "%dm", diff);
    } else {
      return "now";
    }
  }

  /**
   * Computes whether two dates occur on the same calendar day.
   *
   * @param date1 The first date.
   * @param date2 The second date.
   * @return true if and only if the specified dates correspond to the same calendar day (eg. they
   * are both 1992-02-10).
   */
  public static boolean isSameDay(final Date date1, final Date date2) {
    // Both calendars use the default zone, so two instants can be the same day on one device and
    // different days on another.
    Calendar c1 = Calendar.getInstance();
    c1.setTime(date1);
    Calendar c2 = Calendar.getInstance();
    c2.setTime(date2);
    return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
        && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
        && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
  }

  /**
   * Computes if two dates are in the same month.
   * @param date1 The first date.
   * @param date2 The second date.
   * @return True if and only if the specified dates correspond to the same calendar month.
   */
  public static boolean isSameMonth(final Date date1, final Date date2) {
    Calendar c1 = Calendar.getInstance();
    c1.setTime(date1);
    Calendar c2 = Calendar.getInstance();
    c2.setTime(date2);

    return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
      && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
  }

  /**
   * Computes whether two dates occur within the same calendar year.
   *
   * @param date1 The first date.
   * @param date2 The second date.
   * @return true if they both occur in the same calendar year.
   */
  public static boolean isSameYear(final Date date1, final Date date2) {
    Calendar c1 = Calendar.getInstance();
    c1.setTime(date1);
    Calendar c2 = Calendar.getInstance();
    c2.setTime(date2);

    return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
  }

  /**
   * Parses the specified yyyy-MM-dd date string.
   * @param dateStr A date string in yyyy-MM-dd format.
   * @return A Date object representing the date.
   */
  public static Date parseDate(String dateStr) throws ParseException {
    // These shared SimpleDateFormat instances are not thread-safe. By contrast, the UTC helpers
    // create a new instance on each call.
    return isoDateFormat.parse(dateStr);
  }

  public static Date parseDateTime(String dateTimeStr) throws ParseException {
    return dateTimeFormat.parse(dateTimeStr);
  }

  /**
   * Identical to parseDateTime; both use the Montreal-zone format.
   */
  public static Date parseTimestamp(String dateTimeStr) throws ParseException {
    return dateTimeFormat.parse(dateTimeStr);
  }

  public static Date parseUtcDateTime(String utcDateTimeStr) throws ParseException {
    return utcDateTimeFormat().parse(utcDateTimeStr);
  }

  public static Date parseUtcDate(String utcDateStr) throws ParseException {
    return utcDateFormat().parse(utcDateStr);
  }

  public static String formatIsoDate(Date date) {
    return isoDateFormat.format(date);
  }

  public static String formatDateTime(Date date) {
    return dateTimeFormat.format(date);
  }

  public static String formatTimestamp(Date date) {
    return dateTimeFormat.format(date);
  }

  public static String formatShortDate(Date date) {
    return shortDateFormat.format(date);
  }
  public static String formatTimeOfDay(final Date date, boolean is24hr) {
    return is24hr ? formatTime24(date) : formatTime12(date);
  }

  public static String formatUpperDateTimeZone(Date date) {
    String hours;
    // When minutes are 00 it drops them, as "3PM" instead of "3:00PM". That check uses the default
    // zone, and dateHourZoneFormat uses the zone in effect when it was created.
    if (new SimpleDateFormat("mm", Locale.CANADA)
        .format(date).equals("00"))
    {
      hours = dateHourZoneFormat.format(date).toUpperCase(Locale.CANADA);
    } else {
      hours = dateTimeZoneFormat.format(date).toUpperCase(Locale.CANADA);
    }
    return hours;
  }

  public static String formatUpperZoneTime(Date date) {
    return zoneTimeFormat.format(date).toUpperCase(Locale.CANADA);
  }
  public static String formatTime12(Date date) {
    return time12Format.format(date);
  }

  public static String formatTime24(Date date) {
    return timeFormat.format(date);
  }

  public static String formatUtcDateTime(Date date) {
    if (date != null) {
      return utcDateTimeFormat().format(date);
    }
    // A null date formats the current time.
    return utcDateTimeFormat().format(new Date());
  }

  public static long endOfDayMillis(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);

    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);
    int second = cal.get(Calendar.SECOND);

    // a time of exactly midnight is pushed to the following midnight
    int incrementHours =
        (hour == 0 && minute == 0 && second == 0) ? 24 : 0;

    cal.add(Calendar.HOUR_OF_DAY, incrementHours);
    return cal.getTimeInMillis();
  }

  public static String formatHourRange(Date startDate, Date endDate) {
    SimpleDateFormat titleFormat = new SimpleDateFormat("MMM. d ha", Locale.US);

    String title = titleFormat.format(startDate);
    String detailed = "";

    // The end shows only the fields that differ from the start: "ha" for the same day, "MMM. d ha"
    // for the same month or year. For different years the end part is empty, which gives "title-".
    if (isSameDay(startDate, endDate)) {
      detailed = new SimpleDateFormat("ha", Locale.US).format(endDate);
    } else if (isSameMonth(startDate, endDate)) {
      detailed = new SimpleDateFormat("MMM. d ha", Locale.US).format(endDate);
    } else if (isSameYear(startDate, endDate)) {
      detailed = titleFormat.format(endDate);
    }

    return String.format(Locale.CANADA, "%s-%s", title, detailed);
  }

  /**
   * Describes how long ago the given date was, or its date and time when it is more than a day old.
   * @param date The date to describe.
   * @return The relative or absolute time of the date.
   */
  public static String formatRelativeTime(Date date, Context context) {
    StringBuilder message = new StringBuilder();
    Date now = new Date();
    long diff = (now.getTime() - date.getTime()) / 1000;
    // More than 24h old, or a year or more by yearsSince, shows the date and time instead of a
    // relative text. Within the last day, exactly 3600s already counts as "1 HOUR AGO".
    boolean fullDate = diff > 24 * 60 * 60;
    int yearsAgo = yearsSince(date);
    String time = formatTimeOfDay(date, android.text.format.DateFormat.is24HourFormat(context));
    if (yearsAgo < 1 && fullDate) {
      return monthDayFormat.format(date) + " " + time;
    } else if (yearsAgo >= 1) {
      return monthDayYearFormat.format(date) + " " + time;
    }
    if (diff >= 3600) {
      diff /= 3600;
      message.append(diff);
      if (diff == 1) {
        message.append(" HOUR AGO");
      } else {
        message.append(" HOURS AGO");
      }
    } else if (diff > 120) {
      diff /= 60;
      message.append(diff);
      if (diff == 1) {
        message.append(" MINUTE AGO");
      } else {
        message.append(" MINUTES AGO");
      }
    } else {
      message.append("JUST NOW");
    }

    return message.toString();
  }

  public static String formatDateRange(Date date1, Date date2) {
    String dateStr;

    // Uses deprecated Date fields in the default zone. Example: Mar 3 and Mar 5 of the same year
    // give "Mar 3-5, yyyy".
    if (date1.getYear() == date2.getYear()) {
      if (date1.getMonth() == date2.getMonth()) {
        if (date1.getDate() == date2.getDate()) {
          dateStr = new SimpleDateFormat("MMM d, yyyy", Locale.US).format(date1);
        } else {
          dateStr = new SimpleDateFormat("MMM d", Locale.US).format(date1)
              + new SimpleDateFormat("-d, yyyy", Locale.US).format(date2);
        }
      } else {
        dateStr = new SimpleDateFormat("MMM d", Locale.US).format(date1)
            + new SimpleDateFormat("-MMM d, yyyy", Locale.US).format(date2);
      }
    } else {
      dateStr = new SimpleDateFormat("MMM d, yyyy", Locale.US).format(date1)
            + new SimpleDateFormat("-MMM d, yyyy", Locale.US).format(date2);
    }
    return dateStr;
  }

  public static String getOrdinalSuffix(int number) {
    // Takes a day of month, 1 to 31. 11, 12 and 13 fall to "th" by default.
    switch (number) {
      case 1:
      case 21:
        // e.g. 21st
      case 31:
        return "st";
      case 2:
      case 22:
        return "nd";
      case 3:
      case 23:
        return "rd";
      default:
        return "th";
    }
  }
}
