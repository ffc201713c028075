/*
 * Gives the app's notification-related integer resources short names. Each field holds an
 * R.integer id, not the number itself, so callers read the value through Resources.getInteger.
 */
package com.eldetor.wearcastslibrary;

/**
 * Groups notification integer resource ids from the generated R class under neutral names.
 */
public abstract class IntegerIds
{
   /**
    * ActionUtils.clearDownloadNotification resolves R.integer.notification_download this same way
    * before cancelling.
    */
   public static final int liveNotificationId = R.integer.notification_live;
   public static final int downloadNotificationId = R.integer.notification_download;
   public static final int castNotificationId = R.integer.notification_cast;
   public static final int errorNotificationId = R.integer.notification_error;
   public static final int pausedNotificationId = R.integer.notification_paused;
   public static final int alarmNotificationId = R.integer.notification_alarm;
   public static final int specialCodeId = R.integer.special_status_code;
   public static final int notificationNumber = R.integer.notification_visibility;
}
