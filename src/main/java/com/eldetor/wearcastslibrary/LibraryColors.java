/*
 * Gives the colour resources short names: the numbered header themes, the header default, and the
 * dominant, contrast, fallback and blend colours. Each field is an R.color id, assigned when the
 * class initializes. It has to be resolved through the app's Resources to get an actual colour.
 */
package com.eldetor.wearcastslibrary;

/**
 * Groups colour resource ids from the generated R class under neutral names.
 */
public abstract class LibraryColors
{
   /**
    * Each theme field maps onto the header_theme colour with the same number. A new theme
    * therefore needs both a colour resource and a field here.
    */
   public static final int headerTheme0 = R.color.header_theme_0;
   public static final int headerTheme1 = R.color.header_theme_1;
   public static final int headerTheme2 = R.color.header_theme_2;
   public static final int headerTheme3 = R.color.header_theme_3;
   public static final int headerTheme4 = R.color.header_theme_4;
   public static final int headerTheme5 = R.color.header_theme_5;
   public static final int headerTheme6 = R.color.header_theme_6;
   public static final int headerTheme7 = R.color.header_theme_7;
   public static final int headerTheme8 = R.color.header_theme_8;
   public static final int headerTheme9 = R.color.header_theme_9;
   public static final int headerTheme10 = R.color.header_theme_10;
   public static final int headerTheme11 = R.color.header_theme_11;
   public static final int headerTheme13 = R.color.header_theme_13;
   public static final int headerTheme14 = R.color.header_theme_14;
   public static final int headerTheme15 = R.color.header_theme_15;
   public static final int headerTheme16 = R.color.header_theme_16;
   public static final int headerTheme17 = R.color.header_theme_17;
   public static final int headerTheme18 = R.color.header_theme_18;
   public static final int headerTheme19 = R.color.header_theme_19;
   /**
    * This is a colour id. LibraryIntegers.defaultHeaderColor is a separate integer resource id,
    * not this colour.
    */
   public static final int headerThemeDefault = R.color.header_theme_default;
   public static final int dominantDefault = R.color.dominant_default;
   public static final int contrastDefault = R.color.contrast_default;
   public static final int contrastAlternate = R.color.contrast_alternate;
   public static final int fallbackDefault = R.color.fallback_default;
   public static final int blendTarget = R.color.blend_target;
}
