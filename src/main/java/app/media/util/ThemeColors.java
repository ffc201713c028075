/*
 * Derives display colours from artwork bitmaps through the Palette library and from the stored
 * header colour preference, and applies tints to drawables and views. Each palette method tries
 * swatches in a fixed order and falls back to a colour resource when none is found.
 * getSecondaryPaletteColor alone returns its default for a null bitmap, while the others swap in
 * the default artwork first. The header methods read "pref_header_color" leniently, defaulting to
 * an integer resource, then map the stored number to a colour or a lightness flag. The class holds
 * no state.
 */
package app.media.util;

import androidx.palette.graphics.Palette;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.LibraryColors;
import com.eldetor.wearcastslibrary.LibraryIntegers;
import com.eldetor.wearcastslibrary.PrefsHelper;

public abstract class ThemeColors {

    /**
     * Loads the logo for the media type and subtype from its file path; if the load yields null,
     * getPaletteColor substitutes the default artwork.
     */
    public static int getColorFromResource(Context context, int mediaType, int mediaTypeSub) {
        return getPaletteColor(context, ArtworkLoader.loadFileBitmap(context, AppFiles.getLogoPath(context, mediaType, mediaTypeSub)));
    }

    public static int getPaletteColor(Context context, Bitmap bitmap) {
        if (bitmap == null)
            bitmap = ArtworkLoader.getDefaultArtwork(context);
        
        // Palette generation sits inside the try here, so any failure while building the palette
        // also ends in the headerTheme2 colour.
        try {
            Palette p = Palette.from(bitmap).generate();
            // The order is vibrant, then dark vibrant, then dominant, so a vivid accent wins over
            // the most frequent colour.
            if (p.getVibrantSwatch() != null) {
                return p.getVibrantSwatch().getRgb();
            } else if (p.getDarkVibrantSwatch() != null) {
                return p.getDarkVibrantSwatch().getRgb();
            } else if (p.getDominantSwatch() != null) {
                return p.getDominantSwatch().getRgb();
            } else {
                return getColorRes(context, LibraryColors.headerTheme2);
            }
        } catch (Exception e) {
            return getColorRes(context, LibraryColors.headerTheme2);
        }
    }

    public static int getDominantColor(final Context context, Bitmap bitmap) {
        if (bitmap == null)
            bitmap = ArtworkLoader.getDefaultArtwork(context);

        Palette p = Palette.from(bitmap).generate();
        return p.getDominantColor(getColorRes(context, LibraryColors.dominantDefault));
    }

    /**
     * Unlike the other palette methods, a null bitmap skips palette work entirely and goes
     * straight to contrastDefault.
     */
    public static int getSecondaryPaletteColor(Context context, Bitmap bitmap) {
        if (bitmap != null) {
            Palette p = Palette.from(bitmap).generate();
            try {
                // The dark muted branch returns that swatch's body text colour rather than its
                // RGB, whereas the light muted branch returns the swatch colour itself.
                if (p.getDarkMutedSwatch() != null)
                    return p.getDarkMutedSwatch().getBodyTextColor();
                else if (p.getLightMutedSwatch() != null)
                    return p.getLightMutedSwatch().getRgb();
            } catch (Exception ignored) {}
        }

        // Also reached when neither muted swatch exists or a swatch call throws.
        return getColorRes(context, LibraryColors.contrastDefault);
    }

    public static int getPaletteColorForItem(Context context, ItemInfo i) {
        return getSecondaryPaletteColor(context, ArtworkLoader.getArtwork(context, i));
    }

    public static int getFallbackPaletteColor(Context context, Bitmap bitmap) {
        if (bitmap == null)
            bitmap = ArtworkLoader.getDefaultArtwork(context);
        
        Palette p = Palette.from(bitmap).generate();
        try {
            // Prefers a soft light muted tone, then the dominant colour, then fallbackDefault.
            if (p.getLightMutedSwatch() != null) {
                return p.getLightMutedSwatch().getRgb();
            } else if (p.getDominantSwatch() != null) {
                return p.getDominantSwatch().getRgb();
            } else {
                return getColorRes(context, LibraryColors.fallbackDefault);
            }
        } catch (Exception e) {
            return getColorRes(context, LibraryColors.fallbackDefault);
        }
    }

    public static int getAdaptiveIconColor(Context c, RoundedBitmapDrawable di) {
        return getFallbackPaletteColor(c, di.getBitmap());
    }

    /**
     * Moves the colour 65% of the way toward blendTarget; for a target channel of 0, a channel of
     * 200 becomes 200 × 0.35 = 70.
     */
    public static int getDarkenedColor(Context c, int color) {
        return blendColor(c, color, 0.65f);
    }

    /**
     * blendARGB interpolates each ARGB channel linearly, so percent 0 returns color1 unchanged and
     * 1 returns the blendTarget colour.
     */
    public static int blendColor(Context c, int color1, float percent) {
        return ColorUtils.blendARGB(color1, getColorRes(c, LibraryColors.blendTarget), percent);
    }

    public static int getColorRes(Context c, int res) {
        return ContextCompat.getColor(c, res);
    }

    /**
     * The stored number is an index into the theme table, not a colour value, so it must go
     * through getThemeColor.
     */
    public static int getHeaderColor(Context c) {
        int headerColor = PrefsHelper.getIntLenient(c, "pref_header_color", c.getResources().getInteger(LibraryIntegers.defaultHeaderColor));
        return getThemeColor(c, headerColor);
    }

    public static int getHeaderContrastColor(Context c) {
        int headerColor = PrefsHelper.getIntLenient(c, "pref_header_color", c.getResources().getInteger(LibraryIntegers.defaultHeaderColor));

        return switch (headerColor) {
            // These three header values take the alternate contrast colour, and every other value,
            // including unknown ones, takes contrastDefault.
            case 13, 16, 17 -> getColorRes(c, LibraryColors.contrastAlternate);
            default -> getColorRes(c, LibraryColors.contrastDefault);
        };
    }

    /**
     * Uses the same luminance cut-off as isDarkColor: a dark colour gets a light grey and a light
     * colour gets black.
     */
    public static String getContrastHexColor(int color) {
        return isDarkColor(color) ? "#B8B8B8" : "#000000";
    }

    // Maps the header colour preference value to its colour resource.
    public static int getThemeColor(Context c, int headerColor) {
        return switch (headerColor) {
            case 0 -> getColorRes(c, LibraryColors.headerTheme0);
            case 1 -> getColorRes(c, LibraryColors.headerTheme1);
            case 2 -> getColorRes(c, LibraryColors.headerTheme2);
            case 3 -> getColorRes(c, LibraryColors.headerTheme3);
            case 4 -> getColorRes(c, LibraryColors.headerTheme4);
            case 5 -> getColorRes(c, LibraryColors.headerTheme5);
            case 6 -> getColorRes(c, LibraryColors.headerTheme6);
            case 7 -> getColorRes(c, LibraryColors.headerTheme7);
            case 8 -> getColorRes(c, LibraryColors.headerTheme8);
            case 9 -> getColorRes(c, LibraryColors.headerTheme9);
            case 10 -> getColorRes(c, LibraryColors.headerTheme10);
            case 11 -> getColorRes(c, LibraryColors.headerTheme11);
            case 13 -> getColorRes(c, LibraryColors.headerTheme13);
            case 14 -> getColorRes(c, LibraryColors.headerTheme14);
            case 15 -> getColorRes(c, LibraryColors.headerTheme15);
            case 16 -> getColorRes(c, LibraryColors.headerTheme16);
            case 17 -> getColorRes(c, LibraryColors.headerTheme17);
            case 18 -> getColorRes(c, LibraryColors.headerTheme18);
            case 19 -> getColorRes(c, LibraryColors.headerTheme19);
            // Reached for 12, for negative values and for anything above 19.
            default -> getColorRes(c, LibraryColors.headerThemeDefault);
        };
    }

    /**
     * Color.luminance gives relative luminance from 0 to 1; mid grey 0x808080 scores about 0.22,
     * so it counts as dark.
     */
    public static boolean isDarkColor(int color) {
        return Color.luminance(color) < 0.3;
    }

    public static boolean isLightHeader(Context c) {
        int headerColor = PrefsHelper.getIntLenient(c, "pref_header_color", c.getResources().getInteger(LibraryIntegers.defaultHeaderColor));

        return switch (headerColor) {
            // Includes 13, 16 and 17, the values that getHeaderContrastColor gives the alternate
            // contrast colour.
            case 2, 4, 6, 8, 13, 14, 15, 16, 17, 18, 19 -> true;
            default -> false;
        };
    }

    /**
     * SRC_ATOP paints the colour only where the drawable already has pixels, keeping its
     * transparent areas and shape.
     */
    public static void tintDrawable(Drawable d, int color) {
        d.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_ATOP));
    }

    public static void tintImageView(ImageView iv, int color) {
        iv.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_ATOP));
    }

    // Names the phone screens call.
    public static int adjustColor(Context c, int color, float percent) { return blendColor(c, color, percent); }

    /**
     * Inverse of isDarkColor, so a luminance of exactly 0.3 counts as light.
     */
    public static boolean isLightColor(int color) { return !isDarkColor(color); }

    public static int getColor(Context c, int res) { return getColorRes(c, res); }

    /** The colour as "#RRGGBB" (alpha dropped), for use in HTML font tags. */
    public static String toHexString(int color) { return String.format("#%06X", 0xFFFFFF & color); }

    /** Tints the view's background with the colour. */
    public static void setBackgroundTint(android.view.View view, int color) {
        // valueOf builds a single-colour list, so the tint is the same in every view state.
        androidx.core.view.ViewCompat.setBackgroundTintList(view, android.content.res.ColorStateList.valueOf(color));
    }

    /** The theme's hint text colour. */
    public static int getHintColor(Context c) {
        // Color.GRAY is returned when the theme does not resolve the attribute.
        return com.google.android.material.color.MaterialColors.getColor(c, android.R.attr.textColorHint, Color.GRAY);
    }

    /** The theme's accent colour. */
    public static int getAccentColor(Context c) {
        // Color.BLUE is returned when the theme does not resolve colorAccent.
        return com.google.android.material.color.MaterialColors.getColor(c, androidx.appcompat.R.attr.colorAccent, Color.BLUE);
    }

}
