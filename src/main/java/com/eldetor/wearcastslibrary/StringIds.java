/*
 * Holds two fixed integer constants that callers can refer to by name.
 */
package com.eldetor.wearcastslibrary;

public abstract class StringIds
{
   public static final int firstStringId = 2131886088;
   public static final int secondStringId = 2131886090;
}
