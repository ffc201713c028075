/*
 * Runs as a WorkManager job that refreshes podcast feeds, then reports results through
 * notifications, messages to the phone and stored preferences. Boolean flags in the input data
 * choose which side effects run, and an optional podcast id limits the run to one podcast. Every
 * podcast passes through one NewEpisodeCollector. Its collected episodes, plus playlist episodes
 * on periodic runs, go to NetworkSyncTask once a network is granted, or to NetworkWaitTimer's
 * fallback if none arrives in time. Preference changes are gathered in one map and written
 * together, and the summary text is returned in the Result.
 */
package com.eldetor.wearcasts.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.eldetor.wearcasts.Activities.MainActivity;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Receivers.NotificationReceiver;

import tasks.EpisodeFetchTask;
import tasks.NetworkSyncTask;
import tasks.OpmlImportTask;
import g8.PeriodicSyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import androidx.wear.tiles.TileService;

import o8.AppActions;
import data.EpisodeDao;
import data.NewEpisodeCollector;
import data.PlaylistStore;
import data.PodcastQueries;

import q8.Episode;
import q8.Playlist;
import q8.Prefs;
import common.SystemServices;

import utils.AppUtils;
import app.media.util.NotificationHelper;

public class SyncWorker extends Worker
{
    /**
     * Shared with NetworkWaitTimer and the network callback, which both read it after doWork has
     * refilled it.
     */
    final List<Episode> episodes = new ArrayList<>();
    final Context context;
    private final Resources resources;
    /**
     * Assigned on the app handler's thread by createTimer, so it can still be null when
     * requestNetworkSync or onAvailable reads it.
     */
    private CountDownTimer timer;
    /**
     * Summary text set in the non-import branch of doWork, returned as output data and sent to the
     * phone again by onPodcastFetched.
     */
    private String message;
    /**
     * Package-visible so NetworkWaitTimer can release the same request on timeout.
     */
    ConnectivityManager.NetworkCallback networkCallback;

    public SyncWorker(Context context, WorkerParameters params)
    {
        super(context, params);
        this.context = context;
        resources = context.getResources();
    }

    @Override
    public Result doWork()
    {
        // A periodic run also starts PeriodicSyncTask in the background with its result ignored,
        // and clears the download-retry flag.
        boolean _periodic = getInputData().getBoolean("periodic_sync", false);

        if (_periodic)
        {
            AppUtils.runAsync(new PeriodicSyncTask(context), (completed) -> {});
            Prefs.remove(context, "error_downloads_retry");
        }

        boolean _phone_update = getInputData().getBoolean("phone_update", false);
        boolean _episodes_update = getInputData().getBoolean("phone_episodes_sync", false);
        boolean _opml_import = getInputData().getBoolean("opml_import", false);
        boolean _manual_sync = getInputData().getBoolean("manual_sync", false);
        boolean _add_podcast = getInputData().getBoolean("add_podcast", false);
        int _podcast_id = getInputData().getInt("podcastid", 0);

        NotificationManagerCompat _notification_manager = NotificationHelper.getManager(context);
        // Creating a channel whose id already exists does not fail on Android, so it is safe to
        // create it again on each run.
        NotificationChannel _notification_channel = new NotificationChannel(context.getPackageName() + ".podcastsupdate", context.getString(R.string.notification_channel_update_podcast), NotificationManager.IMPORTANCE_DEFAULT);
        _notification_manager.createNotificationChannel(_notification_channel);

        NotificationCompat.Builder _phone_notification = NotificationHelper.getBuilder(context, context.getPackageName() + ".podcastsupdate");

        List<Episode> _podcasts = new ArrayList<>();

        // Only a positive id selects one podcast; the default 0, or any negative value, loads
        // every podcast through getPodcasts(context, true).
        if (_podcast_id > 0)
            _podcasts.add(PodcastQueries.getPodcast(context, _podcast_id));
        else
            _podcasts.addAll(PodcastQueries.getPodcasts(context, true));

        NewEpisodeCollector _new_episode_collector = new NewEpisodeCollector(context);

        for (Episode _podcast : _podcasts)
        {
            // Progress is shown only for phone-triggered updates or a manual sync of all podcasts.
            // All podcasts share one notification id, so each title replaces the previous one.
            if (_phone_update || (_manual_sync && _podcast_id == 0))
            {
                _phone_notification.setContentTitle(context.getString(R.string.notification_update_podcasts, _podcast.getChannel().getTitle()));
                _notification_manager.notify(resources.getInteger(R.integer.podcast_update_notification), _phone_notification.build());
                HashMap<String, Object> _data = new HashMap<>();
                _data.put("_message", true);
                _data.put("message", context.getString(R.string.notification_update_podcasts, _podcast.getChannel().getTitle()));
                AppActions.sendToPhone(context, _data);
            }

            if (_opml_import)
            {
                HashMap<String, Object> _data = new HashMap<>();
                _data.put("_opmlimportstatus", true);
                _data.put("podcast_title_episodes", _podcast.getChannel().getTitle());
                _data.put("episodes", true);
                AppActions.sendToPhone(context, _data);
            }
            // The collector keeps keywordMatches, episodes and newEpisodeCount across all
            // podcasts, and the code below reads these totals.
            _new_episode_collector.process(_podcast);
        }

        // An OPML import skips the notification, download and preference steps, so message stays
        // unset and the job returns a plain success.
        if (_opml_import)
        {
            HashMap<String, Object> _data = new HashMap<>();
            _data.put("_opmlimportstatus", true);
            _data.put("complete", true);
            AppActions.sendToPhone(context, _data);
            AppUtils.completeOpmlImport(context);
        }
        else
        {
            HashMap<String, Object> _data = new HashMap<>();

            // Same condition that posted the progress notification, so it is only cancelled when
            // it was shown.
            if (_phone_update || (_manual_sync && _podcast_id == 0))
                NotificationHelper.cancel(context, resources.getInteger(R.integer.podcast_update_notification));

            HashMap<String, Object> _episode_data_notification = new HashMap<>();
            _episode_data_notification.put("_new_episodes_notification", true);

            if (_new_episode_collector.keywordMatches.size() > 0)
            {
                // Adds to the stored running total, e.g. 3 stored plus 2 new matches gives 5. The
                // total is saved through _data even when the notification preference is off.
                int _new_keywords_count = Prefs.getInt(context, "new_keywords_count") + _new_episode_collector.keywordMatches.size();

                if (Prefs.getBooleanOrDefault(context, "pref_keywords_show_notification", true))
                {
                    NotificationChannel _podcasts_keywords = new NotificationChannel(context.getPackageName() + ".podcastkeywords", context.getString(R.string.notification_channel_podcasts_keywords), NotificationManager.IMPORTANCE_DEFAULT);
                    _notification_manager.createNotificationChannel(_podcasts_keywords);

                    NotificationCompat.Builder _podcasts_keywords_notification = NotificationHelper.getBuilder(context, context.getPackageName() + ".podcastkeywords");

                    // Tapping opens MainActivity in a fresh task with the keywords_notification
                    // extra. Dismissing it broadcasts the cancel action to NotificationReceiver.
                    Intent _keyword_intent = new Intent(this.context, MainActivity.class);
                    Bundle _bundle = new Bundle();
                    _bundle.putBoolean("keywords_notification", true);
                    _keyword_intent.putExtras(_bundle);
                    _keyword_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    Intent _notification_intent = new Intent(this.context, NotificationReceiver.class);
                    _notification_intent.setAction("cancel_podcast_keywords_notification");

                    // The content intent uses the notification id as its request code, while the
                    // delete intent uses 0.
                    _podcasts_keywords_notification
                            .extend(new NotificationCompat.WearableExtender().setDismissalId("podcasts_keywords"))
                            .setContentTitle(context.getString(R.string.notification_keywords_title))
                            .setContentText(resources.getQuantityString(R.plurals.notification_keyword_text, _new_keywords_count, _new_keywords_count))
                            .setDeleteIntent(PendingIntent.getBroadcast(context, 0, _notification_intent, PendingIntent.FLAG_IMMUTABLE))
                            .setContentIntent(PendingIntent.getActivity(context, resources.getInteger(R.integer.podcasts_keyword), _keyword_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                    _notification_manager.notify(resources.getInteger(R.integer.podcasts_keyword), _podcasts_keywords_notification.build());

                    HashMap<String, Object> _data_input = new HashMap<>();
                    _data_input.put("_keywords_alert", true);
                    _data_input.put("new_keywords_count", _new_keywords_count);
                    AppActions.sendToPhone(context, _data_input);
                }
                _data.put("new_keywords_count", _new_keywords_count);
            }

            // Replaces the list instead of appending to it. The collector's list can be non-empty
            // while newEpisodeCount is 0, which is why the check below tests both.
            episodes.clear();
            episodes.addAll(_new_episode_collector.episodes);

            if (_new_episode_collector.newEpisodeCount > 0 || episodes.size() > 0)
            {
                // If only collected episodes exist, the plural is built with a count of 0.
                message = resources.getQuantityString(R.plurals.new_episode, _new_episode_collector.newEpisodeCount, _new_episode_collector.newEpisodeCount);

                if (_periodic || _phone_update)
                {
                    // Running total across runs, e.g. 4 stored plus 2 new is saved and sent as 6.
                    int _new_episode_count = Prefs.getInt(context, "new_episode_count");
                    _new_episode_count += _new_episode_collector.newEpisodeCount;
                    _data.put("new_episode_count", _new_episode_count);

                    // A phone update sends the episode summary even when no new episodes were
                    // counted.
                    if (_phone_update || _new_episode_collector.newEpisodeCount > 0)
                    {
                        ArrayList<String> _new_titles = new ArrayList<>();
                        ArrayList<Integer> _new_episodes = new ArrayList<>();

                        for (Episode _episode : EpisodeDao.getNewEpisodes(context))
                        {
                            _new_titles.add(_episode.getTitle());
                            _new_episodes.add(_episode.getId());
                        }

                        AppActions.notifyNewEpisodes(context, _new_episode_count, _new_titles);
                        _episode_data_notification.put("new_episodes", true);
                        // True when the new count differs from the number of collected episodes,
                        // e.g. 3 new but only 1 collected.
                        _episode_data_notification.put("download_to_watch", _new_episode_collector.newEpisodeCount != _new_episode_collector.episodes.size());

                        List<Playlist> _playlists = PlaylistStore.getPlaylists(context);

                        // Only the first playlist's id and name are sent, together with the ids of
                        // every new episode.
                        if (_playlists.size() > 0)
                        {
                            _episode_data_notification.put("playlist_id", _playlists.get(0).getId());
                            _episode_data_notification.put("playlist_name", _playlists.get(0).getName());
                            _episode_data_notification.put("episodeids", _new_episodes);
                        }
                        _episode_data_notification.put("new_episodes_titles", _new_titles);
                        _episode_data_notification.put("new_episodes_count", _new_episode_count);
                        AppActions.sendToPhone(context, _episode_data_notification);
                    }
                }
            }
            else
            {
                message = context.getString(R.string.alert_no_new_episodes);

                // A manual sync of a single podcast reports nothing. A phone update also tells the
                // phone that there were no new episodes.
                if (_manual_sync)
                {
                    if (_podcast_id == 0)
                        AppActions.notifyNoNewEpisodes(context);
                }
                else if (_phone_update)
                {
                    AppActions.notifyNoNewEpisodes(context);
                    _episode_data_notification.put("new_episodes", false);
                    AppActions.sendToPhone(context, _episode_data_notification);
                }
            }

            if (_periodic)
            {
                // On periodic runs, playlist episodes join the sync list unless an episode with
                // the same id is already there.
                List<Episode> _playlists = PlaylistStore.getPlaylistEpisodes(context);

                for (Episode _playlist : _playlists)
                {
                    if (episodes.stream().noneMatch(_episode -> SyncWorker.hasSameId(_playlist, _episode)))
                        episodes.add(_playlist);
                }
            }

            // A network is requested only when there is something to sync.
            if (episodes.size() > 0)
            {
                // from_job is saved with the batch on periodic runs, but removed right away
                // otherwise, so any stale value from an earlier periodic run is cleared.
                if (_periodic)
                    _data.put("from_job", true);
                else
                    Prefs.remove(context, "from_job");

                requestNetworkSync();
            }

            // Stored in Date.toString form, only for periodic runs or a manual sync of all
            // podcasts.
            if (_periodic || (_manual_sync && _podcast_id == 0))
                _data.put("last_podcast_sync_date", new Date().toString());

            // Fetches episodes for _podcast_id, which may be 0, and continues in onPodcastFetched
            // once the task completes.
            if (_episodes_update)
            {
                final int _podcast_id_final = _podcast_id;
                AppUtils.runAsync(new EpisodeFetchTask(context, _podcast_id, 0, false),
                        (result) -> SyncWorker.this.onPodcastFetched(_podcast_id_final, result));
            }
            // Written before the background tasks started above have finished.
            Prefs.putAll(context, _data);
        }

        // A new podcast, or a phone update that found new episodes, refreshes the views after one
        // second and sets the refresh_vp flag.
        if (_add_podcast || (_phone_update && (_new_episode_collector.newEpisodeCount > 0)))
        {
            AppUtils.getHandler().postDelayed(() -> SyncWorker.this.refreshUi(), 1000);
            Prefs.put(context, "refresh_vp", true);
            AppActions.notifyPodcastsChanged(context);
        }

        if (_opml_import)
            AppUtils.runAsync(new OpmlImportTask(context), (podcasts) -> {});

        // The episodes tile is asked to update on every run, whatever the flags.
        TileService.getUpdater(context).requestUpdate(EpisodesTileService.class);

        // An unset or empty message yields a success with no output data.
        return !TextUtils.isEmpty(message) ? Result.success(new Data.Builder().putString("message", message).build()) : Result.success();
    }

    /**
     * After the fetch, the podcast's new flag is cleared only if it now has episodes. The tile is
     * refreshed only when the preferred tile screen is not the default one.
     */
    private void onPodcastFetched(int podcastId, Void ignored)
    {
        if (EpisodeDao.hasEpisodes(context, podcastId))
        {
            ContentValues _values = new ContentValues();
            _values.put("new", 0);
            PodcastQueries.updatePodcast(context, _values, podcastId);
            if (Prefs.getIntFromString(context, "pref_display_tile_screen") != resources.getInteger(R.integer.default_tile_screen))
                TileService.getUpdater(context).requestUpdate(EpisodesTileService.class);
        }

        // Always sends doWork's summary message, whether or not episodes were found.
        HashMap<String, Object> _data = new HashMap<>();
        _data.put("_message", true);
        _data.put("message", message);
        AppActions.sendToPhone(context, _data);
    }

    private void refreshUi()
    {
        AppActions.refreshViews(context);
    }

    private static boolean hasSameId(Episode playlistEpisode, Episode newEpisode)
    {
        return (newEpisode.getId() == playlistEpisode.getId());
    }

    /**
     * Each call builds a fresh callback, and both the timer and the callback read the shared
     * episodes list.
     */
    private void requestNetworkSync()
    {
        // CountDownTimer delivers its callbacks through a Handler on the thread that creates it,
        // so it is built through the app handler and not on the worker thread.
        AppUtils.getHandler().post(this::createTimer);

        networkCallback = new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onAvailable(Network network)
            {
                // Cancelling stops the timeout's download-screen fallback from firing once a
                // network is available.
                if (timer != null)
                    timer.cancel();

                // When NetworkSyncTask completes, the network request is released.
                AppUtils.runAsync(new NetworkSyncTask(context, episodes), this::notifyEpisodeUpdate);
            }

            private void notifyEpisodeUpdate(Void ignored)
            {
                ConnectivityManager _connectivity_manager = SystemServices.getInstance().getConnectivityManager(context);
                AppActions.releaseNetwork(_connectivity_manager, networkCallback);
            }
        };

        ConnectivityManager _connectivity_manager = SystemServices.getInstance().getConnectivityManager(context);
        _connectivity_manager.requestNetwork(AppActions.getNetworkRequest(context), networkCallback);

        // Starts the timer only if the posted createTimer has already run; otherwise createTimer
        // starts it itself.
        if (timer != null)
            timer.start();
    }

    private void createTimer()
    {
        // The resource gives seconds, e.g. 30 becomes 30000 ms, with one-second ticks that
        // NetworkWaitTimer ignores.
        final long _download_timeout = 1000L * resources.getInteger(R.integer.network_connection_timout_seconds_service);
        timer = new NetworkWaitTimer(this, _download_timeout, 1000).start();
    }
}
