package com.eldetor.wearcastslibrary;

/**
 * Groups default integer resource ids from the generated R class under neutral names.
 */
public abstract class IntegerDefaults
{
   public static final int autoSleepTimerStart = R.integer.default_auto_sleep_timer_start;
   public static final int autoSleepTimerEnd = R.integer.default_auto_sleep_timer_end;
}
