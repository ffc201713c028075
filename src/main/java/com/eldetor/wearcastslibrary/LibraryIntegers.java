package com.eldetor.wearcastslibrary;

/**
 * Holds the header colour default integer resource id.
 */
public abstract class LibraryIntegers
{
   public static final int defaultHeaderColor = R.integer.pref_header_color;
}
