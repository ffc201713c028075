package utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import app.media.util.WearCastsUtils;

import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Hands on to WearCastsUtils under the names the older episode list calls.
 */
public abstract class CommonUtils {
    public static View inflate(ViewGroup group, int layoutId) {
        return WearCastsUtils.inflateViewInGroup(group, layoutId);
    }

    public static void showSnackbar(View view, View anchor, String text) {
        WearCastsUtils.showSnackbar(view, anchor, text);
    }

    public static Handler getHandler() {
        return WearCastsUtils.getMainHandler();
    }

    public static void vibrate(Activity activity, int duration) {
        WearCastsUtils.vibrate(activity, duration);
    }

    public static Drawable getDrawable(Activity activity, int resId) {
        return WearCastsUtils.getDrawable(activity, resId);
    }

    public static Bundle toBundle(HashMap data) {
        return WearCastsUtils.toBundle(data);
    }

    public static ArrayList getEpisodeIds(ItemInfo item) {
        return WearCastsUtils.getIdList(item);
    }

    public static void deleteEpisode(Activity activity, ItemInfo item) {
        WearCastsUtils.removeCustomRadio(activity, item);
    }

    public static boolean isPremium(android.content.Context context) {
        return WearCastsUtils.isPremium(context);
    }

    public static void showSnackBar(View view, View anchor, String text) {
        WearCastsUtils.showSnackbar(view, anchor, text);
    }

    /** Puts the data item for the watch on the data layer. */
    public static void sendToWatch(android.content.Context context, com.google.android.gms.wearable.PutDataMapRequest request) {
        com.google.android.gms.wearable.Wearable.getDataClient(context).putDataItem(request.asPutDataRequest());
    }

    public static <T> void executeAsync(Callable<T> callable, ResultCallback<T> callback) {
        WearCastsUtils.runAsync(callable, callback);
    }

    public static boolean isValidUrl(String url) {
        return WearCastsUtils.isValidUrl(url);
    }

    public static void cancelNotification(android.content.Context context, int id) {
        app.media.util.NotificationHelper.cancelNotification(context, id);
    }

    public static void showWatchNotConnected(Activity activity) {
        WearCastsUtils.showToast(activity, activity.getString(com.eldetor.wearcasts.R.string.button_text_no_device));
    }

    public static <T> void checkNetwork(Callable<T> callable, ResultCallback<T> callback) {
        WearCastsUtils.runAsync(callable, callback);
    }
}
