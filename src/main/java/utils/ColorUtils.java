package utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;


import app.media.util.ThemeColors;

import com.eldetor.wearcastslibrary.ItemInfo;

/**
 * The watch's colour helpers: hands on to ThemeColors, plus the episode and progress colours.
 */
public abstract class ColorUtils {
    public static int getColor(Context context, int colorRes) {
        return ThemeColors.getColorRes(context, colorRes);
    }

    public static int adjustColor(Context context, int color, float percent) {
        return ThemeColors.blendColor(context, color, percent);
    }

    public static void setTint(ImageView imageView, int color) {
        ThemeColors.tintImageView(imageView, color);
    }

    public static void setTint(Drawable drawable, int color) {
        ThemeColors.tintDrawable(drawable, color);
    }

    public static void setDrawableTint(Drawable drawable, int color) {
        ThemeColors.tintDrawable(drawable, color);
    }

    /** The colour taken from the episode's artwork. */
    public static int getEpisodeColor(Context context, ItemInfo episode) {
        return ThemeColors.getPaletteColorForItem(context, episode);
    }

    /** The episode's colour darkened for a screen background. */
    public static int getBackgroundColor(Context context, ItemInfo episode) {
        return ThemeColors.getDarkenedColor(context, getEpisodeColor(context, episode));
    }

    /** The colour with its alpha set to the fraction given (0.6f: 60 % opaque). */
    public static int getColorWithAlpha(Context context, int color, float alpha) {
        return Color.argb(Math.round(255 * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The track behind a progress bar: the bar's colour at 30 % over black. */
    public static int getProgressBackgroundColor(Context context, int color) {
        return androidx.core.graphics.ColorUtils.blendARGB(Color.BLACK, color, 0.3f);
    }
}
