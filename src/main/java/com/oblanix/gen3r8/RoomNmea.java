/*
 * Finds NMEA RMC sentences in a raw byte payload, skips any whose checksum fails, and reports each
 * remaining one to a Consumer with decimal coordinates, UTC epoch milliseconds and the raw date
 * and time fields.
 */
package com.oblanix.gen3r8;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RoomNmea {
  interface Consumer {
    /**
     * Latitude and longitude are null when the fix is invalid; utcEpochMs is null when date or
     * time fail to parse.
     */
    void position(int channelId, Double latitude, Double longitude, Long utcEpochMs, String date, String time);
  }

  /**
   * Any two-letter talker prefix is accepted. Group 1 is the body up to '*'; group 2 is the two
   * hex checksum digits.
   */
  private static final Pattern RMC = Pattern.compile("\\$[A-Z]{2}RMC,([^$\\r\\n*]+)\\*([0-9a-fA-F]{2})");
  private static final Pattern TIME = Pattern.compile("(\\d{2})(\\d{2})(\\d{2})(?:\\.(\\d+))?");
  private static final Pattern DATE = Pattern.compile("(\\d{2})(\\d{2})(\\d{2})");

  static void positions(int channelId, byte[] payload, Consumer consumer) {
    Matcher matcher = RMC.matcher(new String(payload, StandardCharsets.US_ASCII));
    // A single payload can hold several sentences; each match is handled separately.
    while (matcher.find()) {
      String sentence = matcher.group();
      // XOR of every character between '$' and '*'.
      int checksum = 0;
      // length - 3 drops '*' and the two hex digits, and i = 1 skips '$'.
      for (int i = 1; i < sentence.length() - 3; i++) checksum ^= sentence.charAt(i);
      if (checksum != Integer.parseInt(matcher.group(2), 16)) continue;
      // Limit -1 keeps empty fields. Fields used: 0 time, 1 status, 2-3 latitude, 4-5 longitude, 8
      // date.
      String[] field = matcher.group(1).split(",", -1);
      if (field.length < 9) continue;
      Double latitude = coordinate(field[2], field[3], 2, "N", "S");
      Double longitude = coordinate(field[4], field[5], 3, "E", "W");
      // Status other than "A" clears both coordinates, but the time is still reported.
      if (!"A".equals(field[1]) || latitude == null || longitude == null) {
        latitude = null;
        longitude = null;
      }
      consumer.position(channelId, latitude, longitude, utc(field[8], field[0]), field[8], field[0]);
    }
  }

  /**
   * Format is degrees then minutes: "4807.038" with "N" and 2 degree digits gives 48 + 7.038/60 ≈
   * 48.1173, negated for S or W. Minutes of 60 or more, or anything past 90 or 180 degrees, yields
   * null.
   */
  private static Double coordinate(String value, String hemisphere, int degreeDigits, String positive, String negative) {
    if ((!positive.equals(hemisphere) && !negative.equals(hemisphere))
        || !value.matches("\\d{" + (degreeDigits + 2) + "}(?:\\.\\d+)?")) return null;
    int whole = Integer.parseInt(value.substring(0, degreeDigits));
    double minutes = Double.parseDouble(value.substring(degreeDigits));
    if (whole > (degreeDigits == 2 ? 90 : 180) || minutes >= 60.0
        || (whole == (degreeDigits == 2 ? 90 : 180) && minutes > 0.0)) return null;
    return (whole + minutes / 60.0) * (negative.equals(hemisphere) ? -1 : 1);
  }

  private static Long utc(String dateField, String timeField) {
    Matcher date = DATE.matcher(dateField);
    Matcher time = TIME.matcher(timeField);
    if (!date.matches() || !time.matches()) return null;
    // Two-digit years below 80 map to 2000 onward, others to 1900 onward: 79 gives 2079 and 80
    // gives 1980.
    int year = Integer.parseInt(date.group(3));
    Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
    calendar.clear();
    // With leniency off, an impossible value such as day 31 of month 02 throws in getTimeInMillis,
    // so null is returned.
    calendar.setLenient(false);
    calendar.set(
        (year < 80 ? 2000 : 1900) + year,
        Integer.parseInt(date.group(2)) - 1,
        Integer.parseInt(date.group(1)),
        Integer.parseInt(time.group(1)),
        Integer.parseInt(time.group(2)),
        Integer.parseInt(time.group(3)));
    if (time.group(4) != null) {
      // Fraction is padded or cut to three digits: ".5" gives 500 ms and ".1234" gives 123 ms.
      String fraction = (time.group(4) + "000").substring(0, 3);
      calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
    }
    try {
      return calendar.getTimeInMillis();
    } catch (IllegalArgumentException invalidCalendar) {
      return null;
    }
  }
}
