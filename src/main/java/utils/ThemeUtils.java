/*
 * Maps the older episode list's colour calls onto ThemeColors. Each method passes its arguments
 * through unchanged and returns what ThemeColors returns.
 */
package utils;

import android.app.Activity;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import app.media.util.ThemeColors;

/**
 * Hands on to ThemeColors under the names the older episode list calls.
 */
public abstract class ThemeUtils {
    /**
     * This colour is the header colour that the pref_header_color setting selects, not a resource
     * lookup by id.
     */
    public static int getThemeColor(android.content.Context context) {
        return ThemeColors.getHeaderColor(context);
    }

    public static int getColor(Activity activity, int resId) {
        return ThemeColors.getColorRes(activity, resId);
    }

    public static void setTint(ImageView view, int color) {
        ThemeColors.tintImageView(view, color);
    }

    public static int adjustColor(Activity activity, int color, float percent) {
        return ThemeColors.blendColor(activity, color, percent);
    }

    public static int getAccentColor(Activity activity, RoundedBitmapDrawable icon) {
        return ThemeColors.getAdaptiveIconColor(activity, icon);
    }
}
