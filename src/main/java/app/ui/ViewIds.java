/*
 * Holds three fixed integer view ids as compile-time constants for other code to reference.
 */
package app.ui;

// View resource ids
public abstract class ViewIds {
    public static final int primaryViewId = 2131362095;
    public static final int secondaryViewId = 2131362598;
    public static final int tertiaryViewId = 2131362710;
}
