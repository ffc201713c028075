/*
 * Each method forwards its arguments unchanged to the matching q8.Prefs call and keeps no state,
 * so defaults and lenient number reads are those of Prefs.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

import q8.Prefs;

/**
 * The watch's preferences under the name BluetoothReceiver, DownloadWiFiConnect and two settings screens use: hands on
 * to q8.Prefs (numbers read whichever way they were stored).
 */
public abstract class PrefsStore {
    public static boolean getBoolean(Context context, String key) {
        return Prefs.getBoolean(context, key);
    }

    public static boolean getBoolean(Context context, String key, boolean valueDefault) {
        return Prefs.getBoolean(context, key, valueDefault);
    }

    public static void put(Context context, String key, Object value) {
        Prefs.put(context, key, value);
    }

    /**
     * Null when the key is absent; a stored number or boolean comes back as its text, e.g. 30
     * gives "30".
     */
    public static String getString(Context context, String key) {
        return Prefs.getString(context, key);
    }

    public static String getString(Context context, String key, String valueDefault) {
        return Prefs.getString(context, key, valueDefault);
    }

    /**
     * Absent or unreadable values give 0, since Prefs.getInt passes 0 as the default to
     * PrefsHelper.getIntLenient.
     */
    public static int getInt(Context context, String key) {
        return Prefs.getInt(context, key);
    }

    public static int getInt(Context context, String key, int valueDefault) {
        return Prefs.getInt(context, key, valueDefault);
    }

    /**
     * Same result as getInt with a default; both names reach Prefs.getInt.
     */
    public static int getIntValue(Context context, String key, int valueDefault) {
        return Prefs.getInt(context, key, valueDefault);
    }

    public static boolean contains(Context context, String key) {
        return Prefs.contains(context, key);
    }

    /**
     * Same check as contains.
     */
    public static boolean hasValue(Context context, String key) {
        return Prefs.contains(context, key);
    }

    public static SharedPreferences getPrefs(Context context) {
        return Prefs.getPreferences(context);
    }
}
