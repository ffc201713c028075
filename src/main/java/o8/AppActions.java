package o8;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.core.app.NotificationCompat;
import androidx.wear.widget.ConfirmationOverlay;
import androidx.wear.widget.CurvedTextView;
import androidx.wear.widget.drawer.WearableDrawerView;

import app.download.DownloadHelper;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import app.media.util.AppFiles;
import app.media.util.NotificationHelper;
import app.media.util.WearCastsUtils;

import com.eldetor.wearcasts.Activities.MainActivity;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.PrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import data.EpisodeDao;
import q8.Episode;
import q8.Prefs;
import tasks.NetworkSyncTask;
import utils.AppUtils;
import utils.PrefKeys;

/**
 * The watch's actions shared by its screens: messages, drawers, the high-bandwidth network, the
 * ambient info line, downloads and local files, and what it sends the phone.
 */
public abstract class AppActions {

    /**
     * The watch writes under "/watch_N"; the phone's listeners read paths holding "/watch". Unlike
     * the phone's sendDataItem, an empty list is sent too: the phone reads each list it asks for.
     */
    @SuppressWarnings("unchecked")
    public static void sendToPhone(Context context, HashMap<String, Object> data) {
        PutDataMapRequest request = PutDataMapRequest.create("/watch_" + WearCastsUtils.randomIntInRange(1, 5));
        DataMap map = request.getDataMap();
        data.forEach((key, value) -> {
            if (value instanceof String) map.putString(key, (String) value);
            else if (value instanceof Integer) map.putInt(key, (Integer) value);
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof Long) map.putLong(key, (Long) value);
            else if (value instanceof Float) map.putFloat(key, (Float) value);
            else if (value instanceof float[]) map.putFloatArray(key, (float[]) value);
            else if (value instanceof Asset) map.putAsset(key, (Asset) value);
            else if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof String)
                map.putStringArrayList(key, new ArrayList<>((List<String>) value));
            else if (value instanceof List) map.putIntegerArrayList(key, new ArrayList<>((List<Integer>) value));
        });
        map.putString("__time", java.time.LocalDateTime.now().toString());
        Wearable.getDataClient(context).putDataItem(request.asPutDataRequest());
    }

    /* Messages */

    public static void showMessage(Context context, String message) {
        WearCastsUtils.showToast(context, message);
    }

    /** Shown for about the given milliseconds: a long toast from 2.5 s on. */
    public static void showMessage(Context context, String message, int durationMs) {
        WearCastsUtils.showToast(context, message, durationMs >= 2500 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static void showError(Context context, String message) {
        showOverlay(context, ConfirmationOverlay.FAILURE_ANIMATION, message);
    }

    public static void showConfirmation(Context context, String message) {
        showOverlay(context, ConfirmationOverlay.SUCCESS_ANIMATION, message);
    }

    public static void showAlert(Context context, String message) {
        showOverlay(context, ConfirmationOverlay.FAILURE_ANIMATION, message);
    }

    /** The Wear "continue on phone" animation. */
    public static void showOpenOnPhone(Context context) {
        showOverlay(context, ConfirmationOverlay.OPEN_ON_PHONE_ANIMATION, null);
    }

    /** A Wear confirmation overlay on an open activity, else a toast with the message. */
    private static void showOverlay(Context context, int type, String message) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            ConfirmationOverlay overlay = new ConfirmationOverlay().setType(type);
            if (message != null)
                overlay.setMessage((CharSequence) message);
            overlay.showOn((Activity) context);
        } else if (message != null) {
            WearCastsUtils.showToast(context, message);
        }
    }

    /* Drawers */

    public static void closeDrawer(WearableDrawerView drawer) {
        if (drawer != null)
            drawer.getController().closeDrawer();
    }

    public static void hideDrawer(WearableDrawerView drawer) {
        closeDrawer(drawer);
    }

    /** The pages moved under a drawer (the watch's directory): the drawer peeks, so its actions are found. */
    public static void updateDrawer(WearableDrawerView drawer) {
        if (drawer != null)
            drawer.getController().peekDrawer();
    }

    /* High-bandwidth network */

    /** An unmetered Wi-Fi network, as a Wear app asks for large downloads. */
    public static NetworkRequest getNetworkRequest(Context context) {
        return new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
    }

    public static NetworkRequest buildNetworkRequest(Context context) {
        return getNetworkRequest(context);
    }

    /** Gives the requested network back; a null or already released callback is ignored. */
    public static void releaseNetwork(ConnectivityManager connectivityManager, ConnectivityManager.NetworkCallback callback) {
        if (connectivityManager == null || callback == null)
            return;
        connectivityManager.bindProcessToNetwork(null);
        try {
            connectivityManager.unregisterNetworkCallback(callback);
        } catch (IllegalArgumentException e) {
            // not registered, or already released
        }
    }

    public static void unregisterNetworkCallback(ConnectivityManager connectivityManager, ConnectivityManager.NetworkCallback callback) {
        releaseNetwork(connectivityManager, callback);
    }

    /* Bluetooth */

    public static boolean isBluetoothEnabled(Context context) {
        return AppUtils.isBluetoothEnabled(context);
    }

    /** The user asked for it, Bluetooth is on and its settings can be opened. */
    public static boolean shouldOpenBluetoothSettings(Context context) {
        return Prefs.getBoolean(context, "pref_download_open_bluetooth_settings") && AppUtils.canOpenBluetooth(context);
    }

    public static void openBluetoothSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            WearCastsUtils.showToast(context, context.getString(R.string.open_url_error));
        }
    }

    /* Ambient info */

    /** The curved line: the date (on unless turned off), then, while the weather is shown, the temperature (and feels-like and humidity) the Weather worker stored. */
    public static void updateAmbientInfo(Context context, CurvedTextView textView) {
        if (textView == null)
            return;
        StringBuilder text = new StringBuilder();
        if (Prefs.getBoolean(context, "pref_display_ambient_date", true))
            text.append(new java.text.SimpleDateFormat("EEE d MMM", java.util.Locale.getDefault()).format(new java.util.Date())).append("  ");
        if (Prefs.getBoolean(context, "pref_display_weather_ambient") && Prefs.contains(context, "current_weather_temp")) {
            text.append(Prefs.getInt(context, "current_weather_temp")).append('°');
            if (Prefs.contains(context, "current_weather_feels_like"))
                text.append(" / ").append(Prefs.getInt(context, "current_weather_feels_like")).append('°');
            if (Prefs.contains(context, "current_weather_humidity"))
                text.append("  ").append(Prefs.getInt(context, "current_weather_humidity")).append('%');
        }
        textView.setText(text.toString().trim());
        textView.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** The battery percent from the sticky battery broadcast, while the battery level is shown; the image takes it as its level. */
    public static void updateBatteryLevel(Context context, TextView textView, ImageView imageView) {
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0 || !Prefs.getBoolean(context, "pref_display_ambient_battery_level")) {
            if (textView != null)
                textView.setVisibility(View.GONE);
            if (imageView != null)
                imageView.setVisibility(View.GONE);
            return;
        }
        int percent = Math.round(level * 100f / scale);
        if (textView != null) {
            textView.setText(percent + "%");
            textView.setVisibility(View.VISIBLE);
        }
        if (imageView != null) {
            imageView.setImageLevel(percent);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    public static void updateBatteryInfo(Context context, TextView textView, ImageView imageView) {
        updateBatteryLevel(context, textView, imageView);
    }

    /** Shown while weather alerts are on and the Weather worker flagged snow, rain, heat, cold or humidity. */
    public static void updateWeatherAlert(Context context, ImageView imageView) {
        if (imageView == null)
            return;
        boolean alert = Prefs.getBoolean(context, "pref_display_weather_alerts") && (
                Prefs.getBoolean(context, "weather_alert_snow")
                || Prefs.getBoolean(context, "weather_alert_rain")
                || Prefs.getBoolean(context, "weather_alert_high_temp")
                || Prefs.getBoolean(context, "weather_alert_low_temp")
                || Prefs.getBoolean(context, "weather_high_humidity"));
        imageView.setVisibility(alert ? View.VISIBLE : View.GONE);
    }

    /* Downloads and local files */

    /** Deletes the episode's downloaded file and marks it not downloaded. */
    public static void deleteDownload(Context context, Episode episode) {
        if (episode == null)
            return;
        File file = AppFiles.getEpisodeFile(context, episode);
        if (file.exists())
            file.delete();
        EpisodeDao.updateField(context, episode, "download_status", context.getResources().getInteger(R.integer.download_status_not_downloaded));
    }

    /** Deletes a file the user put on the watch, with the position, duration, speed and volume kept for it. */
    public static void deleteLocalFile(Context context, String path) {
        if (path == null)
            return;
        File file = new File(path);
        if (file.exists())
            file.delete();
        String key = new File(path).getName();
        PrefsHelper.removeAll(context, Arrays.asList(
                AppFiles.getPositionPrefKey(key), AppFiles.getDurationPrefKey(key),
                AppFiles.getSpeedPrefKey(key), AppFiles.getVolumePrefKey(key)));
    }

    /* Phone and sync */

    /** Hands the episode to the phone's player (the "_syncepisode_to_phone" item SyncService reads). */
    public static void playOnPhone(Context context, Episode episode, int playlistId) {
        if (episode == null)
            return;
        HashMap<String, Object> data = new HashMap<>();
        data.put("_syncepisode_to_phone", true);
        data.put("clear", false);
        data.put("auto_play", true);
        data.put("playlistid", playlistId);
        data.put("title", episode.getTitle());
        data.put("display_title", episode.getTitle());
        data.put("position", episode.getHeight());
        data.put("duration", episode.getDuration());
        data.put("start_position", episode.getPositionSeconds());
        data.put("episodeid", episode.getWidth());
        data.put("podcastid", episode.getPages());
        data.put("volume_level", episode.getBonus());
        data.put("playback_speed", episode.getZoom());
        data.put("percentage_played", episode.getSpeed());
        data.put("url", episode.getImageUrl() != null ? episode.getImageUrl().toString() : null);
        data.put("download_status", episode.getLimit());
        data.put("file_path", episode.getSummary());
        Feed podcast = episode.getCallback();
        if (podcast != null) {
            data.put("podcast_title", podcast.getTitle());
            data.put("site_url", podcast.getLink() != null ? podcast.getLink().toString() : null);
            data.put("thumb", podcast.getThumbnailUrl() != null ? podcast.getThumbnailUrl().toString() : null);
        }
        sendToPhone(context, data);
    }

    /** Sends the watch's settings as the "_settings_watch" item the phone's SyncService stores. */
    public static void syncSettings(Context context) {
        sendToPhone(context, settingsMap(context));
    }

    private static HashMap<String, Object> settingsMap(Context context) {
        int skip = context.getResources().getInteger(R.integer.default_playback_skip);
        HashMap<String, Object> data = new HashMap<>();
        data.put("_settings_watch", true);
        data.put("skip_back", Prefs.getStringAsInt(context, "pref_playback_skip_back", skip));
        data.put("skip_forward", Prefs.getStringAsInt(context, "pref_playback_skip_forward", skip));
        data.put("header_color", Prefs.getInt(context, "pref_header_color"));
        data.put("home_screen", Prefs.getIntFromString(context, "pref_display_home_screen", context.getResources().getInteger(R.integer.default_home_screen)));
        data.put("playback_continuous_playback", Prefs.getBoolean(context, "pref_playback_continuous_playback"));
        data.put("auto_sleep_timer", Prefs.getBoolean(context, "pref_playback_auto_sleep_timer"));
        data.put("auto_sleep_timer_start", Prefs.getStringAsInt(context, "pref_playback_auto_sleep_timer_start"));
        data.put("auto_sleep_timer_end", Prefs.getStringAsInt(context, "pref_playback_auto_sleep_timer_end"));
        data.put("sort_order_playlist_custom", Prefs.getInt(context, "pref_playlist_custom_sort_order"));
        data.put("local_sort_order", Prefs.getInt(context, "pref_local_sort_order"));
        data.put("sort_order_podcasts", Prefs.getInt(context, "pref_display_podcasts_sort_order"));
        data.put("playback_speed", Prefs.getFloat(context, "pref_playback_speed", 1.0f));
        data.put("swipe_action", Prefs.getInt(context, "pref_episodes_swipe_action"));
        data.put("local_save_position", Prefs.getBoolean(context, "pref_local_save_position", true));
        data.put("local_playback_speed", Prefs.getFloat(context, "pref_local_playback_speed", 0f));
        data.put("repeat_playback", Prefs.getInt(context, "repeat_playback"));
        data.put("hide_played_episodes", Prefs.getBoolean(context, "pref_episodes_hide_played"));
        data.put("auto_center", Prefs.getBoolean(context, "pref_playlist_center_playing"));
        data.put("podcast_show_advanced_settings", Prefs.getBoolean(context, "pref_podcast_show_advanced_settings"));
        data.put("downloads_all_not_downloaded", Prefs.getBoolean(context, "pref_downloads_all_not_downloaded"));
        data.put("show_downloaded_episodes", Prefs.getBoolean(context, "pref_display_show_downloaded_episodes"));
        data.put("local_delete_onend", Prefs.getBoolean(context, "pref_local_delete_onend"));
        data.put("local_delete_skip", Prefs.getBoolean(context, "pref_local_delete_skip"));
        data.put("playback_continuous_skip", Prefs.getBoolean(context, "pref_playback_continuous_skip"));
        data.put("auto_download_alert_shown", Prefs.getBoolean(context, "auto_download_alert_shown"));
        data.put("playback_reminder_time", Prefs.getInt(context, "pref_playback_reminder_time"));
        data.put("playback_reminder_time_seconds", Prefs.getInt(context, "pref_playback_reminder_time_seconds"));
        data.put("save_volume_level", Prefs.getBoolean(context, "pref_playback_save_volume_level"));
        // unset, the level the watch uses (its screen and the player: 4 below the maximum), not 0
        data.put("default_volume_level", Prefs.getInt(context, "pref_default_volume_level", ((android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC) - 4));
        data.put("download_complete_sound", Prefs.getBoolean(context, "pref_download_complete_sound", true));
        data.put("skip_silence", Prefs.getBoolean(context, "pref_playback_skip_silence"));
        data.put("local_skip_silence", Prefs.getBoolean(context, "pref_local_skip_silence"));
        data.put("watch_manufacturer", Build.MANUFACTURER);
        data.put("auto_mark_played", Prefs.getInt(context, "pref_episodes_auto_mark_played"));
        data.put("episodes_sort_order", EpisodeDao.getEpisodeSortOrder(context, 0));
        data.put("episode_limit", Prefs.getInt(context, "pref_episode_limit"));
        data.put("sort_order_radio", Prefs.getInt(context, "sort_order_radio"));
        data.put("initialDownload", Prefs.getBoolean(context, "initialDownload", true));
        return data;
    }

    /** The phone shows its playlists again ("_refresh_vp"). */
    public static void refreshPlaylists(Context context) {
        HashMap<String, Object> data = new HashMap<>(1);
        data.put("_refresh_vp", true);
        sendToPhone(context, data);
    }

    /** Fetches the podcast's feed and its thumbnail for the episode. */
    public static void refreshPodcast(Context context, Feed podcast, int podcastId, int episodeId) {
        DownloadHelper.loadPodcastThumb(context, podcast, episodeId);
    }

    /**
     * Tells the phone the playlist's shuffle setting: it goes with the other settings, since the
     * phone stores every setting of a "_settings_watch" item (as pref_<id>_shuffle_playback).
     */
    public static void updatePlaylistShuffle(Context context, int playlistId, boolean reboot) {
        HashMap<String, Object> data = settingsMap(context);
        data.put("playlistid", playlistId);
        data.put("shuffle_playback", Prefs.getBoolean(context, "pref_" + playlistId + "_shuffle_playback"));
        data.put("reboot", reboot);
        sendToPhone(context, data);
    }

    /* Playback */

    /**
     * The speed shown for the episode, in the order EpisodeActivity looks it up: the local file's
     * own, the episode's, the podcast's, then the app's. "1.5f" gives "1.5".
     */
    public static String getPlaybackSpeed(Context context, Episode episode) {
        String speed = null;
        if (episode.getSummary() != null && Prefs.contains(context, PrefKeys.getPlaybackSpeedKey(episode.getTitle())))
            speed = Prefs.getString(context, PrefKeys.getPlaybackSpeedKey(episode.getTitle()));
        else if (Prefs.contains(context, "pref_" + episode.getWidth() + "_playback_speed"))
            speed = Prefs.getString(context, "pref_" + episode.getWidth() + "_playback_speed");
        else if (Prefs.contains(context, "pref_" + episode.getPages() + "_playback_speed"))
            speed = Prefs.getString(context, "pref_" + episode.getPages() + "_playback_speed");
        else if (Prefs.contains(context, "pref_playback_speed"))
            speed = Prefs.getString(context, "pref_playback_speed");
        try {
            return String.valueOf(speed == null ? 1.0f : Float.parseFloat(speed.trim()));
        } catch (NumberFormatException e) {
            return "1.0";
        }
    }

    /**
     * MediaPlayerService reads its playback settings (continuous skip, volume, alternative
     * controls) at each use, so only the media tile, which shows them, is redrawn.
     */
    public static void updatePlayback(Context context) {
        AppUtils.refreshTiles(context);
    }

    /* Settings screens */

    /** The position of value in values (numbers by value); 0 (the first entry) when absent, so it is always an index. */
    public static int indexOf(String[] values, Object value) {
        if (values == null || value == null)
            return 0;
        String text = String.valueOf(value);
        for (int i = 0; i < values.length; i++) {
            if (Objects.equals(values[i], text))
                return i;
        }
        // a number stored as a number ("1.5") matches its entry by value ("1.5f")
        for (int i = 0; i < values.length; i++) {
            try {
                if (Float.parseFloat(values[i].trim()) == Float.parseFloat(text.trim()))
                    return i;
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    /** Scrolls to the row the settings screen asked to show, flashes it once, and forgets it. */
    public static void highlightView(Context context, View view, NestedScrollView scrollView) {
        PrefsHelper.remove(context, "highlight_setting_view_id");
        if (view == null || scrollView == null)
            return;
        scrollView.smoothScrollTo(0, view.getTop());
        view.setPressed(true);
        view.postDelayed(() -> view.setPressed(false), 500);
    }

    /** The start screen reloads its playlist pages when it shows again (it reads refresh_vp). */
    public static void refresh(Context context) {
        Prefs.put(context, "refresh_vp", true);
    }

    /** The theme picked in the display settings (premium only), else the default theme. */
    public static int getThemeId(Context context) {
        int themeDefault = context.getResources().getInteger(R.integer.theme_default);
        return AppUtils.isPremium(context) ? Prefs.getInt(context, "pref_theme", themeDefault) : themeDefault;
    }

    public static void openUrl(Context context, String url) {
        WearCastsUtils.openUrl(context, url);
    }

    /** Counts a visit of the episode screen (the count the start screen also keeps, up to 100). */
    public static void trackUsage(Context context) {
        int visits = PrefsHelper.getVisits(context);
        if (visits < 100)
            PrefsHelper.setVisits(context, visits + 1);
    }

    /* Start of the app */

    /** Empties the temporary folder left from the last run. */
    public static void cleanUp(Context context) {
        File[] files = AppFiles.listRegularFilesAt(AppFiles.getTempDirPath(context));
        if (files != null) {
            for (File file : files)
                file.delete();
        }
    }

    /** Makes the folders downloads, artwork and temporary files go to. */
    public static void initialize(Context context) {
        List<String> dirs = new ArrayList<>(Arrays.asList(AppFiles.getEpisodeDirPath(context), AppFiles.getArtDirPath(context),
                AppFiles.getEpisodeLogoDirPath(context), AppFiles.getPodcastLogoDirPath(context),
                AppFiles.getPodcastThumbDirPath(context), AppFiles.getTempDirPath(context)));
        for (String dir : dirs)
            new File(dir).mkdirs();
    }

    /**
     * At the watch's start: Maintenance's periodic run, the charging receiver, the periodic podcast
     * sync while updates are on and a sync now when "sync on start" is on (the weather is scheduled
     * by the ambient settings).
     */
    public static void schedule(Context context) {
        // Maintenance does its work only between midnight and 6 am, so it is run every few hours
        androidx.work.PeriodicWorkRequest maintenance = new androidx.work.PeriodicWorkRequest.Builder(com.eldetor.wearcasts.Services.Maintenance.class,
                context.getResources().getInteger(R.integer.worker_maintenance_hours), java.util.concurrent.TimeUnit.HOURS)
                .setInitialDelay(context.getResources().getInteger(R.integer.worker_maintenance_hours), java.util.concurrent.TimeUnit.HOURS).build();
        androidx.work.WorkManager.getInstance(context).enqueueUniquePeriodicWork("maintenance", androidx.work.ExistingPeriodicWorkPolicy.KEEP, maintenance);
        if (Prefs.getBoolean(context, "updatesEnabled", true))
            WorkCanceller.schedulePodcastSync(context);
        if (Prefs.isEnabled(context, "syncOnStart"))
            WorkCanceller.startManualSync(context);
        // Power connected reaches no manifest receiver: ChargingReceiver is registered once for the app's run
        if (chargingContext != context.getApplicationContext()) {
            chargingContext = context.getApplicationContext();
            androidx.core.content.ContextCompat.registerReceiver(chargingContext, new com.eldetor.wearcasts.Receivers.ChargingReceiver(),
                    new IntentFilter(Intent.ACTION_POWER_CONNECTED), androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private static Context chargingContext;

    /**
     * DOWNLOAD_COMPLETE: the watch's episode keeps the download's final status, and the download joins the batch
     * (downloads_batch). When it was the last download the user feels it (the download-complete setting), unless the
     * downloads were started silently (charging, the night's run), and is told of the batch ("Notify when done").
     */
    public static void onDownloadComplete(Context context, long downloadId) {
        if (!EpisodeDao.recordDownload(context, downloadId))
            return;
        String batch = Prefs.getString(context, "downloads_batch", "") + downloadId + ",";
        if (utils.EpisodeStateUtils.hasDownloads(context)) {
            Prefs.put(context, "downloads_batch", batch);
            return;
        }
        // downloads that ended before their own DOWNLOAD_COMPLETE came end with this batch
        for (Episode queued : EpisodeDao.getDownloadQueue(context))
            if (queued.getDownloadId() > 0 && EpisodeDao.recordDownload(context, queued.getDownloadId()))
                batch += queued.getDownloadId() + ",";
        if (!Prefs.getBoolean(context, "silent_downloads") && Prefs.getBooleanOrDefault(context, "pref_download_complete_sound", true))
            AppUtils.signalCompletion(context);
        if (Prefs.getBooleanOrDefault(context, "pref_downloads_complete_notification", true))
            notifyDownloadsComplete(context, batch);
        Prefs.remove(context, "silent_downloads");
        Prefs.remove(context, "downloads_batch");
    }

    /**
     * A batch of downloads (their ids, each followed by a comma) ended: the watch's notification (a tap opens the
     * downloads page) and the phone's (_download_status), with the counts and titles of those downloaded and failed.
     */
    private static void notifyDownloadsComplete(Context context, String downloadIds) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (String id : downloadIds.split(","))
            ids.add(Integer.parseInt(id));
        ArrayList<String> succeeded = new ArrayList<>(), failed = new ArrayList<>(), lines = new ArrayList<>();
        int reason = 0;
        for (Episode episode : EpisodeDao.getEpisodesByDownloadIds(context, ids)) {
            if (episode.getDownloadStatus() == android.app.DownloadManager.STATUS_SUCCESSFUL) {
                succeeded.add(episode.getTitle());
            } else {
                failed.add(episode.getTitle());
                reason = utils.EpisodeStateUtils.getDownloadReason(context, episode.getDownloadId());
            }
        }
        lines.addAll(succeeded);
        for (String title : failed)
            lines.add(context.getString(R.string.download_failed_title, title));
        NotificationHelper.createChannel(context, ".downloadscomplete", R.string.notification_chanel_download_complete_label);
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("downloads_finished", true);
        NotificationCompat.Builder builder = NotificationHelper.newDefaultBuilder(context, ".downloadscomplete")
                .setContentTitle(NotificationHelper.getSummaryText(context, succeeded.size(), failed.size()))
                .setContentText(failed.isEmpty() ? null : NotificationHelper.statusSuffix(context, reason))
                .setStyle(NotificationHelper.createLinesStyle(lines))
                .setContentIntent(PendingIntent.getActivity(context, context.getResources().getInteger(R.integer.notification_download), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationHelper.postNotification(context, builder, context.getResources().getInteger(R.integer.notification_download));

        HashMap<String, Object> data = new HashMap<>();
        data.put("_download_status", true);
        data.put("downloads_succeeded_count", succeeded.size());
        data.put("downloads_failed_count", failed.size());
        data.put("downloads_failed_reason", reason);
        data.put("downloads_succeeded_titles", succeeded);
        data.put("downloads_failed_titles", failed);
        sendToPhone(context, data);
    }

    /* The watch's background work (ImportService, Maintenance, SyncWorker, SyncArt, the timers, tiles and receivers) */

    /** The same request as getNetworkRequest, for callers without a context. */
    public static NetworkRequest buildNetworkRequest() {
        return getNetworkRequest(null);
    }

    public static void sendData(Context context, HashMap<String, Object> data) {
        sendToPhone(context, data);
    }

    public static void sendCommand(Context context, HashMap<String, Object> data) {
        sendToPhone(context, data);
    }

    public static boolean canVibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator != null && vibrator.hasVibrator();
    }

    /** A message while no screen of the app may be open (a tile, a service): a toast. */
    public static void showErrorMessage(Context context, String message) {
        showError(context, message);
    }

    /** Deletes the episode's downloaded file; with markNotDownloaded its row says so too (else the caller writes it). */
    public static void deleteEpisodeFile(Context context, Episode episode, boolean markNotDownloaded) {
        if (episode == null)
            return;
        if (markNotDownloaded) {
            deleteDownload(context, episode);
        } else {
            File file = AppFiles.getEpisodeFile(context, episode);
            if (file.exists())
                file.delete();
        }
    }

    /**
     * The phone drops its copies of the episodes ("_auto_download" + "delete"); while it is not connected the
     * ids wait in phone_delete_download_episode_ids, which ImportService sends once it is.
     */
    public static void reportDeletedEpisodes(Context context, List<Episode> episodes) {
        ArrayList<String> ids = new ArrayList<>();
        for (Episode episode : episodes)
            ids.add(String.valueOf(episode.getEpisodeId()));
        if (ids.isEmpty())
            return;
        if (AppUtils.isPhoneConnected(context)) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("_auto_download", true);
            data.put("delete", true);
            data.put("episode_ids", ids);
            sendToPhone(context, data);
        } else {
            Set<String> pending = Prefs.getStringSet(context, "phone_delete_download_episode_ids");
            pending.addAll(ids);
            Prefs.put(context, "phone_delete_download_episode_ids", pending);
        }
    }

    /**
     * The episodes are handed to the phone to download for the watch ("_auto_download": ids, titles, media URLs);
     * while it is not connected they wait in the phone_download_episode_* settings ("|" between entries).
     */
    public static void sendEpisodes(Context context, List<Episode> episodes) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        for (Episode episode : episodes) {
            ids.add(String.valueOf(episode.getEpisodeId()));
            titles.add(episode.getTitle() != null ? episode.getTitle() : "");
            urls.add(episode.getMediaUrl() != null ? episode.getMediaUrl().toString() : "");
        }
        if (ids.isEmpty())
            return;
        if (AppUtils.isPhoneConnected(context)) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("_auto_download", true);
            data.put("episode_ids", ids);
            data.put("episode_titles", titles);
            data.put("episode_media_urls", urls);
            sendToPhone(context, data);
        } else {
            HashMap<String, Object> data = new HashMap<>();
            boolean pending = !Prefs.getString(context, "phone_download_episode_ids", "").isEmpty();
            data.put("phone_download_episode_ids", appendPending(context, "phone_download_episode_ids", ids, pending));
            data.put("phone_download_episode_titles", appendPending(context, "phone_download_episode_titles", titles, pending));
            data.put("phone_download_episode_media_urls", appendPending(context, "phone_download_episode_media_urls", urls, pending));
            Prefs.putAll(context, data);
        }
    }

    /** The entries waiting under the key, then the new ones ("|" between entries). */
    private static String appendPending(Context context, String key, List<String> values, boolean pending) {
        return (pending ? Prefs.getString(context, key, "") + "|" : "") + String.join("|", values);
    }

    /** Starts the episodes' downloads on the watch (NetworkSyncTask). */
    public static void downloadEpisodes(Context context, List<Episode> episodes) {
        AppUtils.executeAsync(new NetworkSyncTask(context, episodes), done -> AppUtils.refreshTiles(context));
    }

    public static void startDownloads(Context context, List<Episode> episodes) {
        downloadEpisodes(context, episodes);
    }

    /** The podcast's details and artwork are fetched again. */
    public static void updatePodcastInfo(Context context, Feed podcast, int podcastId, int episodeId) {
        refreshPodcast(context, podcast, podcastId, episodeId);
    }

    /** The listen-rewards run ended with the status ("payout", "payout_error", "under_minimum", ...): kept, and the phone is told. */
    public static void sendPayoutStatus(Context context, String status) {
        Prefs.put(context, "listen_rewards_payout_status", status);
        HashMap<String, Object> data = new HashMap<>();
        data.put("_listen_rewards_watch", true);
        data.put("payout_status", status);
        data.put("email", Prefs.getString(context, "listen_rewards_email_address"));
        data.put("last_run_date", Prefs.getString(context, "listen_rewards_last_run"));
        data.put("monthly_seconds", Prefs.getInt(context, "listen_time_monthly_seconds"));
        sendToPhone(context, data);
    }

    /** The watch's notification of new episodes, listing their titles (cancelled when the phone reports them read). */
    public static void notifyNewEpisodes(Context context, int count, ArrayList<String> titles) {
        String channelId = ".podcastsupdate";
        NotificationHelper.createChannel(context, channelId, R.string.notification_chanel_new_episodes_label);
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String title = context.getResources().getQuantityString(R.plurals.new_episodes_count, count, count);
        NotificationCompat.Builder builder = NotificationHelper.newBuilder(context, channelId)
                .setContentTitle(title)
                .setStyle(NotificationHelper.createLinesStyle(titles))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, context.getResources().getInteger(R.integer.new_episodes_watch_notification_id), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationHelper.postNotification(context, builder, context.getResources().getInteger(R.integer.new_episodes_watch_notification_id));
    }

    /** A sync found nothing new: the user is told, and the new-episodes notification goes. */
    public static void notifyNoNewEpisodes(Context context) {
        NotificationHelper.cancel(context, context.getResources().getInteger(R.integer.new_episodes_watch_notification_id));
        WearCastsUtils.getMainHandler().post(() -> WearCastsUtils.showToast(context, context.getString(R.string.alert_no_new_episodes)));
    }

    /** The podcasts changed: the phone shows its pages again and the start screen reloads its pages. */
    public static void notifyPodcastsChanged(Context context) {
        refresh(context);
        refreshPlaylists(context);
    }

    /** The screens reload their pages when shown again, and the tiles are redrawn. */
    public static void refreshViews(Context context) {
        refresh(context);
        AppUtils.refreshTiles(context);
    }

    /* Members the watch's settings and download screens call. */

    public static void showToast(Context context, String message) {
        AppUtils.showToast(context, message);
    }

    /** A setting that changes the lists (hidden played episodes, local files) changed: the pages reload, the tiles redraw. */
    public static void refreshContent(Context context) {
        refreshViews(context);
    }

    /** A display setting changed: the pages reload when shown again, the tiles redraw. */
    public static void refreshDisplay(Context context) {
        refreshViews(context);
    }

    /** The episode lists reload when shown again. */
    public static void refreshEpisodes(Context context) {
        refresh(context);
    }

    /** The podcasts page reloads when shown again (e.g. with or without the podcasts that have no episodes). */
    public static void refreshPodcasts(Context context) {
        refresh(context);
    }

    /** A playback setting of the local files changed: the player reads it at its next use, the media tile shows it. */
    public static void refreshPlayer(Context context) {
        updatePlayback(context);
    }

    public static void syncPreferences(Context context) {
        syncSettings(context);
    }

    public static void queueDownloads(Context context, List<Episode> episodes) {
        downloadEpisodes(context, episodes);
    }

    /** The bytes of the files under the folder, subfolders included; 0 for a missing folder. */
    public static long getDirectorySize(String path) {
        return path == null ? 0L : getSize(new File(path));
    }

    private static long getSize(File file) {
        if (!file.isDirectory())
            return file.length();
        long size = 0L;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files)
                size += getSize(child);
        }
        return size;
    }

    /**
     * Deletes the files the app may delete itself, leaving the one the player has loaded (PrefKeys.isFileInUse),
     * each with the position, duration, speed and volume kept for it; gives how many were deleted. Files in the
     * shared folders that the system keeps for their owner stay (from Android 11 the caller asks the user).
     */
    public static int deleteFiles(Context context, List<File> files) {
        int count = 0;
        for (File file : files) {
            if (file == null || !file.isFile() || PrefKeys.isFileInUse(context, file.getPath()))
                continue;
            deleteLocalFile(context, file.getPath());
            if (!file.exists())
                count++;
        }
        if (count > 0)
            refreshViews(context);
        return count;
    }

    /**
     * There is no analytics service in this build: the event is only written to the debug log (AppUtils.log),
     * and nothing leaves the watch.
     */
    public static void logEvent(Context context, HashMap<String, Object> parameters) {
        AppUtils.log(context, "event " + parameters);
    }
}
