/*
 * Runs app startup work each time it is called. On the first visit, with a counter of zero, it
 * creates the media directories, schedules background syncs, stores a default volume, creates two
 * notification channels and sends keyword settings. Every run then refreshes the search and
 * watchlist launcher shortcuts, raises the visit counter, checks purchases in the background and
 * restarts downloads. When the purchase check finishes, scheduleReport posts reportPremiumState
 * three seconds later on the main handler. That method stores the premium flags and posts
 * sendWatchSettings one second after.
 */
package podcast.tasks;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.core.graphics.drawable.IconCompat;

import com.eldetor.wearcasts.Activities.DirectoryActivity;
import com.eldetor.wearcasts.Activities.WatchlistActivity;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.BillingPurchaseChecker;
import com.eldetor.wearcastslibrary.PrefsHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import app.download.DownloadHelper;
import app.media.util.AppFiles;
import app.media.util.NotificationHelper;
import app.media.util.WearCastsUtils;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

public final class StartupTask implements Callable<Void> {
    private final Context context;

    public StartupTask(Context context) {
        this.context = context;
    }

    @Override
    public Void call() {
        int visits = PrefsHelper.getVisits(context);

        // The counter is only raised while below 100, so this branch runs only while the stored
        // count is zero.
        if (visits == 0) {
            File directory = new File(AppFiles.getArtDirPath(context));
            // mkdirs also creates missing parent directories; its boolean result is not checked.
            if (!directory.exists()) {
                directory.mkdirs();
            }

            directory = new File(AppFiles.getCoverDirPath(context));
            if (!directory.exists()) {
                directory.mkdirs();
            }

            directory = new File(AppFiles.getPodcastThumbDirPath(context));
            if (!directory.exists()) {
                directory.mkdirs();
            }

            directory = new File(AppFiles.getEpisodeLogoDirPath(context));
            if (!directory.exists()) {
                directory.mkdirs();
            }

            directory = new File(AppFiles.getTempDirPath(context));
            if (!directory.exists()) {
                directory.mkdirs();
            }

            directory = new File(AppFiles.getCacheDirPath(context));
            if (!directory.exists()) {
                directory.mkdirs();
            }

            directory = new File(AppFiles.getPodcastLogoDirPath(context));
            if (!directory.exists()) {
                directory.mkdirs();
            }

            WearCastsUtils.scheduleRemoteContentSync(context);
            if (PrefsHelper.getBoolean2(context, "pref_watchlist_auto_update")) {
                // Sync scheduling here passes the application context rather than the given
                // context.
                DownloadHelper.scheduleWatchlistSync(context.getApplicationContext());
            }

            if (PrefsHelper.getBoolean2(context, "pref_keywords_external")) {
                DownloadHelper.scheduleExternalKeywordsSync(context.getApplicationContext());
            }

            // The default volume is the music stream maximum minus four, so a maximum of 15 stores
            // 11. A maximum below four would store a negative value.
            PrefsHelper.putValue(context, "pref_default_volume_level", ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 4);
            NotificationHelper.createChannel(context, ".newepisodes", R.string.notification_chanel_new_episodes_label);
            NotificationHelper.createChannel(context, ".downloadscomplete", R.string.notification_chanel_download_complete_label);
            DownloadHelper.sendKeywordSettings(context);
        }

        PrefsHelper.remove(context, "watchlist_keywords_count");
        Intent intent = new Intent(context, DirectoryActivity.class);
        intent.setAction("search_podcasts");
        // The shortcut ids "search" and "watchlist" are fixed, so pushing them on each start
        // updates the existing entries rather than adding new ones.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "search").
                setShortLabel(context.getString(R.string.title_search)).
                setIcon(IconCompat.createWithResource(context, R.drawable.ic_shortcut_search)).
                setIntent(intent).
                build();
        ShortcutManagerCompat.pushDynamicShortcut(context, shortcut);

        intent = new Intent(context, WatchlistActivity.class);
        intent.setAction("shortcut_watchlist");
        shortcut = new ShortcutInfoCompat.Builder(context, "watchlist").
                setShortLabel(context.getString(R.string.title_watchlist)).
                setIcon(IconCompat.createWithResource(context, R.drawable.ic_shortcut_subscriptions)).
                setIntent(intent).
                build();
        ShortcutManagerCompat.pushDynamicShortcut(context, shortcut);
        // Capping at 100 keeps the counter bounded while still telling the first launch apart from
        // later ones.
        if (visits < 100) {
            PrefsHelper.setVisits(context, visits + 1);
        }

        // The callback result is ignored; only completion matters, since it starts the delayed
        // premium report.
        WearCastsUtils.runAsync(new BillingPurchaseChecker(context), result -> scheduleReport((Void) result));
        NotificationHelper.createChannels(context);
        DownloadHelper.restartDownloads(context);
        return null;
    }

    private void scheduleReport(Void unused) {
        WearCastsUtils.getMainHandler().postDelayed(this::reportPremiumState, 3000L);
    }

    private void reportPremiumState() {
        // The phone receives the full and select premium flags with the marker keys _premium and
        // silent. The same two values are then saved locally under premium and premium_select.
        HashMap<String, Object> premiumMap = new HashMap<>(4);
        premiumMap.put("_premium", true);
        premiumMap.put("full", WearCastsUtils.isPremium(context));
        premiumMap.put("select", WearCastsUtils.isPremiumSelected(context));
        premiumMap.put("silent", true);
        DownloadHelper.sendToPhone(context, premiumMap);

        HashMap<String, Object> settingsMap = new HashMap<>(2);
        settingsMap.put("premium", WearCastsUtils.isPremium(context));
        settingsMap.put("premium_select", WearCastsUtils.isPremiumSelected(context));
        PrefsHelper.putAll(context, settingsMap);
        // Watch settings go out one second after the premium message, four seconds after the
        // purchase check completes.
        WearCastsUtils.getMainHandler().postDelayed(this::sendWatchSettings, 1000L);
    }

    private void sendWatchSettings() {
        HashMap<String, Object> settingsMap = new HashMap<>(1);
        settingsMap.put("_watch_settings", true);
        DownloadHelper.sendToPhone(context, settingsMap);
    }
}
