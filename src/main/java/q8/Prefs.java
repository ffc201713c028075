package q8;

import android.content.Context;

import com.eldetor.wearcastslibrary.PrefsHelper;

/**
 * Hands on to PrefsHelper under the names the settings screens call.
 */
public abstract class Prefs {
    public static boolean getBoolean(Context context, String key) {
        return PrefsHelper.getBoolean2(context, key);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        PrefsHelper.putValue(context, key, value);
    }

    public static void remove(Context context, String key) {
        PrefsHelper.remove(context, key);
    }
}
