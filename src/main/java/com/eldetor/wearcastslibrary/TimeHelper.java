package com.eldetor.wearcastslibrary;

/**
 * Hands on to DateUtils under the name WearCastsUtils calls.
 */
public abstract class TimeHelper
{
   public static boolean isHourInRange(int hour, int start, int end) {
      return DateUtils.isHourInRange(hour, start, end);
   }
}
