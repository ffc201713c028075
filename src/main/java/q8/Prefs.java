package q8;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldetor.wearcastslibrary.PrefsHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The watch's preferences under the names its screens call. Each member hands on to PrefsHelper;
 * numbers are read whichever way they were stored (as a number or as text), and text reads give a
 * number stored under the key as its text.
 */
public abstract class Prefs {
    public static boolean getBoolean(Context context, String key) {
        return PrefsHelper.getBoolean2(context, key);
    }

    public static boolean getBoolean(Context context, String key, boolean valueDefault) {
        return PrefsHelper.getBooleanWithDefault(context, key, valueDefault);
    }

    public static boolean getBooleanOrDefault(Context context, String key, boolean valueDefault) {
        return PrefsHelper.getBooleanWithDefault(context, key, valueDefault);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        PrefsHelper.putValue(context, key, value);
    }

    public static void put(Context context, String key, Object value) {
        PrefsHelper.putValue(context, key, value);
    }

    public static void save(Context context, String key, Object value) {
        PrefsHelper.putValue(context, key, value);
    }

    public static void setValue(Context context, String key, Object value) {
        PrefsHelper.putValue(context, key, value);
    }

    public static void setPref(Context context, String key, Object value) {
        PrefsHelper.putValue(context, key, value);
    }

    public static void putString(Context context, String key, String value) {
        PrefsHelper.putValue(context, key, value);
    }

    public static boolean contains(Context context, String key) {
        return PrefsHelper.hasPreference(context, key);
    }

    public static void remove(Context context, String key) {
        PrefsHelper.remove(context, key);
    }

    public static void removePref(Context context, String key) {
        PrefsHelper.remove(context, key);
    }

    public static void removeAll(Context context, List<String> keys) {
        PrefsHelper.removeAll(context, keys);
    }

    public static SharedPreferences getPreferences(Context context) {
        return PrefsHelper.getPrefs(context);
    }

    public static int getInt(Context context, String key) {
        return PrefsHelper.getIntLenient(context, key, 0);
    }

    public static int getInt(Context context, String key, int valueDefault) {
        return PrefsHelper.getIntLenient(context, key, valueDefault);
    }

    public static int getInteger(Context context, String key, int valueDefault) {
        return PrefsHelper.getIntLenient(context, key, valueDefault);
    }

    public static int getStringAsInt(Context context, String key) {
        return PrefsHelper.getIntLenient(context, key, 0);
    }

    public static int getStringAsInt(Context context, String key, int valueDefault) {
        return PrefsHelper.getIntLenient(context, key, valueDefault);
    }

    public static int getIntFromString(Context context, String key) {
        return PrefsHelper.getIntLenient(context, key, 0);
    }

    public static int getIntFromString(Context context, String key, int valueDefault) {
        return PrefsHelper.getIntLenient(context, key, valueDefault);
    }

    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    /**
     * A value stored as a number (or boolean) comes back as its text, e.g. 30 gives "30".
     */
    public static String getString(Context context, String key, String valueDefault) {
        Object value = key == null ? null : PrefsHelper.getPrefs(context).getAll().get(key);
        if (value == null)
            return valueDefault;
        return value instanceof String ? (String) value : String.valueOf(value);
    }

    public static String getStringOrDefault(Context context, String key, String valueDefault) {
        return getString(context, key, valueDefault);
    }

    /**
     * Read as a long whichever number type or text it was stored as; 0 when absent or unreadable.
     */
    public static long getLong(Context context, String key) {
        Object value = PrefsHelper.getPrefs(context).getAll().get(key);
        if (value instanceof Number)
            return ((Number) value).longValue();
        try {
            return value == null ? 0L : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Read as a float whichever number type or text it was stored as; valueDefault when absent or
     * unreadable.
     */
    public static float getFloat(Context context, String key, float valueDefault) {
        Object value = PrefsHelper.getPrefs(context).getAll().get(key);
        if (value instanceof Number)
            return ((Number) value).floatValue();
        try {
            return value == null ? valueDefault : Float.parseFloat(value.toString().trim());
        } catch (NumberFormatException e) {
            return valueDefault;
        }
    }

    public static float getDecimal(Context context, String key) {
        return getFloat(context, key, 0f);
    }

    public static int getVisitCount(Context context) {
        return PrefsHelper.getVisits(context);
    }

    /** How many times the start screen has been opened: the same count as getVisitCount. */
    public static int getOpenCount(Context context) {
        return PrefsHelper.getVisits(context);
    }

    public static void setOpenCount(Context context, int count) {
        PrefsHelper.setVisits(context, count);
    }

    public static void putAll(Context context, HashMap<String, Object> values) {
        PrefsHelper.putAll(context, values);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        PrefsHelper.putValue(context, key, value);
    }

    public static void putValue(Context context, String key, Object value) {
        PrefsHelper.putValue(context, key, value);
    }

    public static int getIntOrDefault(Context context, String key, int valueDefault) {
        return PrefsHelper.getIntLenient(context, key, valueDefault);
    }

    /** Read as a float whichever way it was stored; 0 when absent or unreadable. */
    public static float getFloat(Context context, String key) {
        return getFloat(context, key, 0f);
    }

    public static float getFloatOrDefault(Context context, String key, float valueDefault) {
        return getFloat(context, key, valueDefault);
    }

    /** A copy of the stored set; empty (never null) when absent or stored as another type. */
    public static Set<String> getStringSet(Context context, String key) {
        Object value = PrefsHelper.getPrefs(context).getAll().get(key);
        return value instanceof Set ? new HashSet<>((Set<String>) value) : new HashSet<>();
    }

    /* Members the watch's settings screens call. */

    public static boolean isEnabled(Context context, String key) {
        return getBoolean(context, key);
    }

    public static boolean getFlag(Context context, String key) {
        return getBoolean(context, key);
    }

    /**
     * The weather alerts were turned off: each flag is cleared (stored false), so AppActions.updateWeatherAlert
     * hides the alert icon until the Weather worker sets a flag again.
     */
    public static void setDisabledAlerts(Context context, List<String> alertKeys) {
        HashMap<String, Object> values = new HashMap<>();
        for (String key : alertKeys)
            values.put(key, false);
        putAll(context, values);
    }
}
