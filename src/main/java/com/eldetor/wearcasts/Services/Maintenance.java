/*
 * Runs as a WorkManager job that does nightly housekeeping and then starts background sync. doWork
 * first runs database pruning, expired and unknown media file removal, and stale local_file_
 * preference removal synchronously. It then starts several independent async chains: OPML import,
 * then download check, then an optional queued download bounded by a timer; playback stats, then
 * preference sync, then tier-based preference pruning and a premium state report; and a
 * pending-sync check. Cleanup results and queued episodes are reported through
 * AppActions.sendData. WifiDownloadCallback reads context, downloadTimer and downloadCallback
 * through the static getters.
 */
package com.eldetor.wearcasts.Services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.CountDownTimer;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.eldetor.wearcasts.R;

import tasks.NetworkSyncTask;
import g8.PeriodicSyncTask;
import adapters.PlaylistAdapter;
import g8.PremiumStatusTask;
import tasks.OpmlImportTask;

import i8.DbHelper;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import o8.AppActions;
import data.EpisodeDao;
import o8.FileDao;
import o8.WorkCanceller;
import data.PlaylistStore;
import data.PodcastQueries;

import q8.Prefs;
import com.eldetor.wearcastslibrary.DateUtils;
import common.SystemServices;
import q8.Episode;
import q8.PlaybackStatsTask;

import r8.DownloadCheckTask;
import r8.PreferenceSyncTask;

import utils.AppUtils;
import utils.EpisodeStateUtils;
import utils.PrefKeys;

public class Maintenance extends Worker {
    private final Context context;
    /**
     * Stays null unless queueUndownloadedEpisodes finds episodes to queue; WifiDownloadCallback
     * cancels it once a network arrives.
     */
    private CountDownTimer downloadTimer;
    private ConnectivityManager.NetworkCallback downloadCallback;
    /**
     * Kept in a field so the anonymous callback can pass itself to releaseNetwork when its work
     * ends.
     */
    private ConnectivityManager.NetworkCallback silentDownloadCallback;

    public Maintenance(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * The three static getters let WifiDownloadCallback, a separate class in this package, reach
     * the worker's private state.
     */
    static Context getContext(Maintenance maintenance) {
        return maintenance.context;
    }

    static CountDownTimer getDownloadTimer(Maintenance maintenance) {
        return maintenance.downloadTimer;
    }

    static ConnectivityManager.NetworkCallback getDownloadCallback(Maintenance maintenance) {
        return maintenance.downloadCallback;
    }

    @SuppressLint("MissingPermission")
    @NonNull
    @Override
    public Result doWork() {
        // getHour is local time in 0..23, so 05:59 gives 5 and runs, while 06:00 gives 6 and
        // exits; Result.success marks the run complete without a retry.
        if(LocalDateTime.now().getHour() > 5) // 6am cutoff: only run between midnight and 5:59am
            return Result.success();

        Resources r = this.context.getResources();
        // One shared database handle serves every raw DELETE below; the statements run in order
        // with no transaction around them.
        SQLiteDatabase db = DbHelper.getInstance(this.context).getDatabase();

        // Remove outdated episodes based on the clean up preference

        int maxDeleteDays = Prefs.getInt(this.context, "pref_downloads_auto_delete", r.getInteger(R.integer.default_downloads_auto_delete));
        // Resource integers are used instead of literal status codes; downloadStatusNone is also
        // the value written back after auto-delete.
        int downloadStatusNone = r.getInteger(R.integer.download_status_not_downloaded);
        int unsubscribedPodcastId = r.getInteger(R.integer.episode_with_no_podcast_id);
        // These locals are reused across the separate cleanup and report sections further down.
        HashMap<String, Object> episode_attrs;
        List<Episode> episodes;
        ArrayList<String> fileRecords;
        ArrayList<Integer> ids;

        // Keep only the latest undownloaded episodes of each podcast
        List<Episode> limitedHistoryPodcasts = PodcastQueries.getPodcasts(this.context, true);
        // Only undownloaded episodes at position 0 that are in no playlist can be pruned, so
        // downloaded, started or playlisted episodes survive whatever the limit is.
        for(Episode podcast : limitedHistoryPodcasts) {
            int max = EpisodeDao.getEpisodeLimit(this.context, podcast.getPodcastId());
            // Keeps at least 500 rows per podcast: a limit of 100 gives max(101, 500) = 500, while
            // a limit of 800 gives 801.
            int limit = Math.max(max + 1, 500);

            // SQLite's LIMIT -1 OFFSET n selects every row after the first n in the podcast's own
            // sort order, and the outer DELETE removes exactly those. The pid is bound twice, once
            // for each subquery.
            db.execSQL("DELETE FROM [tbl_podcast_episodes] WHERE [id] IN " +
                    "(SELECT [id] FROM [tbl_podcast_episodes] " +
                    "WHERE [pid] = ? AND [download_status] = ? AND [position] = 0 " +
                    "ORDER BY " + EpisodeDao.getSortOrder(this.context, podcast.getPodcastId()) + " " +
                    "LIMIT -1 OFFSET " + limit + ") AND [id] NOT IN " +
                    "(SELECT pe.id FROM tbl_podcast_episodes AS pe " +
                    "JOIN tbl_playlists_xref AS pex ON pe.id == pex.episode_id " +
                    "WHERE pe.pid = ?)",
                    new String[]{String.valueOf(podcast.getPodcastId()), String.valueOf(downloadStatusNone), String.valueOf(podcast.getPodcastId())});
        }

        // Keep only latest episodes for any unsubscribed sites
        db.execSQL("DELETE FROM [tbl_podcast_episodes] WHERE [id] IN " +
                        "(SELECT [id] FROM [tbl_podcast_episodes] " +
                        "WHERE [pid] = ? AND [download_status] = ? AND [position] = 0 " +
                        "ORDER BY dateAdded DESC LIMIT -1 OFFSET 100"  + ") AND [id] NOT IN " +
                        "(SELECT pe.id FROM tbl_podcast_episodes AS pe " +
                        "JOIN tbl_playlists_xref AS pex ON pe.id == pex.episode_id " +
                        "WHERE pe.pid = ?)",

                new String[]{String.valueOf(unsubscribedPodcastId), String.valueOf(downloadStatusNone), String.valueOf(unsubscribedPodcastId)});

        // Delete playlist episodes with no matching episode
        db.execSQL("delete from [tbl_playlists_xref] where [episode_id] not in (select [id] from [tbl_podcast_episodes]) OR [episode_id] < 0");

        // Delete episodes with no matching podcast
        db.execSQL("delete from [tbl_podcast_episodes] where [pid] != ? AND [pid] not in (select [id] from [tbl_podcasts])", new String[]{String.valueOf(unsubscribedPodcastId)});

        // Delete unsubscribed episodes with download status 8 that are not in a playlist
        db.execSQL("delete from [tbl_podcast_episodes] where [pid] = ? AND [download_status] = ? and [id] not in (select [episode_id] from [tbl_playlists_xref])", new String[]{String.valueOf(unsubscribedPodcastId), String.valueOf(8)});

        // Auto Delete Stats
        ids = new ArrayList<>();
        // ids collects every listed podcast id whatever the auto-delete setting, and is later sent
        // as podcast_ids.
        for (Episode podcast : limitedHistoryPodcasts) {
            ids.add(podcast.getPodcastId());

            // Delete after XX days
            if (maxDeleteDays > r.getInteger(R.integer.autodelete_played)) {
                // Values above the "played" setting count as a number of days; the played setting
                // itself is handled in the media file sweep below.
                List<Episode> deleteEpisodes = EpisodeDao.getEpisodesForAutoDelete(this.context, podcast.getPodcastId());
                List<Episode> deletedEpisodes = new ArrayList<>();
                for(Episode deleteEpisode : deleteEpisodes) {
                    // The cutoff is the publish date plus maxDeleteDays. With 7 days, an episode
                    // published 10 days ago is past it and loses its file, while one published 3
                    // days ago is kept.
                    LocalDateTime localDateTime = DateUtils.plusDays(DateUtils.parseDate(deleteEpisode.getPubDate()), maxDeleteDays);

                    if(LocalDateTime.now().isAfter(localDateTime)) {
                        deletedEpisodes.add(deleteEpisode);
                        // Files are removed one by one, but the status change and the report are
                        // batched after the loop.
                        AppActions.deleteEpisodeFile(this.context, deleteEpisode, false);
                    }
                }

                // Skips the database update and the report when nothing in this podcast expired.
                if(deletedEpisodes.size() > 0) {
                    EpisodeDao.updateEpisodes(this.context, deletedEpisodes, "download_status", downloadStatusNone);
                    AppActions.reportDeletedEpisodes(this.context, deletedEpisodes);
                }
            }
        }

        // remove unknown media files
        File[] mediaFiles = PrefKeys.listFiles(new File(PrefKeys.getMediaDirectory(this.context)));
        // Guards against a null or empty listing, for example when the media directory cannot be
        // read.
        if(mediaFiles != null && mediaFiles.length > 0) {
            // Also remove finished episodes when auto delete is set to played
            boolean isFinishedCleanup = maxDeleteDays == r.getInteger(R.integer.autodelete_played);

            for (File f : mediaFiles) {
                // File names containing a dash are always deleted. Any other name must look like
                // "<episodeId>.<ext>", for example "123.mp3" gives 123. A name without a dot, or
                // with a non-numeric prefix, is unknown and deleted too.
                if (!f.getName().contains("-")) {
                    int fileEpisodeId;
                    try {
                        fileEpisodeId = Integer.parseInt(f.getName().substring(0, f.getName().indexOf(".")));
                    } catch (NumberFormatException | IndexOutOfBoundsException e) {
                        f.delete();
                        continue;
                    }
                    // A file survives only when its episode row still exists and, under the played
                    // setting, that episode is not marked finished; for instance "42.mp3" with
                    // finished = 1 is deleted.
                    if (EpisodeDao.episodeExists(this.context, fileEpisodeId) && (!isFinishedCleanup || EpisodeDao.getIntValue(this.context, fileEpisodeId, "finished") != 1))
                        continue;
                }
                // Reached for names containing a dash and for any numbered file that failed the
                // keep test above.
                f.delete();
            }
        }

        // This callback fires asynchronously once the requested network is available, possibly
        // after doWork has returned.
        silentDownloadCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // The same query as the later report, minus any episodes whose files already exist
                // on the device.
                List<Episode> queued = EpisodeDao.getQueuedEpisodes(Maintenance.this.context, -1, 20);
                List<Episode> filtered = new ArrayList<>();

                for(Episode episode: queued) {
                    if(!PrefKeys.isDownloaded(Maintenance.this.context, episode))
                        filtered.add(episode);
                }

                if(filtered.size() > 0) {
                    // The flag is written before the task is started; the network is released only
                    // after the task's completion callback runs.
                    Prefs.putBoolean(Maintenance.this.context, "silent_downloads", true);
                    AppUtils.executeAsync(new NetworkSyncTask(Maintenance.this.context, filtered), (aVoid) -> onRequestComplete());
                }
                else
                    onRequestComplete();
            }

            private void onRequestComplete() {
                AppActions.releaseNetwork(SystemServices.getInstance().getConnectivityManager(Maintenance.this.context), Maintenance.this.silentDownloadCallback);
            }
        };
        // requestNetwork keeps the request active until releaseNetwork is called with this same
        // callback instance.
        SystemServices.getInstance().getConnectivityManager(this.context).requestNetwork(AppActions.getNetworkRequest(this.context), this.silentDownloadCallback);

        // Run the import task, then queue episodes that are not downloaded
        AppUtils.executeAsync(new OpmlImportTask(this.context, true), aVoid -> startDownloadCheck(r, aVoid));

        // Cleanup local files and file preferences
        try {
            // Any exception in this block only skips the preference cleanup; the steps after it
            // still run.
            episodes = FileDao.getLocalFiles(this.context, false);
            fileRecords = new ArrayList<>();

            // A local_file_ key survives when it equals one of the four keys derived from some
            // current local file's title (file, position, duration, speed); every other such key
            // is collected for removal.
            for(Map.Entry<String, ?> entry : Prefs.getPreferences(context).getAll().entrySet()) {
                String key = entry.getKey();
                if(!key.startsWith("local_file_"))
                    continue;

                boolean hasMatch = false;
                for (Episode episode : episodes) {
                    if(key.equals(PrefKeys.getLocalFileKey(episode.getTitle())) || key.equals(PrefKeys.getLocalFilePositionKey(episode.getTitle())) || key.equals(PrefKeys.getLocalFileDurationKey(episode.getTitle())) || key.equals(PrefKeys.getLocalFileSpeedKey(episode.getTitle()))) {
                        hasMatch = true;
                        break;
                    }
                }
                if(!hasMatch)
                    fileRecords.add(key);
            }

            // All stale keys are removed in one call after the scan, so the preference map is not
            // changed while it is being iterated.
            Prefs.removeAll(this.context, fileRecords);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Report file cleanup and queued episodes at once
        episodes = FileDao.getLocalFilesToRemove(this.context);
        fileRecords = new ArrayList<>();
        for (Episode episode: episodes)
            fileRecords.add(episode.getLocalFilePath());

        // Fetched once here and reused by the delayed auto-download notice, so both messages
        // describe the same episodes.
        List<Episode> queued = EpisodeDao.getQueuedEpisodes(this.context, -1, 20);
        ArrayList<String> episodeIds = new ArrayList<>();

        // Sends nothing when there are neither files to remove nor queued episodes; podcast_ids
        // rides along whenever a message is sent.
        if(fileRecords.size() > 0 || queued.size() > 0) {
            for (Episode episode : queued)
                episodeIds.add(String.valueOf(episode.getEpisodeId()));

            episode_attrs = new HashMap<>();
            episode_attrs.put("_file_cleanup", true);
            episode_attrs.put("podcast_ids", ids);
            episode_attrs.put("episode_ids", episodeIds);
            episode_attrs.put("local_file_paths", fileRecords);
            AppActions.sendData(this.context, episode_attrs);
        }

        // Report auto downloads after a short delay
        AppUtils.getHandler().postDelayed(() -> notifyAutoDownload(queued, episodeIds), 3 * 1000);

        // Plus accounts: run the premium status task
        if(AppUtils.isPlus(this.context))
            AppUtils.executeAsync(new PremiumStatusTask(this.context), (premiumStatusResponse) -> ignoreFloat(premiumStatusResponse));

        // Then sync preferences
        AppUtils.executeAsync(new PlaybackStatsTask(this.context), aVoid -> startPreferenceSync(aVoid));

        // make sure rest api queue is processed
        if(!EpisodeStateUtils.isSyncDisabled(this.context))
            AppUtils.executeAsync(new PlaylistAdapter(this.context), (playlistAdapters) -> checkPendingSync(playlistAdapters));

        // Listen rewards: act once the payout interval has passed
        if(AppUtils.isPlus(this.context) && Prefs.contains(this.context, "listen_rewards_last_run") && !Prefs.getBoolean(this.context, "listen_time_rewards_remote_disabled")) {
            // The stored timestamp must match this pattern, for example "Mon Jan 05 3:07:09 UTC"
            // followed by the year.
            LocalDateTime lastRunDate = DateUtils.parseDateTime(Prefs.getString(this.context, "listen_rewards_last_run"), "EEE MMM dd H:mm:ss z yyyy");
            LocalDateTime minimumRunDate = DateUtils.plusInterval(lastRunDate, Prefs.getIntOrDefault(this.context, "listen_time_payout_days", r.getInteger(R.integer.listen_rewards_payout_interval_days)));

            // With a payout interval of 30 days, cancelRewardSync is called once the current time
            // is more than 30 days after the last run.
            if(LocalDateTime.now().isAfter(minimumRunDate)) {
                WorkCanceller.cancelRewardSync(this.context);
            }
        }

        // Returns right away; the async tasks, the network callbacks and the delayed posts started
        // above carry on after this return.
        return Result.success();
    }

    /**
     * Runs only after OpmlImportTask completes; the import result is ignored.
     */
    private void startDownloadCheck(Resources r, Void aVoid) {
        AppUtils.executeAsync(new DownloadCheckTask(this.context), (result) -> queueUndownloadedEpisodes(r, result));
    }

    /**
     * Creates the callback before the timer so the callback can cancel the timer once the network
     * arrives. The timeout resource is in seconds, so 30 becomes 30000 ms, with one tick per
     * second.
     */
    private void queueUndownloadedEpisodes(Resources r, Void aVoid) {
        if(Prefs.getBoolean(this.context, "pref_downloads_all_not_downloaded")) {
            List<Episode> queued = PlaylistStore.getUndownloadedEpisodes(this.context);
            if(queued.size() > 0) {
                this.downloadCallback = new WifiDownloadCallback(this, queued);
                this.downloadTimer = new DownloadTimer(this, 1000L * r.getInteger(R.integer.network_connection_timout_seconds_service), 1000L, queued);

                SystemServices.getInstance().getConnectivityManager(this.context).requestNetwork(AppActions.getNetworkRequest(this.context), this.downloadCallback);
                if(this.downloadTimer != null)
                    this.downloadTimer.start();
            }
        }
    }

    /**
     * Titles and media URLs are added in the order of episodes, matching episode_ids, which the
     * caller built from the same list. When episodes is non-empty, episode_ids has always been
     * filled.
     */
    private void notifyAutoDownload(List<Episode> episodes, ArrayList<String> episode_ids) {
        if(episodes.size() > 0) {
            List<String> episodeNames = new ArrayList<>();
            List<String> episodeUrls = new ArrayList<>();
            HashMap<String, Object> episode_attrs;

            for (Episode episode : episodes) {
                episodeNames.add(episode.getTitle());
                episodeUrls.add(episode.getMediaUrl().toString());
            }
            episode_attrs = new HashMap<>();
            episode_attrs.put("_auto_download", true);
            episode_attrs.put("episode_ids", episode_ids);
            episode_attrs.put("episode_titles", episodeNames);
            episode_attrs.put("episode_media_urls", episodeUrls);
            AppActions.sendData(this.context, episode_attrs);
        }
    }

    /**
     * Sends the three tier flags evaluated at send time, three seconds after the preference
     * pruning runs.
     */
    private void reportPremiumState() {
        HashMap<String, Object> stateTag = new HashMap<>();
        stateTag.put("_premium_resync", true);
        stateTag.put("plus",  AppUtils.isPlus(this.context));
        stateTag.put("full",  AppUtils.isFull(this.context));
        stateTag.put("select",  AppUtils.isSelect(context));
        AppActions.sendData(this.context, stateTag);
    }

    /**
     * The three tier checks are independent, so an account that is neither full nor select loses
     * both the first and second groups of keys.
     */
    private void syncLocalPreferences() {
        // remove preferences of features the current plan does not include
        List<String> preferences = new ArrayList<>();

        if(!AppUtils.isFull(this.context)) {
            preferences.add("pref_local_sort_order");
            preferences.add("pref_local_save_position");
            preferences.add("pref_local_playback_speed");
            preferences.add("pref_local_delete_onend");
            preferences.add("pref_local_delete_skip");
            preferences.add("pref_local_sort_filenames");
            preferences.add("pref_local_transfer_indicator");
            preferences.add("pref_display_tile_screen");
            preferences.add("pref_theme");
            preferences.add("pref_header_color");
            preferences.add("pref_playlist_center_playing");
            preferences.add("pref_playback_secondary_button");
            preferences.add("pref_display_dynamic_text_colors");
            preferences.add("pref_playback_secondary_button_double");
            preferences.add("pref_keywords_enable");
            preferences.add("pref_keywords_auto_download");
            preferences.add("pref_keywords_playlist_id");
            preferences.add("pref_sleep_timer");
            preferences.add("pref_display_weather_ambient");
            preferences.add("pref_playback_save_volume_level");
            preferences.add("pref_display_weather_celsius");
            preferences.add("pref_display_weather_humidity");
            preferences.add("pref_display_weather_feels_like");
            preferences.add("pref_display_weather_alerts");
            preferences.add("pref_display_ambient_text_color");
            preferences.add("pref_display_ambient_progressbar_color");
            preferences.add("pref_display_ambient_clock");
            preferences.add("pref_display_ambient_date");
            preferences.add("pref_display_ambient_progress");
            preferences.add("pref_playback_rotary_input");
            preferences.add("pref_display_episode_playlist");
            preferences.add("pref_display_episode_playlist_count");
            preferences.add("pref_display_ambient_battery_level");
            preferences.add("pref_playback_reminder_time");
            preferences.add("pref_playback_reminder_time_seconds");
            preferences.add("pref_display_show_seekbar");
        }
        if(!AppUtils.isFull(this.context) && !AppUtils.isSelect(this.context))  {
            preferences.add("pref_playback_speed");
            preferences.add("pref_playback_skip_forward");
            preferences.add("pref_playback_skip_back");
            preferences.add("pref_playback_alt_controls");
        }
        if(!AppUtils.isPlus(this.context)) {
            preferences.add("listen_rewards_last_run");
            preferences.add("listen_time_current_price");
            preferences.add("listen_time_minimum_payout");
            preferences.add("listen_time_payout_days");
            preferences.add("listen_time_monthly_seconds");
        }
        // Removes every collected key in one call; keys that were never set make no difference to
        // the result.
        Prefs.removeAll(this.context, preferences);

        // report the premium state
        AppUtils.getHandler().postDelayed(() -> reportPremiumState(), 3 * 1000);
    }

    /**
     * Called once PlaybackStatsTask completes. Pruning runs five seconds later, while
     * PreferenceSyncTask starts at once, so the premium report comes about eight seconds after the
     * stats task ends.
     */
    private void startPreferenceSync(Void aVoid) {
        AppUtils.getHandler().postDelayed(() -> syncLocalPreferences(), 5 * 1000);
        AppUtils.executeAsync(new PreferenceSyncTask(this.context), (pause) -> ignoreVoid(pause));
    }

    /**
     * A non-empty adapter list means work is still pending, so no new sync is started.
     */
    private void checkPendingSync(List<?> playlistAdapters) {
        if(playlistAdapters.size() == 0) {
            // Nothing pending: start a sync
            if(EpisodeStateUtils.canSync(this.context))
                AppUtils.executeAsync(new PeriodicSyncTask(this.context, false, true), (syncResponse) -> ignoreBoolean(syncResponse));
        }
    }

    /**
     * No-op consumers for async results that are not used.
     */
    private static void ignoreFloat(Float a) {}
    private static void ignoreVoid(Void a) {}
    private static void ignoreBoolean(Boolean a) {}
}
