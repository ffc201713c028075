/*
 * Gives three constant names to drawable resource ids taken from the generated R class.
 */
package com.eldetor.wearcastslibrary;

public abstract class ViewIds
{
   public static final int firstViewId = R.drawable.stationLogo;
   public static final int secondViewId = R.drawable.ivLogo;
   public static final int thirdViewId = R.drawable.tvHeader;
}
