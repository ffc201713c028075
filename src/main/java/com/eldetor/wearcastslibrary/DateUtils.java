/*
 * Static helpers that parse, reformat and compare date strings with java.time, plus a few
 * java.util.Date forms. Text patterns go through patternFormatter, which builds an English,
 * case-insensitive formatter. The stored form is "yyyy-MM-dd HH:mm:ss", and the normalize methods
 * turn ISO or RFC 1123 feed dates into it. Most parse and format failures are caught and returned
 * as null, which callers must check. formatRelativeDateWithPatterns, isInCurrentYear,
 * isSameDayAsNow and the plain-number branch of parseDurationMillis let exceptions through
 * instead.
 */
package com.eldetor.wearcastslibrary;

import android.os.Build;
import android.text.TextUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class DateUtils
{
   public static LocalDateTime parseDateTime(String input)
   {
      return DateUtils.parseDateTimeWithPattern(input, "yyyy-MM-dd HH:mm:ss");
   }

   public static LocalDateTime parseDateTimeWithPattern(String input, String pattern)
   {
      return DateUtils.parseDateTimeWithFormatter(input, DateUtils.patternFormatter(pattern));
   }

   public static LocalDateTime parseDateTimeWithFormatter(String input, DateTimeFormatter inFormatter)
   {
      try
      {
         // Any failure, including a null input or text that does not match the whole pattern, is
         // printed and gives null.
         return LocalDateTime.parse(input, inFormatter);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }

      return null;
   }

   public static String reformatDateTime(String input, String inPattern, String outPattern)
   {
      return DateUtils.reformatDateTimeWithFormatter(input, DateUtils.patternFormatter(inPattern), outPattern);
   }

   public static String reformatDateTimeWithFormatter(String input, DateTimeFormatter inForamtter, String outPattern)
   {
      try
      {
         // Returns null when the input does not parse; formatDateTime's own null is passed through
         // unchanged.
         LocalDateTime ldt = LocalDateTime.parse(input, inForamtter);

         return DateUtils.formatDateTime(ldt, outPattern);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }

      return null;
   }

   public static String formatDateTime(LocalDateTime input, String pattern)
   {
      try
      {
         // The system zone is attached only so that zone letters such as z in the pattern can be
         // formatted; the clock fields stay the same. A bad pattern or a null input is caught and
         // gives null.
         ZonedDateTime gmt = input.atZone(ZoneId.systemDefault());

         return gmt.format(DateUtils.patternFormatter(pattern));
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }

      return null;
   }

   public static String normalizeIsoDate(String input)
   {
      String dt = null;

      try
      {
         // First try: the full ISO zoned form, read case-insensitively, with the system zone set
         // as the formatter's override zone.
         ZonedDateTime date = ZonedDateTime.parse(input, DateUtils.caseInsensitiveFormatter(DateTimeFormatter.ISO_ZONED_DATE_TIME).withZone(ZoneId.systemDefault()));

         dt = date.format(DateUtils.patternFormatter("yyyy-MM-dd HH:mm:ss"));
      }
      catch (Exception ex)
      {
      }

      // Second try, only when the ISO parse failed. The Z is quoted, so it is matched as literal
      // text rather than an offset, and the clock time is taken as it stands in the system zone.
      if (TextUtils.isEmpty(dt))
      {
         try
         {
            ZonedDateTime date = ZonedDateTime.parse(input, DateUtils.patternFormatter("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneId.systemDefault()));

            dt = date.format(DateUtils.patternFormatter("yyyy-MM-dd HH:mm:ss"));
         }
         catch (Exception ex)
         {
         }
      }

      // Null when neither form matches; both failures are swallowed without printing.
      return dt;
   }

   public static String formatDuration(long duration)
   {
      String pattern = "m:ss";

      // The milliseconds are read as an instant after the epoch in UTC, so the clock fields equal
      // the elapsed hours, minutes and seconds. For example, 125000 gives "2:05", and 3723000
      // switches to "H:mm:ss" and gives "1:02:03". Only the clock time is printed, so 24 hours or
      // more wrap around.
      Instant time = Instant.ofEpochMilli(duration);
      ZonedDateTime gmTime = time.atZone(ZoneId.of("Etc/UTC"));
      LocalDateTime time2 = gmTime.toLocalDateTime();

      if (duration >= 3600000)
      {
         pattern = "H:mm:ss";
      }

      return DateUtils.formatDateTime(time2, pattern);
   }

   public static String normalizeRfc1123Date(String input)
   {
      ZonedDateTime date = null;

      try
      {
         // Patterns are tried in order and the first that parses wins. Every failure except the
         // last attempt is swallowed without printing.
         date = ZonedDateTime.parse(input, DateUtils.caseInsensitiveFormatter(DateTimeFormatter.RFC_1123_DATE_TIME).withZone(ZoneId.systemDefault()));
      }
      catch (Exception ex)
      {
      }

      if (date == null)
      {
         try
         {
            // Fallback that takes a numeric offset such as +0000 (pattern letter Z).
            date = ZonedDateTime.parse(input, DateUtils.patternFormatter("E, dd MMM yyyy HH:mm:ss Z").withZone(ZoneId.systemDefault()));
         }
         catch (Exception ex)
         {
         }
      }

      if (date == null)
      {
         try
         {
            // Fallback that takes a zone name such as GMT (pattern letters zzz).
            date = ZonedDateTime.parse(input, DateUtils.patternFormatter("EEE, dd MMM yyyy HH:mm:ss zzz").withZone(ZoneId.systemDefault()));
         }
         catch (Exception ex)
         {
         }
      }

      if (date == null)
      {
         try
         {
            date = ZonedDateTime.parse(input, DateUtils.patternFormatter("EEE, dd MMM yyyy HH:mm:ss zzz").withZone(ZoneId.systemDefault()));
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }

      if (date != null)
      {
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
         {
            // below Android 12 the time is shifted back by 4 hours
            date = date.minusHours(4);
         }

         // Written in the stored form. The method returns null when no pattern matched.
         return date.format(DateUtils.patternFormatter("yyyy-MM-dd HH:mm:ss"));
      }

      return null;
   }

   public static String formatNow()
   {
      return DateUtils.formatDateTime(LocalDateTime.now(), "yyyy-MM-dd HH:mm:ss");
   }

   public static String formatNowWithPattern(String format)
   {
      return DateUtils.formatDateTime(LocalDateTime.now(), format);
   }

   public static String formatRelativeDate(String input)
   {
      return DateUtils.formatRelativeDateWithPatterns(input, "yyyy-MM-dd HH:mm:ss", "MMM d, yyyy");
   }

   public static String formatRelativeDateWithPatterns(String input, String matchPattern, String formatPattern)
   {
      // Null or empty input gives "". Otherwise a text that does not match matchPattern throws out
      // of this method.
      if(!TextUtils.isEmpty(input))
      {
         LocalDateTime ldt = LocalDateTime.parse(input, DateUtils.patternFormatter(matchPattern).withZone(ZoneId.systemDefault()));

         if (ldt.getYear() == Year.now().getValue())
         {
            // Minutes from the date to now. A future date gives a negative count, which falls into
            // "Today". For example, 90 gives "1h ago", 3000 gives "2d ago", and 10080 (a week) or
            // more shows "MMM d".
            long diff = ChronoUnit.MINUTES.between(ldt, LocalDateTime.now());

            if (diff < 1)
            {
               return "Today";
            }
            else if (diff < 60)
            {
               return diff + "m ago";
            }
            else if (diff < 1440)
            {
               return TimeUnit.MINUTES.toHours(diff) + "h ago";
            }
            else if (diff < 10080)
            {
               return TimeUnit.MINUTES.toDays(diff) + "d ago";
            }
            else
            {
               DateTimeFormatter outFormatter = patternFormatter("MMM d");

               return ldt.format(outFormatter);
            }
         }
         else
         {
            // Dates from any other year always use the full formatPattern.
            DateTimeFormatter outFormatter = patternFormatter(formatPattern);

            return ldt.format(outFormatter);
         }
      }
      else
      {
         return "";
      }
   }

   public static LocalDateTime addMinutes(LocalDateTime date, int minutesToAdd)
   {
      return date.plusMinutes(minutesToAdd);
   }

   /**
    * Case-insensitive parsing lets "JAN" or "jan" match MMM. The English locale fixes month and
    * day names whatever the device language. An invalid pattern throws IllegalArgumentException
    * here.
    */
   public static DateTimeFormatter patternFormatter(String pattern)
   {
      return new DateTimeFormatterBuilder()
         .parseCaseInsensitive()
         .appendPattern(pattern)
         .toFormatter(Locale.ENGLISH);
   }

   /**
    * Wraps a built-in formatter in the same case-insensitive, English form, so lowercase month or
    * zone text in ISO or RFC 1123 input still parses.
    */
   public static DateTimeFormatter caseInsensitiveFormatter(DateTimeFormatter formatter)
   {
      return new DateTimeFormatterBuilder()
         .parseCaseInsensitive()
         .append(formatter)
         .toFormatter(Locale.ENGLISH);
   }

   /**
    * Reads "H:MM:SS", "MM:SS" or plain seconds into milliseconds. A colon value that fits no
    * pattern, such as minutes above 59 or hours above 23, gives 0.
    */
   public static int parseDurationMillis(String value)
   {
      int result = 0;

      if (!TextUtils.isEmpty(value))
      {
         if (value.contains(":"))
         {
            // A two-part value is minutes and seconds, so an hour field is put in front: "45:10"
            // becomes "00:45:10", which the ISO parse reads as 2710000 ms.
            if (value.split(":").length == 2)
            {
               value = "00:" + value;
            }

            try
            {
               LocalTime time = LocalTime.parse(value, caseInsensitiveFormatter(DateTimeFormatter.ISO_LOCAL_TIME));

               result = time.get(ChronoField.MILLI_OF_DAY);
            }
            catch (Exception ex)
            {
            }

            // 0 serves as the failure marker, so the next, looser pattern is tried. "H:mm:ss"
            // accepts a one-digit hour such as "1:02:03" (3723000). A true zero such as "00:00"
            // also runs through every pattern and stays 0.
            if (result == 0)
            {
               try
               {
                  LocalTime time = LocalTime.parse(value, patternFormatter("H:mm:ss"));

                  result = time.get(ChronoField.MILLI_OF_DAY);
               }
               catch (Exception ex)
               {
               }
            }

            // Last fallback, which allows a one-digit minute: "5:30" becomes "00:5:30", giving
            // 330000 ms. A failure here is printed and leaves 0.
            if (result == 0)
            {
               try
               {
                  LocalTime time = LocalTime.parse(value, patternFormatter("H:m:ss"));

                  result = time.get(ChronoField.MILLI_OF_DAY);
               }
               catch (Exception ex)
               {
                  ex.printStackTrace();
               }
            }
         }
         else
         {
            // Without a colon the value is whole seconds, so "90" gives 90000. Non-numeric text
            // throws NumberFormatException to the caller, and more than 2147483 seconds overflows
            // int.
            result = Integer.parseInt(value) * 1000;
         }
      }

      return result;
   }

   public static boolean isHourInRange(int now, int start, int end)
   {
      // Hours run on a 0-23 clock, and the range may cross midnight. Start 22 and end 6 become
      // 22..30, and now 2 becomes 26, which is inside. End is exclusive, and start equal to end
      // gives an empty range.
      if (end < start)
      {
         end += 24;
      }

      if (now < start)
      {
         now += 24;
      }

      return now >= start && now < end;
   }

   public static boolean isInCurrentYear(String value)
   {
      // Only the date part is kept, but the whole text must match the pattern; a mismatch throws
      // DateTimeParseException.
      LocalDate date = LocalDate.parse(value, patternFormatter("yyyy-MM-dd HH:mm:ss"));

      return date.getYear() == Year.now().getValue();
   }

   public static boolean isSameDayAsNow(String input)
   {
      LocalDate date = LocalDate.parse(input, patternFormatter("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault()));

      // The text's date is compared field by field with the device's current local date.
      return date.getMonth() == LocalDateTime.now().getMonth() &&
         date.getDayOfMonth() == LocalDateTime.now().getDayOfMonth() &&
         date.getYear() == LocalDateTime.now().getYear();
   }

   public static int minutesBetween(LocalDateTime now, LocalDateTime finishes)
   {
      // Positive when finishes is later. The long minute count is cast to int.
      return (int) ChronoUnit.MINUTES.between(now, finishes);
   }

   // java.util.Date forms, for the older import screen.
   public static java.util.Date parseDate(String input, String pattern)
   {
      try
      {
         // Returns null only for text that does not parse; a null input or a bad pattern throws
         // instead.
         return new java.text.SimpleDateFormat(pattern, Locale.ENGLISH).parse(input);
      }
      catch (java.text.ParseException e)
      {
         return null;
      }
   }

   /** The date to the whole second, so that dates read back from text compare with ones made now. */
   public static java.util.Date normalizeDate(java.util.Date date)
   {
      // Drops the milliseconds, so a time of 1234567 ms becomes 1234000.
      return date == null ? null : new java.util.Date(date.getTime() / 1000 * 1000);
   }

   /** Whole minutes between the two dates. */
   public static long timeDifference(java.util.Date first, java.util.Date second)
   {
      // Truncates to whole minutes before taking the absolute value. 150000 ms in either order
      // gives 2.
      return Math.abs(TimeUnit.MILLISECONDS.toMinutes(second.getTime() - first.getTime()));
   }

   public static String formatDate(java.util.Date date, String pattern)
   {
      return new java.text.SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
   }

   /** The clock for the watch's tiles and screens, e.g. "9:05". */
   public static String getCurrentTime()
   {
      return formatNowWithPattern("H:mm");
   }

   /** Milliseconds as a clock reading: formatDuration for an int. */
   public static String formatTime(int milliseconds)
   {
      return formatDuration(milliseconds);
   }

   /* The watch's names. */

   public static LocalDateTime parseDateTime(String input, String pattern)
   {
      return DateUtils.parseDateTimeWithPattern(input, pattern);
   }

   /** A stored date ("yyyy-MM-dd HH:mm:ss") or a feed's RFC 1123 date; null when neither. */
   public static LocalDateTime parseDate(String input)
   {
      if (TextUtils.isEmpty(input))
         return null;
      try
      {
         // The stored form is tried first. Any failure falls back to the RFC 1123 normalizer,
         // whose stored-form output is parsed again.
         return LocalDateTime.parse(input, DateUtils.patternFormatter("yyyy-MM-dd HH:mm:ss"));
      }
      catch (Exception ex)
      {
         String normalized = DateUtils.normalizeRfc1123Date(input);
         return normalized == null ? null : DateUtils.parseDateTime(normalized);
      }
   }

   /** The date days later; an unknown date (null) stays unknown and never comes due (LocalDateTime.MAX). */
   public static LocalDateTime plusDays(LocalDateTime date, int days)
   {
      return date == null ? LocalDateTime.MAX : date.plusDays(days);
   }

   /** The date a payout interval of days later, as plusDays. */
   public static LocalDateTime plusInterval(LocalDateTime date, int days)
   {
      return plusDays(date, days);
   }

   /** Whole minutes in the seconds, e.g. 150 gives 2. */
   public static int secondsToMinutes(int seconds)
   {
      return (int) TimeUnit.SECONDS.toMinutes(seconds);
   }

   public static String formatNow(String pattern)
   {
      return DateUtils.formatNowWithPattern(pattern);
   }

   /** Now in the stored format ("yyyy-MM-dd HH:mm:ss"), as the dateAdded columns keep it. */
   public static String getCurrentDate()
   {
      return DateUtils.formatNow();
   }

   public static String getDateString()
   {
      return DateUtils.formatNow();
   }

   /* The watch's settings screen: the last sync date, stored as Date.toString() gives it. */

   /** The date read with inPattern, as a relative label ("2h ago") this year, else "MMM d, yyyy"; the input when it does not match. */
   public static String formatDate(String input, String inPattern)
   {
      try
      {
         // Empty or null input gives "" from the callee, not the input itself.
         return DateUtils.formatRelativeDateWithPatterns(input, inPattern, "MMM d, yyyy");
      }
      catch (Exception ex)
      {
         return input;
      }
   }

   /** The date read with inPattern and written with outPattern; "" when it does not match. */
   public static String convertFormat(String input, String inPattern, String outPattern)
   {
      String output = DateUtils.reformatDateTime(input, inPattern, outPattern);
      return output == null ? "" : output;
   }
}
