package utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.wear.input.WearableButtons;
import androidx.wear.tiles.TileService;

import app.media.util.WearCastsUtils;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.EpisodesTileService;
import com.eldetor.wearcasts.Services.MediaTileService;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.eldetor.wearcastslibrary.ResultCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import o8.AppActions;
import q8.Episode;

/**
 * The watch's general helpers: hands on to WearCastsUtils where it has the member, and the
 * watch-only checks (buttons, Bluetooth, maker, playback) written here.
 */
public abstract class AppUtils {
    /** Whole numbers without grouping: the weather temperatures and the listen-rewards amounts. */
    public static final DecimalFormat numberFormat = WearCastsUtils.intFormat;

    public static <T> void executeAsync(Callable<T> callable, ResultCallback<T> callback) {
        WearCastsUtils.runAsync(callable, callback);
    }

    public static <T> void runAsync(Callable<T> callable, ResultCallback<T> callback) {
        WearCastsUtils.runAsync(callable, callback);
    }

    public static Handler getMainHandler() {
        return WearCastsUtils.getMainHandler();
    }

    public static Handler getHandler() {
        return WearCastsUtils.getMainHandler();
    }

    public static Handler createHandler() {
        return WearCastsUtils.getMainHandler();
    }

    /** Clears a handler's pending work, or gives a new main-looper handler for null. */
    public static Handler resetHandler(Handler handler) {
        return WearCastsUtils.clearHandler(handler);
    }

    public static Handler obtainHandler(Handler handler) {
        return WearCastsUtils.clearHandler(handler);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return WearCastsUtils.getDrawable(context, resId);
    }

    public static void showToast(Context context, String message) {
        WearCastsUtils.showToast(context, message);
    }

    public static void showToast(Context context, String message, int length) {
        WearCastsUtils.showToast(context, message, length);
    }

    public static void showMessage(Context context, String message) {
        WearCastsUtils.showMessage(context, message);
    }

    public static void vibrate(Context context) {
        WearCastsUtils.vibrate(context);
    }

    public static void hideKeyboard(Activity activity) {
        WearCastsUtils.hideKeyboard(activity);
    }

    public static boolean isVisible(View view) {
        return WearCastsUtils.isVisible(view);
    }

    public static Bundle toBundle(HashMap data) {
        return WearCastsUtils.toBundle(data);
    }

    public static Intent createIntent(Context context, Class cls, int flags, HashMap args) {
        return WearCastsUtils.createIntentWithFlags(context, cls, flags, args);
    }

    public static boolean isPremium(Context context) {
        return WearCastsUtils.isPremium(context);
    }

    public static boolean isPremiumSelect(Context context) {
        return WearCastsUtils.isPremiumSelect(context);
    }

    /** The paid "select" tier (synced from the phone's purchase), which unlocks playback speed. */
    public static boolean isUnlocked(Context context) {
        return WearCastsUtils.isPremiumSelected(context);
    }

    public static void restartApp(Activity activity) {
        WearCastsUtils.restartApp(activity);
    }

    /** A haptic tick on the activity's window, or a short vibration without one. */
    public static void performFeedback(Context context) {
        if (context instanceof Activity && ((Activity) context).getWindow() != null)
            ((Activity) context).getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        else
            WearCastsUtils.vibrate(context, 20);
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Two or more multi-function buttons besides the power button. */
    public static boolean hasAllButtons(Context context) {
        return WearableButtons.getButtonCount(context) >= 2;
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Whether some activity answers the Bluetooth settings intent. */
    public static boolean hasBluetoothSettings(Context context) {
        return new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).resolveActivity(context.getPackageManager()) != null;
    }

    /** Bluetooth is on and its settings can be opened (to turn it off so Wi-Fi carries downloads). */
    public static boolean canOpenBluetooth(Context context) {
        return isBluetoothEnabled(context) && hasBluetoothSettings(context);
    }

    /** Nothing is playing through the music stream. */
    public static boolean isPlaybackPaused(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager == null || !audioManager.isMusicActive();
    }

    /** The amount earned: price is per minute listened. */
    public static float calculateEarnings(long secondsListened, float price) {
        return (secondsListened / 60f) * price;
    }

    /** The settings changed on the watch: the phone gets them. */
    public static void notifySettingsChanged(Context context) {
        AppActions.syncSettings(context);
    }

    /** Asks the system to redraw both tiles. */
    public static void refreshTiles(Context context) {
        TileService.getUpdater(context).requestUpdate(MediaTileService.class);
        TileService.getUpdater(context).requestUpdate(EpisodesTileService.class);
    }

    public static void showPlayStoreError(Context context) {
        WearCastsUtils.showToast(context, context.getString(R.string.open_url_error));
    }

    /** The screen is closing, so the dialog it was about to show is dropped; the user feels it. */
    public static void handleFinishing(Context context) {
        WearCastsUtils.vibrate(context);
    }

    /* Members the watch's background work calls. */

    /** Amounts of money, two decimals: the listen-rewards payout. */
    public static final DecimalFormat currencyFormat = new DecimalFormat("0.00");

    /** A command from the phone was carried out: the user feels it on the watch. */
    public static void signalCompletion(Context context) {
        performFeedback(context);
    }

    /** A tile's or a background action ended: the tiles show its result, and the user feels it. */
    public static void finishAction(Context context) {
        refreshTiles(context);
        performFeedback(context);
    }

    public static boolean isPhoneConnected(Context context) {
        return WearCastsUtils.isPhoneConnected(context);
    }

    /** The episodes' ids, in the list's order. */
    public static ArrayList<Integer> getEpisodeIds(List<Episode> episodes) {
        return WearCastsUtils.toIdList(episodes);
    }

    public static Intent buildIntent(Context context, Class cls, int flags, HashMap args) {
        return createIntent(context, cls, flags, args);
    }

    public static Intent getIntent(Context context, Class cls, int flags, HashMap args) {
        return createIntent(context, cls, flags, args);
    }

    public static Intent createIntent(Context context, Class cls, int flags, Map args) {
        return createIntent(context, cls, flags, args == null ? null : new HashMap(args));
    }

    /* Premium tiers, as the phone's purchases set them on the watch ("_premium"); the billing stand-in answers unpaid. */

    /** Premium Plus (listen rewards). */
    public static boolean isPlus(Context context) {
        return PrefsHelper.getBoolean2(context, "premium_plus");
    }

    /** The full premium. */
    public static boolean isFull(Context context) {
        return isPremium(context);
    }

    /** The "select" tier. */
    public static boolean isSelect(Context context) {
        return isUnlocked(context);
    }

    /** Listen rewards run only for a Premium Plus user. */
    public static boolean isListenRewardsEnabled(Context context) {
        return isPlus(context);
    }

    /** The payout for the seconds listened at the price per minute. */
    public static float calculatePayout(int secondsListened, float price) {
        return calculateEarnings(secondsListened, price);
    }

    public static void log(Context context, String message) {
        WearCastsUtils.logDebug(context, message);
    }

    public static void logError(Context context, String title, String message) {
        WearCastsUtils.logDebug(context, title, message);
    }

    /** From min up to, not including, max. */
    public static int randomNumber(int min, int max) {
        return WearCastsUtils.randomIntInRange(min, max);
    }

    public static Handler mainHandler() {
        return WearCastsUtils.getMainHandler();
    }

    public static <T> void runTask(Callable<T> callable, ResultCallback<T> callback) {
        WearCastsUtils.runAsync(callable, callback);
    }

    /** Downloads were started (or handed to the download screen): the tiles show the new download state. */
    public static void updateNetworkState(Context context) {
        refreshTiles(context);
    }

    /** A screen that waited for a network closes without one: the tiles show the download state again. */
    public static void clearNetworkState(Context context) {
        updateNetworkState(context);
    }

    /**
     * An OPML import has finished: the start screen reloads its pages, the phone shows its podcasts again and
     * the tiles are redrawn.
     */
    public static void completeOpmlImport(Context context) {
        PrefsHelper.putValue(context, "refresh_vp", true);
        AppActions.refreshPlaylists(context);
        refreshTiles(context);
    }

    /* Members the watch's settings and download screens call. */

    /** The settings changed on the watch: the phone gets them (the same as notifySettingsChanged). */
    public static void notifySettingChanged(Context context) {
        notifySettingsChanged(context);
    }

    /** The ambient and weather settings changed: the tiles, which show them, are redrawn. */
    public static void refreshWidgets(Context context) {
        refreshTiles(context);
    }

    public static void showErrorMessage(Context context, String message) {
        AppActions.showErrorMessage(context, message);
    }

    /** The tag of the spinner showProgress lays over a screen. */
    private static final String PROGRESS_TAG = "app_progress";

    /**
     * Shows a spinner in the middle of the screen while it waits (for the Wi-Fi or Bluetooth settings, or a
     * download to be queued); once only, however often it is called.
     */
    public static void showProgress(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null || content.findViewWithTag(PROGRESS_TAG) != null)
            return;
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        progressBar.setTag(PROGRESS_TAG);
        content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public static View inflateLayout(Context context, int layoutId) {
        return WearCastsUtils.inflateView(context, layoutId);
    }

    /** A large screen in Android's sense (screen layout size LARGE or more). */
    public static boolean isLargeScreen() {
        return android.content.res.Resources.getSystem().getConfiguration().isLayoutSizeAtLeast(android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE);
    }
}
