package com.eldetor.wearcastslibrary;

/**
 * Hands on to DateUtils under the name the older episode list calls.
 */
public abstract class TimeFormat
{
   public static String formatDuration(long duration)
   {
      return DateUtils.formatDuration(duration);
   }
}
