/*
 * Holds one fixed integer constant that callers can refer to by name.
 */
package com.eldetor.wearcastslibrary;

public abstract class StyleIds
{
   public static final int themeStyleId = 2131820544;
}
