package util;

import android.content.Context;

import com.eldetor.wearcastslibrary.PrefsHelper;

/**
 * Hands on to PrefsHelper under the names the older import screen calls.
 */
public abstract class PreferenceUtils {
    public static boolean getBoolean(Context context, String key) {
        return PrefsHelper.getBoolean2(context, key);
    }

    public static String getString(Context context, String key) {
        return PrefsHelper.getString2(context, key);
    }

    public static void setValue(Context context, String key, Object value) {
        PrefsHelper.putValue(context, key, value);
    }

    public static void removeValue(Context context, String key) {
        PrefsHelper.remove(context, key);
    }
}
