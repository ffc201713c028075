/*
 * Each static method forwards its arguments unchanged to one call in AppActions, AppUtils or
 * ThemeColors and returns that call's result. The class keeps no state, so its behaviour is
 * entirely that of the target.
 */
package app.ui.binding;

import android.content.Context;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.wear.widget.drawer.WearableActionDrawerView;

import app.media.util.ThemeColors;
import o8.AppActions;
import utils.AppUtils;

/**
 * The watch's screen helpers under the name the older settings screens use: hands on to o8.AppActions and
 * utils.AppUtils.
 */
public abstract class UiHelper {
    public static void refreshWidgets(Context context) {
        AppUtils.refreshWidgets(context);
    }

    /**
     * The result for a value not in values is whatever AppActions.indexOf returns.
     */
    public static int indexOfValue(String[] values, Object value) {
        return AppActions.indexOf(values, value);
    }

    public static void highlightView(Context context, View view, NestedScrollView scrollView) {
        AppActions.highlightView(context, view, scrollView);
    }

    /**
     * Unlike showToast, this goes to AppActions.showMessage and passes the caller's duration in
     * milliseconds.
     */
    public static void showTimedToast(Context context, String message, int durationMs) {
        AppActions.showMessage(context, message, durationMs);
    }

    public static void showToast(Context context, String message) {
        AppActions.showToast(context, message);
    }

    public static void closeDrawer(WearableActionDrawerView drawer) {
        AppActions.closeDrawer(drawer);
    }

    /** The drawer's background: the theme's header colour. */
    public static int getBackgroundColor(Context context) {
        return ThemeColors.getHeaderColor(context);
    }
}
