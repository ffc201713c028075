/*
 * Static helpers over the app's default SharedPreferences, which getPrefs opens once from the
 * application context and caches for the rest of the process. Readers choose the default value
 * and, for ints, whether a value stored as text is parsed. Writers dispatch on the runtime type of
 * the value and finish with apply, so memory changes at once and the disk write follows in the
 * background. A separate private file named visits holds only the visit counter.
 */
package com.eldetor.wearcastslibrary;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class PrefsHelper {

    /**
     * Every call shares this instance. Whichever Context reaches getPrefs first decides it, and
     * its application context is used so no Activity is kept alive.
     */
    private static SharedPreferences prefs;

    public static boolean hasPreference(final Context context, final String name) {
        return getPrefs(context).contains(name);
    }

    public static boolean getBoolean2(final Context context, final String name) {
        return getBooleanWithDefault(context, name, false);

    }

    public static boolean getBooleanWithDefault(final Context context, final String name, final boolean valueDefault) {
        return getPrefs(context).getBoolean(name, valueDefault);
    }

    /**
     * Defaults to 1.0, not 0, when the key is absent.
     */
    public static float getFloat2(final Context context, final String name) {
        return getPrefs(context).getFloat(name, 1.0f);
    }

    /**
     * Reads only an int-typed value. A number saved as text makes getInt throw ClassCastException,
     * which getIntLenient avoids.
     */
    public static int getInt2(final Context context, final String name) {
        return getPrefs(context).getInt(name, 0);
    }

    /**
     * The Integer default is unboxed on the call, so passing null throws NullPointerException.
     */
    public static int getIntWithDefault(final Context context, final String name, final Integer defValue) {
        return getIntLenient(context, name, defValue);
    }

    public static SharedPreferences getPrefs(final Context context) {
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs;
    }

    public static String getString2(final Context context, final String key) {
        return getPrefs(context).getString(key, null);
    }

    public static String getStringWithDefault(final Context context, final String key, final String valueDefault) {
        return getPrefs(context).getString(key, valueDefault);
    }

    public static String readString(final SharedPreferences prefs, final String key) {
        return prefs.getString(key, null);
    }

    /**
     * Tries text first, so "15" gives 15. If the key holds an int, getString throws
     * ClassCastException, which is caught here, and getInt returns the int. An absent key parses
     * the default's text back to the default. Text that is not a number also reaches getInt, which
     * then throws ClassCastException out of this method.
     */
    public static int getIntLenient(final Context context, final String key, final int valueDefault) {

        try {
            return Integer.parseInt(getPrefs(context).getString(key, String.valueOf(valueDefault)));
        } catch (Exception ex) {
            return getPrefs(context).getInt(key, valueDefault);
        }
    }

    /**
     * Uses its own file, not the cached default prefs, and returns 0 until setVisits first runs.
     */
    public static int getVisits(final Context context) {
        return context.getApplicationContext().getSharedPreferences("visits", Context.MODE_PRIVATE).getInt("visits", 0);
    }

    public static void putValue(final Context context, final String key, final Object obj) {
        putValueTo(getPrefs(context), key, obj);
    }

    /**
     * All entries go into one editor and one apply, so they land together. A null or empty map
     * writes nothing, and each key is cast to String as it is read.
     */
    public static void putAll(final Context context, final HashMap input) {

        if (input == null || input.isEmpty())
            return;

        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor editor = prefs.edit();

        String value;
        Object obj;

        for (final String key : (Set<String>) input.keySet()) {
            obj = input.get(key);
            if (obj == null) {
                // A null value is written with putString(key, null), which removes the key.
                value = null;
            } else if (obj instanceof String) {
                value = (String)obj;
            } else if (obj instanceof Integer) {
                editor.putInt(key, (Integer)obj);
                continue;
            } else if (obj instanceof Boolean) {
                editor.putBoolean(key, (Boolean)obj);
                continue;
            } else if (obj instanceof Float) {
                editor.putFloat(key, (Float) obj);
                continue;
            } else if (obj instanceof Long) {
                editor.putLong(key, (Long)obj);
                continue;
            } else if (obj instanceof Set) {
                // The set is stored as a string set, so its elements must be Strings.
                editor.putStringSet(key, (Set)obj);
                continue;
            } else {
                // Any other type is saved as its toString text, so reading it back needs getString
                // and a parse.
                value = obj.toString();
            }
            editor.putString(key, value);
        }
        editor.apply();
    }

    /**
     * Uses the same type dispatch as putAll, but for one key and on the prefs passed in rather
     * than the cached ones.
     */
    public static void putValueTo(final SharedPreferences prefs, final String key, final Object obj) {

        final SharedPreferences.Editor editor = prefs.edit();

        String value;
        if (obj == null) {
            value = null;
            editor.putString(key, value);
        } else if (obj instanceof String) {
            value = (String)obj;
            editor.putString(key, value);
        } else if (obj instanceof Integer) {
            editor.putInt(key, (Integer)obj);
        } else if (obj instanceof Boolean) {
            editor.putBoolean(key, (Boolean)obj);
        } else if (obj instanceof Float) {
            editor.putFloat(key, (Float) obj);
        } else if (obj instanceof Long) {
            editor.putLong(key, (Long)obj);
        } else if (obj instanceof Set) {
            editor.putStringSet(key, (Set) obj);
        } else {
            value = obj.toString();
            editor.putString(key, value);
        }
        editor.apply();
    }

    public static void remove(final Context context, String name) {
        // Checks first so that an absent key opens no editor.
        if (hasPreference(context, name)) {
            SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.remove(name);
            editor.apply();
        }
    }

    public static void removeAll(final Context context, final List names) {

        if (names == null || names.isEmpty())
            return;

        final SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Each name is cast to String, and the single apply below commits all the removals
        // together.
        for (Object name : names) {
            if (prefs.contains((String)name))
                editor.remove((String)name);
        }
        editor.apply();
    }

    public static void setVisits(final Context context, final int visits) {
        final SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("visits", Context.MODE_PRIVATE).edit();
        editor.putInt("visits", visits);
        editor.apply();
    }


    /*
     * The names other files call. Ints are read both ways: stored as int or as text.
     */
    public static boolean getBoolean(final Context context, final String name) {
        return getBoolean2(context, name);
    }

    public static boolean getBooleanOrDefault(final Context context, final String name, final boolean valueDefault) {
        return getBooleanWithDefault(context, name, valueDefault);
    }

    /**
     * A lenient read with a default of 0, unlike getInt2, which reads only int-typed values.
     */
    public static int getInt(final Context context, final String key) {
        return getIntLenient(context, key, 0);
    }

    public static int getIntOrDefault(final Context context, final String key, final int valueDefault) {
        return getIntLenient(context, key, valueDefault);
    }

    public static void setValue(final Context context, final String key, final Object obj) {
        putValue(context, key, obj);
    }
    // Name SubscriptionsFragment calls: the number of the watch's podcasts, as the podcasts page stores it.
    public static int getPodcastCount(android.content.Context context) { return getInt2(context, "podcast_count"); }
}
