/*
 * Receives data items that the paired phone writes to the Wear data layer and carries each one out
 * on the watch: database and preference updates, notification clearing, playlist and podcast
 * edits, playback commands, file saves, bug reports and downloads. onDataChanged picks a branch by
 * the marker key the DataMap holds. Many branches start a task through AppUtils.executeAsync and
 * continue in a private callback that replies with ActionUtils.sendToPhone or
 * AppUtils.signalCompletion. Playback requests park the episode, playlist and action in fields,
 * then connect a MediaBrowserCompat to MediaPlayerService and send the command once connected.
 * Network-bound work pairs a NetworkCallback with a CountDownTimer, and the helper classes for
 * those reach back through the static accessors at the end.
 */
package com.eldetor.wearcasts.Services;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;

import com.google.android.gms.wearable.Asset;
import com.eldetor.wearcasts.Activities.DownloadManagerActivity;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Settings.SettingsLandingActivity;
import com.eldetor.wearcasts.Settings.SettingsPlaylistsSelectActivity;

import tasks.DeleteEpisodesTask;
import tasks.DeletePlaylistTask;
import tasks.EpisodeFetchTask;
import tasks.EpisodeFinishedTask;
import tasks.ListenRewardsPriceTask;
import tasks.MarkPlayedTask;
import tasks.NetworkSyncTask;
import tasks.OpmlFileImportTask;
import tasks.OpmlImportTask;
import tasks.UnsubscribeTask;

import asynctasks.AssetInputTask;
import r8.RadioEpisodesTask;
import asynctasks.SaveThumbnailTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import androidx.wear.tiles.TileService;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableListenerService;

import data.ActionUtils;
import data.EpisodeDao;
import database.LocalFileQueries;
import data.PlaylistStore;
import data.PodcastQueries;
import o8.WorkCanceller;

import database.DatabaseHelper;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.eldetor.wearcastslibrary.DateUtils;
import q8.Episode;
import com.eldetor.wearcastslibrary.Feed;
import q8.Prefs;
import common.SystemServices;
import core.TaskCallback;

import utils.AppUtils;
import utils.EpisodeStateUtils;
import utils.HttpClient;
import utils.MediaStateUtils;
import app.media.util.NotificationHelper;
import utils.PrefKeys;
import utils.StringUtils;

/**
 * As a WearableListenerService it is started by the platform for data events and capability
 * changes. The fields below carry state from one event to the asynchronous step that finishes it.
 */
public class ImportService extends WearableListenerService {
    /**
     * Set to the application context in onCreate and used for every database, preference and
     * messaging call. It is null until onCreate has run.
     */
    private Context context;
    private Resources resources;

    /**
     * Episode to play, chosen by the _start_playback branch or by searchPlaylistEpisodes and read
     * by sendPlaybackCommand after the browser connects. As a field it keeps its value between
     * events, so a request that doesn't assign it sends whatever episode was chosen last.
     */
    private Episode episode;
    private int playlistId;
    /**
     * Created on first use in startMediaBrowser. Once it and mediaController are both set, later
     * playback requests reuse them and skip reconnecting.
     */
    private MediaBrowserCompat mediaBrowser;
    /**
     * Command name from the phone. Null, empty or "play_pause" means start playback; the other
     * names sendPlaybackCommand knows map to transport controls.
     */
    private String action;
    private MediaControllerCompat mediaController;
    /**
     * Holds the callback of the most recent network request made by this service. Each new request
     * overwrites it; getNetworkCallback exposes it to the timer and callback helpers, and
     * onDestroy passes it to ActionUtils.unregisterNetworkCallback.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Main-thread handler used to post toasts from task callbacks that may run off the main
     * thread.
     */
    private final Handler handler = AppUtils.getMainHandler();

    /**
     * Runs when the browser connects to MediaPlayerService. It builds the controller from the
     * session token and only then sends the pending command, because a controller needs that token
     * and the token exists only after connecting.
     */
    private final MediaBrowserCompat.ConnectionCallback connectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    if (mediaBrowser.isConnected()) {
                        mediaController = new MediaControllerCompat(getApplicationContext(), mediaBrowser.getSessionToken());
                        sendPlaybackCommand();
                    }
                }
            };

    /**
     * Walks every event in the buffer. Only type 1, which is DataEvent.TYPE_CHANGED, is handled;
     * deleted items match no case and are skipped. Within a changed item the else-if chain checks
     * marker keys in a fixed order, so a map carrying two markers takes the earlier branch and the
     * later one never runs.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (Iterator iterator = dataEvents.iterator(); iterator.hasNext(); ) {
            DataEvent dataItem = (DataEvent) iterator.next();
            switch (dataItem.getType()) {
                case 1: // changed data item
                    // Only items whose path contains "/phone" are handled; items on other paths
                    // are ignored. getInt and getBoolean on a DataMap return 0 and false for
                    // absent keys, and several tests below rely on that.
                    if (dataItem.getDataItem().getUri().getPath().contains("/phone")) {
                        DataMap dataMap = com.google.android.gms.wearable.DataMapItem.fromDataItem(dataItem.getDataItem()).getDataMap();
                        if (dataMap.containsKey("_listen_rewards_payout")) {
                            // A payout message from the phone cancels work through WorkCanceller
                            // and does nothing else.
                            WorkCanceller.cancel(context);
                        } else if (dataMap.containsKey("_cancel_notification")) {
                            // An explicit positive notification id wins. Otherwise the first true
                            // flag among new_episodes, keywords and downloads picks which
                            // notification and counter to clear.
                            if (dataMap.getInt("id") > 0) {
                                NotificationHelper.cancel(context, dataMap.getInt("id"));
                            } else if (dataMap.getBoolean("new_episodes")) {
                                Prefs.remove(context, "new_episode_count");
                                NotificationHelper.cancel(context, resources.getInteger(R.integer.episodes_notification));

                                // With mark_read, every episode still flagged new gets its "new"
                                // column set to 0 as well, so the cleared notification and the
                                // database agree.
                                if (dataMap.getBoolean("mark_read")) {
                                    List<Episode> episodes = EpisodeDao.getNewEpisodes(context);
                                    EpisodeDao.updateEpisodes(context, episodes, "new", 0);

                                    AppUtils.signalCompletion(context);
                                }
                            } else if (dataMap.getBoolean("keywords")) {
                                Prefs.remove(context, "new_keywords_count");
                                NotificationHelper.cancel(context, resources.getInteger(R.integer.podcasts_keyword));
                            } else if (dataMap.getBoolean("downloads")) {
                                ActionUtils.clearDownloadNotification(context);
                            }
                        } else if (dataMap.containsKey("_getsubscriptions")) {
                            // Unsubscribe merges the podcastids list with the single podcastid.
                            // For example podcastids [3, 5] and podcastid 7 give [3, 5, 7];
                            // duplicates are kept, and an empty result starts no task. The reply
                            // and refresh happen in refreshAfterUnsubscribe.
                            if (dataMap.getBoolean("unsubscribe")) {
                                ArrayList<Integer> podcastIds = new ArrayList<>();
                                if (dataMap.containsKey("podcastids") && dataMap.getIntegerArrayList("podcastids").size() > 0) {
                                    podcastIds.addAll(dataMap.getIntegerArrayList("podcastids"));
                                }
                                if (dataMap.getInt("podcastid") > 0) {
                                    podcastIds.add(dataMap.getInt("podcastid"));
                                }
                                if (podcastIds.size() > 0) {
                                    AppUtils.executeAsync(new UnsubscribeTask(context, podcastIds), b -> refreshAfterUnsubscribe(dataMap, b));
                                }
                            } else {
                                // refresh_phone_vp is set by onPlaylistMarkedRead once no new
                                // episodes remain. It is consumed here: one full podcast sync,
                                // then the flag is removed so the next request just sends
                                // subscriptions.
                                if (Prefs.getBoolean(context, "refresh_phone_vp")) {
                                    ActionUtils.syncPodcasts(context);

                                    Prefs.remove(context, "refresh_phone_vp");
                                } else {
                                    ActionUtils.sendSubscriptions(context, null, dataMap.getBoolean("auto"));
                                }
                            }
                        } else if (dataMap.containsKey("_getsubscriptionepisodes")) {
                            // Captured as a final local so the posted lambda and the task callback
                            // below can use it.
                            final int podcastId = dataMap.getInt("podcastid");
                            // For update_episodes the phone is told the request was received
                            // before any work begins. The timer and network request are posted to
                            // the main handler, so they are created on the main thread instead of
                            // the listener thread.
                            if (dataMap.getBoolean("update_episodes")) {
                                AppUtils.signalCompletion(context);
                                AppUtils.getMainHandler().post(() -> startUpdatePodcastTimer(podcastId));
                            } else {
                                EpisodeFetchTask task;
                                TaskCallback<Void> callback;
                                // A non-empty query runs a search-style fetch within the podcast.
                                // Otherwise a paged fetch uses start and end, and its callback
                                // onPlaylistMarkedRead then clears the podcast's new flags.
                                if (!TextUtils.isEmpty(dataMap.getString("query"))) {
                                    task = new EpisodeFetchTask(context, null, podcastId, 0, dataMap.getString("query"), false);
                                    callback = u -> onEpisodesQueryDone(u);
                                } else {
                                    task = new EpisodeFetchTask(context, podcastId, 0, null, dataMap.getBoolean("paging"),
                                            dataMap.getInt("start"), dataMap.getInt("end"), dataMap.getBoolean("auto"));
                                    callback = x -> onPlaylistMarkedRead(podcastId, x);
                                }

                                AppUtils.executeAsync(task, callback);
                            }
                        } else if (dataMap.containsKey("_addnewplaylist")) {
                            // Adds the playlist, then either refreshes playlists or sends them
                            // back to the phone. refresh_vp is set in both cases so the playlist
                            // view reloads, and silent suppresses the completion signal.
                            PlaylistStore.add(context, dataMap.getString("name"));

                            if (dataMap.getBoolean("refresh_vp")) {
                                ActionUtils.refreshPlaylists(context);
                            } else {
                                ActionUtils.sendPlaylists(context, null, false);
                            }

                            Prefs.put(context, "refresh_vp", true);

                            if (!dataMap.getBoolean("silent"))
                                AppUtils.signalCompletion(context);
                        } else if (dataMap.containsKey("_opmlimport")) {
                            // The OPML file comes as an asset that OpmlFileImportTask reads. A
                            // true result starts the sync workers in startImportWorkers; a false
                            // result sends an error status to the phone.
                            Asset asset = dataMap.getAsset("opml");

                            AppUtils.executeAsync(new OpmlFileImportTask(context, asset), b -> startImportWorkers(b));
                        } else if (dataMap.containsKey("_podcastimport")) {
                            // The phone sends four parallel lists in which index i describes one
                            // podcast. Each podcast is wrapped in an Episode that carries only a
                            // Feed, because insertPodcasts takes episodes.
                            AppUtils.signalCompletion(context);
                            List<Episode> episodes = new ArrayList<>();

                            ArrayList<String> titles = dataMap.getStringArrayList("titles");
                            ArrayList<String> siteUrls = dataMap.getStringArrayList("site_urls");
                            ArrayList<String> rssUrls = dataMap.getStringArrayList("rss_urls");
                            ArrayList<String> imageUrls = dataMap.getStringArrayList("thumbnail_urls");

                            // The titles list sets the count, so the other three lists must hold
                            // at least as many entries, or get(i) throws. An absent titles list
                            // makes size() throw.
                            int count = titles.size();
                            // i <= count - 1 is the same as i < count; a count of 0 runs no
                            // iteration.
                            for (int i = 0; i <= count - 1; i++) {
                                Episode episode = new Episode();

                                Feed feed = new Feed();
                                // Empty strings become null, so the stored feed holds no blank
                                // URLs or titles.
                                feed.setThumbnailUrl(!TextUtils.isEmpty(imageUrls.get(i)) ? imageUrls.get(i) : null);
                                feed.setRssUrl(!TextUtils.isEmpty(rssUrls.get(i)) ? rssUrls.get(i) : null);
                                feed.setTitle(!TextUtils.isEmpty(titles.get(i)) ? titles.get(i) : null);
                                feed.setSiteUrl(!TextUtils.isEmpty(siteUrls.get(i)) ? siteUrls.get(i) : null);

                                episode.setChannel(feed);

                                episodes.add(episode);
                            }

                            PodcastQueries.insertPodcasts(context, episodes);

                            // Podcast rows are inserted before OpmlImportTask and the SyncWorker
                            // run, so both see the new subscriptions.
                            AppUtils.executeAsync(new OpmlImportTask(context, false), r -> onVoidDone(r));

                            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SyncWorker.class)
                                    .setInputData(new androidx.work.Data.Builder().putBoolean("add_podcast", true).putBoolean("opml_import", dataMap.getBoolean("opml_import")).build()).build();

                            // Unique work named "add_podcast" with APPEND queues this sync behind
                            // one already pending or running under that name instead of replacing
                            // it, so rapid imports each get a sync.
                            WorkManager.getInstance(context).enqueueUniqueWork("add_podcast", ExistingWorkPolicy.APPEND, workRequest);
                        } else if (dataMap.containsKey("_uploadfile")) {
                            AppUtils.signalCompletion(context);

                            if (dataMap.containsKey("file")) {
                                // The local directory is created before the asset is read, so the
                                // write in saveUploadedFile has a place to go. The filename is not
                                // checked here; saveUploadedFile rejects names that resolve
                                // outside the directory.
                                String path = PrefKeys.getLocalDirectory(context);
                                File syncPath = new File(path);
                                if (!syncPath.exists())
                                    syncPath.mkdirs();

                                String filename = dataMap.getString("filename");
                                Asset asset = dataMap.getAsset("file");

                                // Reading an asset's stream blocks, so AssetInputTask fetches it
                                // in the background and saveUploadedFile gets the result.
                                AppUtils.executeAsync(new AssetInputTask(context, asset), a -> saveUploadedFile(filename, dataMap, a));
                            }
                        } else if (dataMap.containsKey("_updatepodcasts")) {
                            AppUtils.signalCompletion(context);

                            // Posted to the main handler because requestNetworkForUpdate creates a
                            // CountDownTimer and may show a toast.
                            AppUtils.getMainHandler().post(() -> requestNetworkForUpdate());
                        } else if (dataMap.containsKey("_watch_settings")) {
                            // Settings are synced and applied after every notification and the
                            // download notification are cleared.
                            ActionUtils.syncSettings(context);
                            NotificationHelper.cancelAll(context);
                            ActionUtils.clearDownloadNotification(context);
                            ActionUtils.applySettings(context);
                        } else if (dataMap.containsKey("_open_settings")) {
                            Intent intent;
                            // organize_playlists opens the playlist selection screen; any other
                            // request opens the settings landing screen.
                            if (dataMap.getBoolean("organize_playlists")) {
                                intent = new Intent(context, SettingsPlaylistsSelectActivity.class);
                            } else {
                                intent = new Intent(context, SettingsLandingActivity.class);
                            }

                            // A Service has no activity task, so startActivity from it needs
                            // FLAG_ACTIVITY_NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivity(intent);

                            AppUtils.signalCompletion(context);
                        } else if (dataMap.containsKey("_getplaylists")) {
                            ActionUtils.sendPlaylists(context, null, dataMap.getBoolean("auto"));
                        }  else if (dataMap.containsKey("_addtoplaylist")) {
                            int playlistId = dataMap.getInt("playlistid");

                            // A non-empty episodeids list wins over podcastid. With podcastid,
                            // every episode of that podcast is added; mark_read applies only to
                            // the explicit id list.
                            if (dataMap.containsKey("episodeids") && dataMap.getIntegerArrayList("episodeids").size() > 0) {
                                PlaylistStore.addEpisodeIds(context, playlistId, dataMap.getIntegerArrayList("episodeids"));

                                if (dataMap.getBoolean("mark_read")) {
                                    EpisodeDao.updateEpisodeIds(context, dataMap.getIntegerArrayList("episodeids"), "new", 0);
                                }
                            } else if (dataMap.containsKey("podcastid")) {
                                int playlistPodcastId = dataMap.getInt("podcastid");

                                List<Episode> podcastEpisodes = EpisodeDao.getPodcastEpisodes(context, playlistPodcastId);

                                PlaylistStore.addEpisodes(context, playlistId, podcastEpisodes);
                            }

                            // The tile playlist preference is stored as a string and parsed by
                            // getStringAsInt. The tile is refreshed only when it shows the
                            // playlist that was just changed.
                            if (playlistId == Prefs.getStringAsInt(context, "pref_display_tile_screen")) {
                                TileService.getUpdater(context).requestUpdate(EpisodesTileService.class);
                            }

                            AppUtils.signalCompletion(context);
                        } else if (dataMap.containsKey("_cancel_file_transfer")) {
                            // ignored
                        } else if (dataMap.containsKey("_getplaylistepisodes")) {
                            // With delete, each listed episode loses its database row and its
                            // downloaded file, and the phone is told which episodes were deleted.
                            // Without episodeids nothing is done.
                            if (dataMap.getBoolean("delete")) {
                                if (dataMap.containsKey("episodeids")) {
                                    List<Episode> episodes = EpisodeDao.getEpisodes(context, dataMap.getIntegerArrayList("episodeids"));
                                    for (Episode episode : episodes) {
                                        EpisodeDao.delete(context, episode);

                                        ActionUtils.deleteEpisode(context, episode, false);
                                        ActionUtils.syncDeletedEpisodes(context, episodes);
                                    }
                                }
                            } else {
                                // When the New Episodes playlist is asked for and nothing is new,
                                // a full podcast sync is sent instead of an empty episode list.
                                if (dataMap.getInt("playlistid") == resources.getInteger(R.integer.playlist_new_episodes) && !EpisodeDao.hasNewEpisodes(context)) {
                                    ActionUtils.syncPodcasts(context);
                                } else {
                                    AppUtils.executeAsync(new EpisodeFetchTask(context, 0, dataMap.getInt("playlistid"), dataMap.getString("query"), dataMap.getBoolean("paging"),
                                            dataMap.getInt("start"), dataMap.getInt("end"), dataMap.getBoolean("auto")),
                                            x -> onSearchDone(x));
                                }
                            }
                        } else if (dataMap.containsKey("_markallread_phone")) {
                            // Clears the new flag for the listed podcasts, or for every episode
                            // when none are listed. The reply depends on what remains: a podcast
                            // sync when nothing is new, otherwise the remaining new episodes with
                            // the phone's message.
                            if (dataMap.containsKey("podcastids") && dataMap.getIntegerArrayList("podcastids").size() > 0) {
                                EpisodeDao.updateEpisodeIds(context, EpisodeDao.getEpisodeIdsForPodcasts(context, dataMap.getIntegerArrayList("podcastids")), "new", 0);
                            } else {
                                DatabaseHelper sql = DatabaseHelper.getInstance(context);

                                sql.updateEpisodeIds(EpisodeDao.getAllEpisodeIds(context), "new", 0L);
                            }

                            if (!EpisodeDao.hasNewEpisodes(context)) {
                                ActionUtils.syncPodcasts(context);
                            } else {
                                ActionUtils.syncNewEpisodes(context, dataMap.getString("message"));
                            }

                            AppUtils.signalCompletion(context);
                        } else if (dataMap.containsKey("_markallplayed_phone")) {
                            // Mark played has four request shapes, tried in order: from one
                            // episode onward, a list of podcasts, a single episode, then explicit
                            // ids, one podcast, or all episodes.
                            int playlistPodcastId = dataMap.getInt("podcastid");

                            if (dataMap.containsKey("from_episode_id")) {
                                List<Episode> episodes = EpisodeDao.getPodcastEpisodes(context, playlistPodcastId);

                                int episodeId = dataMap.getInt("from_episode_id");
                                // Counts how many episodes come before from_episode_id in the
                                // podcast's order. For ids [10, 11, 12] and from 11 the count is 1
                                // and the sublist is [11, 12]. When the id is absent the count
                                // equals the size and the sublist is empty.
                                int startPosition = 0;
                                for (Episode episode : episodes) {
                                    if (episode.getEpisodeId() == episodeId) {
                                        break;
                                    }

                                    startPosition++;
                                }

                                episodes = episodes.subList(startPosition, episodes.size());

                                // The sublist is re-read by id so the task works on full database
                                // rows.
                                episodes = EpisodeDao.getEpisodes(context, AppUtils.getEpisodeIds(episodes));

                                AppUtils.executeAsync(new MarkPlayedTask(context, episodes), e -> fetchPodcastEpisodesById(playlistPodcastId, e));
                            } else if (dataMap.containsKey("podcastids") && dataMap.getIntegerArrayList("podcastids").size() > 0) {
                                // Whether anything was new is captured before marking, so
                                // onOpmlImportDone can tell if marking cleared the last new
                                // episodes.
                                boolean inNew = EpisodeDao.hasNewEpisodes(context);

                                List<Episode> episodes = EpisodeDao.getEpisodesForPodcasts(context, dataMap.getIntegerArrayList("podcastids"));

                                AppUtils.executeAsync(new MarkPlayedTask(context, episodes), m -> onOpmlImportDone(inNew, dataMap, m));
                            } else if (dataMap.getInt("episodeid") > 0) {
                                // Sets or clears the finished flag from the played value, then
                                // reruns the phone's query so its list reflects the change.
                                EpisodeDao.updateFlag(context, dataMap.getInt("episodeid"), "finished", dataMap.getBoolean("played"));

                                AppUtils.executeAsync(new EpisodeFetchTask(context, null, playlistPodcastId, 0, dataMap.getString("query"), false),
                                        r -> onMarkAllDone(r));
                            } else {
                                ArrayList<Integer> episodeIds;

                                if (dataMap.containsKey("episodeids") && dataMap.getIntegerArrayList("episodeids").size() > 0) {
                                    episodeIds = dataMap.getIntegerArrayList("episodeids");
                                } else {
                                    // With no explicit ids, a positive podcastid limits marking to
                                    // that podcast; podcastid 0, the default for an absent key,
                                    // marks every episode.
                                    if (playlistPodcastId > 0) {
                                        episodeIds = EpisodeDao.getEpisodeIds(context, playlistPodcastId);
                                    } else {
                                        episodeIds = EpisodeDao.getAllEpisodeIds(context);
                                    }
                                }

                                List<Episode> episodes = EpisodeDao.getEpisodes(context, episodeIds);

                                // Episodes are loaded before the task starts, so the task gets
                                // full rows. The task then refreshes the phone's view through
                                // refreshPodcastEpisodes.
                                AppUtils.executeAsync(new MarkPlayedTask(this, episodes), e -> refreshPodcastEpisodes(playlistPodcastId, dataMap, e));
                            }

                            // Sent as soon as the tasks are started, not when they finish.
                            AppUtils.signalCompletion(context);
                        } else if (dataMap.containsKey("_phone_podcast_settings")) {
                            int podcastId = dataMap.getInt("podcastid");
                            HashMap<String, Object> data;

                            // Without save, the phone asks for current values. Per-podcast
                            // preferences are keyed "pref_<id>_<name>", so podcast 42 reads
                            // pref_42_auto_download. Playback speed defaults to "0" when unset.
                            if (!dataMap.getBoolean("save")) {
                                data = new HashMap<>();
                                data.put("_watch_podcast_settings", true);
                                data.put("auto_download", Prefs.getBoolean(context, "pref_" + podcastId + "_auto_download"));
                                data.put("notification", Prefs.getBoolean(context, "pref_" + podcastId + "_new_episode_notification"));
                                data.put("download_count", Prefs.getStringAsInt(context, "pref_" + podcastId + "_downloaded_episodes_count"));
                                data.put("skip_time", Prefs.getStringAsInt(context, "pref_" + podcastId + "_skip_start_time"));
                                data.put("sort_order", Prefs.getStringAsInt(context, "pref_" + podcastId + "_sort_order"));
                                data.put("playback_speed", Prefs.getString(context, "pref_" + podcastId + "_playback_speed", "0"));
                                data.put("episode_limit", Prefs.getStringAsInt(context, "pref_" + podcastId + "_episode_limit"));
                                data.put("auto_assign_playlist", Prefs.getStringAsInt(context, "pref_" + podcastId + "_auto_assign_playlist"));

                                // The option values and display texts from resources go along in
                                // matching order, so the phone can build its pickers from the same
                                // lists the watch uses.
                                List<String> values = Arrays.asList(resources.getStringArray(R.array.downloaded_episodes_count_values));
                                // Arrays.asList returns a fixed-size view of the array, so each
                                // list is copied into an ArrayList before it is put in the
                                // message.
                                data.put("download_count_values", new ArrayList<>(values));

                                List<String> text = Arrays.asList(resources.getStringArray(R.array.downloaded_episodes_count_text));
                                data.put("download_count_texts", new ArrayList<>(text));

                                values = Arrays.asList(resources.getStringArray(R.array.playback_speed_podcast_values));
                                data.put("playback_speed_values", new ArrayList<>(values));

                                text = Arrays.asList(resources.getStringArray(R.array.playback_speed_podcast_text));
                                data.put("playback_speed_texts", new ArrayList<>(text));

                                values = Arrays.asList(resources.getStringArray(R.array.episode_limit_override_values));
                                data.put("episode_limit_values", new ArrayList<>(values));

                                text = Arrays.asList(resources.getStringArray(R.array.episode_limit_override_text));
                                data.put("episode_limit_texts", new ArrayList<>(text));

                                ActionUtils.sendToPhone(context, data);
                            } else {
                                // Save writes only the keys present in the message. The two
                                // switches arrive as strings and become booleans by comparison
                                // with "true"; the other values stay strings. A new podcast name
                                // goes to the database title column, not to preferences.
                                data = new HashMap<>();
                                if (dataMap.containsKey("auto_download_podcast")) {
                                    data.put("pref_" + podcastId + "_auto_download", dataMap.getString("auto_download_podcast").equals("true"));
                                }
                                if (dataMap.containsKey("notification")) {
                                    data.put("pref_" + podcastId + "_new_episode_notification", dataMap.getString("notification").equals("true"));
                                }
                                if (dataMap.containsKey("download_count")) {
                                    data.put("pref_" + podcastId + "_downloaded_episodes_count", dataMap.getString("download_count"));
                                }
                                if (dataMap.containsKey("sort_order")) {
                                    data.put("pref_" + podcastId + "_sort_order", dataMap.getString("sort_order"));
                                }
                                if (dataMap.containsKey("playback_speed")) {
                                    data.put("pref_" + podcastId + "_playback_speed", dataMap.getString("playback_speed"));
                                }
                                if (dataMap.containsKey("episode_limit")) {
                                    data.put("pref_" + podcastId + "_episode_limit", dataMap.getString("episode_limit"));
                                }
                                if (dataMap.containsKey("auto_assign_playlist")) {
                                    data.put("pref_" + podcastId + "_auto_assign_playlist", dataMap.getString("auto_assign_playlist"));
                                }
                                if (dataMap.containsKey("skip_time")) {
                                    data.put("pref_" + podcastId + "_skip_start_time", dataMap.getString("skip_time"));
                                }
                                if (dataMap.containsKey("podcast_name")) {
                                    ContentValues values = new ContentValues();
                                    values.put("title", dataMap.getString("podcast_name"));

                                    PodcastQueries.update(context, values, podcastId);
                                }

                                // All preference changes are written at once after the map is
                                // built, and only then is completion signalled.
                                Prefs.putAll(context, data);

                                AppUtils.signalCompletion(context);
                            }
                        }  else if (dataMap.containsKey("_reorder_playlists")) {
                            int playlistId = dataMap.getInt("playlistid");

                            // The local-files playlist has no database order. Its order is kept as
                            // an escaped sort string in preferences; other playlists get
                            // per-episode orders.
                            if (playlistId != resources.getInteger(R.integer.playlist_local)) {
                                ArrayList<Integer> episodeIds = dataMap.getIntegerArrayList("episodeids");
                                if (episodeIds != null) {
                                    // orders is read as parallel to episodeids; index i gives the
                                    // new order of episodeids[i]. A shorter orders list makes
                                    // get(i) throw.
                                    ArrayList<Integer> orders = dataMap.getIntegerArrayList("orders");

                                    List<Episode> episodes = new ArrayList<>();

                                    int count = episodeIds.size();
                                    for (int i = 0; i <= count - 1; i++) {
                                        Episode episode = new Episode();
                                        episode.setOrder(orders.get(i));
                                        episode.setEpisodeId(episodeIds.get(i));

                                        episodes.add(episode);
                                    }

                                    // Only positive playlist ids are written; a zero or negative
                                    // id still builds the list and can still refresh the tile.
                                    if (playlistId > 0) {

                                        PlaylistStore.updateOrders(context, playlistId, episodes);
                                    }

                                    if (playlistId == Prefs.getStringAsInt(context, "pref_display_tile_screen")) {
                                        TileService.getUpdater(context).requestUpdate(EpisodesTileService.class);
                                    }
                                }
                            } else {
                                // The old value is removed before the new one is written.
                                Prefs.remove(context, "local_sort_order");

                                String sortOrder = dataMap.getString("local_sort_order");
                                Prefs.put(context, "local_sort_order", StringUtils.escape(sortOrder, "O.o"));
                            }
                        } else if (dataMap.containsKey("_reorder_podcasts")) {
                            // The podcast sort mode switches to manual before the ids are checked,
                            // so a request with no ids still changes the mode.
                            Prefs.put(this, "pref_display_podcasts_sort_order", String.valueOf(resources.getInteger(R.integer.sortorder_manual)));

                            ArrayList<Integer> podcastids = dataMap.getIntegerArrayList("podcast_ids");
                            if (podcastids == null) {
                                // break leaves the switch, not the loop. The rest of this event,
                                // including the completion signal, is skipped and the next event
                                // is handled.
                                break;
                            }
                            // Parallel to podcast_ids, like the orders list for playlists; each
                            // Episode here carries just a podcast id and its new order.
                            ArrayList<Integer> orders = dataMap.getIntegerArrayList("orders");

                            List<Episode> episodes = new ArrayList<>();

                            int count = podcastids.size();
                            for (int i = 0; i <= count - 1; i++) {
                                Episode episode = new Episode();
                                episode.setOrder(orders.get(i));
                                episode.setPodcastId(podcastids.get(i));

                                episodes.add(episode);
                            }

                            PodcastQueries.updateOrders(context, episodes);

                            AppUtils.signalCompletion(context);
                        } else  if (dataMap.containsKey("_phone_menu_action")) {
                            // The episode set is chosen first: everything with mark_all, then
                            // explicit ids, then one episode, then the playlist's episodes when
                            // the request isn't a local-file delete. A single action then runs,
                            // picked by the first true flag among download, mark_played,
                            // mark_read, delete_episodes, delete_local and delete_playlist.
                            int playlistId = dataMap.getInt("playlistid");
                            ArrayList<Integer> episodeIds = dataMap.getIntegerArrayList("episodeids");
                            int episodeId = dataMap.getInt("episodeid");
                            List<Episode> episodes = new ArrayList<>();

                            if (dataMap.getBoolean("mark_all")) {
                                episodes.addAll(EpisodeDao.getAllEpisodes(context));
                            } else if (episodeIds != null && episodeIds.size() > 0) {
                                episodes.addAll(EpisodeDao.getEpisodes(context, episodeIds));
                            } else if (episodeId > 0) {
                                episodes.add(EpisodeDao.getEpisode(context, episodeId));
                            } else if (!dataMap.getBoolean("delete_local")) {
                                episodes.addAll(PlaylistStore.getEpisodes(this, playlistId, -1, -1, false, true, false));
                            }

                            if (dataMap.getBoolean("download")) {
                                autoDownload(episodes);
                            } else if (dataMap.getBoolean("mark_played")) {
                                AppUtils.executeAsync(new MarkPlayedTask(this, episodes), p -> onMenuAction(dataMap, playlistId, p));
                            } else if (dataMap.getBoolean("mark_read")) {
                                // mark_all clears every new flag in one update and resyncs
                                // podcasts. Otherwise only the chosen episodes are cleared; if new
                                // episodes remain the playlist is refetched, else podcasts are
                                // resynced.
                                if (dataMap.getBoolean("mark_all")) {
                                    EpisodeDao.updateAll(context, "new", 0L);

                                    ActionUtils.syncPodcasts(context);
                                } else {
                                    EpisodeDao.updateEpisodes(context, episodes, "new", 0);

                                    if (EpisodeDao.hasNewEpisodes(context)) {
                                        AppUtils.executeAsync(new EpisodeFetchTask(context, 0, playlistId, false), q -> onMarkReadDone(q));
                                    } else {
                                        ActionUtils.syncPodcasts(context);
                                    }
                                }
                            } else if (dataMap.getBoolean("delete_episodes")) {
                                AppUtils.executeAsync(new DeleteEpisodesTask(this, episodes, playlistId), p -> onMenuActionResponse(p));
                            } else if (dataMap.getBoolean("delete_local")) {
                                // Each filename is joined to the local directory and kept only if
                                // its canonical path stays inside it, so a name such as "../x" is
                                // dropped. The reply is posted 1000 ms later rather than when
                                // deletion ends.
                                List<File> files = new ArrayList<>();

                                String path = PrefKeys.getLocalDirectory(context);
                                List<String> filenames = dataMap.getStringArrayList("filenames");
                                File localDirectory = new File(path);
                                for (String filename : filenames) {
                                    String filepath = path.concat(filename);
                                    File localFile = new File(filepath);
                                    if (isWithinDirectory(localDirectory, localFile)) {
                                        files.add(localFile);
                                    }
                                }

                                ActionUtils.deleteLocalFiles(context, files);

                                AppUtils.getMainHandler().postDelayed(() -> sendMenuActionResponse(), 1000);
                            } else if (dataMap.getBoolean("delete_playlist")) {
                                AppUtils.executeAsync(new DeletePlaylistTask(this, playlistId), p -> onPlaylistDeleted(p));
                            }

                            // Completion and the tile refresh run right after the action starts,
                            // so the tile may refresh before an asynchronous action finishes.
                            AppUtils.signalCompletion(context);

                            if (playlistId == Prefs.getStringAsInt(context, "pref_display_tile_screen")) {
                                TileService.getUpdater(context).requestUpdate(EpisodesTileService.class);
                            }
                        } else if (dataMap.containsKey("_phone_settings")) {
                            // Keyword settings from the phone. The playlist id is stored only when
                            // it differs from the default selection value.
                            HashMap<String, Object> values = new HashMap<>();
                            values.put("pref_keywords_enable", dataMap.getBoolean("keywords_enable"));
                            if (dataMap.getInt("playlistid") != resources.getInteger(R.integer.default_playlist_select)) {
                                values.put("pref_keywords_playlist_id", dataMap.getInt("playlistid"));
                            }
                            String keywords = dataMap.getString("keywords");
                            // Keywords are written only when non-empty, so the length test inside
                            // always holds and the value is stored lowercased. An empty string
                            // leaves the stored keywords unchanged.
                            if (!TextUtils.isEmpty(keywords)) {
                                values.put("pref_keywords", keywords.length() > 0 ? keywords.toLowerCase() : null);
                            }
                            values.put("pref_keywords_titles_only", dataMap.getBoolean("titles_only"));
                            values.put("pref_keywords_whole_worlds", dataMap.getBoolean("whole_words"));
                            values.put("pref_keywords_auto_download", dataMap.getBoolean("keywords_auto_download"));
                            values.put("pref_keywords_show_notification", dataMap.getBoolean("show_notification"));

                            Prefs.putAll(this.context, values);
                        } else if (dataMap.containsKey("_opml_export_request")) {
                            // The export reply carries two parallel lists: titles[i] and urls[i]
                            // describe the same subscribed podcast.
                            HashMap<String, Object> result = new HashMap<>();
                            result.put("_opml_export", true);

                            ArrayList<String> titles = new ArrayList<>();
                            ArrayList<String> urls = new ArrayList<>();
                            List<Episode> podcasts = PodcastQueries.getPodcasts(this, true);
                            for (Episode podcast : podcasts) {
                                titles.add(podcast.getChannel().getTitle());
                                urls.add(podcast.getChannel().getRssUrl().toString());
                            }

                            result.put("opml_titles", titles);
                            result.put("opml_urls", urls);

                            ActionUtils.sendToPhone(context, result);
                        } else if (dataMap.containsKey("_episodesimport")) {
                            // new_episodes reuses the rows already flagged new. Otherwise episodes
                            // are built from parallel lists indexed by position and passed through
                            // prepareEpisode, which inserts unknown ones and resets known ones.
                            List<Episode> episodes = new ArrayList<>();

                            if (dataMap.getBoolean("new_episodes")) {
                                episodes.addAll(EpisodeDao.getNewEpisodes(context));
                            } else {
                                int playlistId = dataMap.getInt("playlistid");
                                ArrayList<Integer> ids = dataMap.getIntegerArrayList("episode_ids");
                                if (ids != null) {
                                    ArrayList<String> titles = dataMap.getStringArrayList("episodes_titles");
                                    ArrayList<String> podcastTitles = dataMap.getStringArrayList("episodes_podcast_titles");
                                    ArrayList<String> descriptions = dataMap.getStringArrayList("episodes_descriptions");
                                    ArrayList<String> mediaUrls = dataMap.getStringArrayList("episodes_mediaurls");
                                    ArrayList<String> rssUrls = dataMap.getStringArrayList("episodes_rss_urls");
                                    ArrayList<String> siteUrls = dataMap.getStringArrayList("site_urls");
                                    ArrayList<String> dates = dataMap.getStringArrayList("episodes_dates");
                                    ArrayList<Integer> durations = dataMap.getIntegerArrayList("episodes_durations");
                                    ArrayList<String> imageUrls = dataMap.getStringArrayList("episodes_thumbs");

                                    int count = ids.size();
                                    for (int i = 0; i <= count - 1; i++) {
                                        Episode episode = new Episode();
                                        episode.setEpisodeId(ids.get(i));
                                        // A missing titles list gives null titles. The other lists
                                        // are indexed without a null check, so they must be
                                        // present and as long as episode_ids.
                                        episode.setTitle(titles != null ? titles.get(i) : null);
                                        episode.setDescription(!TextUtils.isEmpty(descriptions.get(i)) ? descriptions.get(i) : null);
                                        episode.setMediaUrl(!TextUtils.isEmpty(mediaUrls.get(i)) ? mediaUrls.get(i) : null);
                                        episode.setPubDate(dates.get(i));
                                        episode.setDuration(durations.get(i));

                                        Feed feed = new Feed();
                                        feed.setThumbnailUrl(imageUrls.get(i));
                                        feed.setRssUrl(!TextUtils.isEmpty(rssUrls.get(i)) ? rssUrls.get(i) : null);
                                        feed.setTitle(!TextUtils.isEmpty(podcastTitles.get(i)) ? podcastTitles.get(i) : null);
                                        feed.setSiteUrl(!TextUtils.isEmpty(siteUrls.get(i)) ? siteUrls.get(i) : null);

                                        episode.setChannel(feed);

                                        // Replaced by the stored row when one with the same media
                                        // URL already exists; the ids sent by the phone are kept
                                        // only for new episodes.
                                        episode = prepareEpisode(episode, playlistId);

                                        episodes.add(episode);
                                    }
                                }
                            }

                            if (dataMap.getBoolean("mark_read")) {
                                EpisodeDao.updateEpisodes(context, episodes, "new", 0);
                            }

                            // Either download flag hands off to autoDownload, which signals
                            // completion itself; otherwise completion is signalled here.
                            if (dataMap.getBoolean("auto_download") || dataMap.getBoolean("keywords_auto_download")) {
                                autoDownload(episodes);
                            } else {
                                AppUtils.signalCompletion(this);
                            }
                        } else if (dataMap.containsKey("_edit_playlist_title")) {
                            // The playlist is renamed and the updated list is sent straight back.
                            PlaylistStore.rename(context, dataMap.getInt("playlistid"), dataMap.getString("name"));
                            ActionUtils.sendPlaylists(context, null, false);
                        } else if (dataMap.containsKey("_premium")) {
                            HashMap<String, Object> values = new HashMap<>();
                            // The three premium levels are written as one batch; resync then asks
                            // the phone to repeat its premium check.
                            values.put("premium_plus", dataMap.getBoolean("plus"));
                            values.put("premium", dataMap.getBoolean("full"));
                            values.put("premium_select", dataMap.getBoolean("select"));

                            Prefs.putAll(context, values);

                            if (dataMap.getBoolean("resync")) {
                                HashMap<String, Object> data = new HashMap<>();
                                data.put("_premium_resync", true);
                                ActionUtils.sendToPhone(context, data);
                            }

                            if (!dataMap.getBoolean("silent"))
                                AppUtils.signalCompletion(context);
                        } else if (dataMap.containsKey("_listen_rewards_phone")) {
                            HashMap<String, Object> values = new HashMap<>();

                            // The payout notification is cancelled only when no email was stored
                            // before, so the first email the phone sends clears it.
                            if (dataMap.containsKey("email")) {
                                if (!Prefs.contains(context, "listen_rewards_email_address"))
                                    NotificationHelper.cancel(context, resources.getInteger(R.integer.listen_rewards_payout));
                                Prefs.put(context, "listen_rewards_email_address", dataMap.getString("email"));
                            }

                            // A purchase grants premium_plus and records the current time as the
                            // last rewards run; both are written at the end of the branch.
                            if (dataMap.getBoolean("purchased")) {
                                values.put("premium_plus", true);
                                values.put("listen_rewards_last_run", new Date().toString());
                            }

                            // Data is sent back when asked for or when an email arrived. Without a
                            // cached price, ListenRewardsPriceTask runs first and
                            // addListenRewardsData sends the reply; with one, the reply is built
                            // and sent at once.
                            if (dataMap.getBoolean("getdata") || dataMap.containsKey("email")) {
                                HashMap<String, Object> data = new HashMap<>();

                                data.put("_listen_rewards_watch", true);
                                data.put("email", Prefs.getString(context, "listen_rewards_email_address"));
                                data.put("last_run_date", Prefs.getString(context, "listen_rewards_last_run"));
                                data.put("monthly_seconds", Prefs.getInt(context, "listen_time_monthly_seconds"));
                                data.put("disabled", Prefs.getBoolean(context, "listen_time_rewards_remote_disabled"));

                                if (!Prefs.contains(context, "listen_time_current_price")) {
                                    AppUtils.executeAsync(new ListenRewardsPriceTask(context), c -> addListenRewardsData(data, c));
                                } else {
                                    data.put("current_price", Prefs.getFloat(context, "listen_time_current_price", 0.0F));
                                    data.put("minimum_payout", Prefs.getDecimal(context, "listen_time_minimum_payout"));
                                    data.put("payout_days", Prefs.getIntOrDefault(context, "listen_time_payout_days", resources.getInteger(R.integer.listen_rewards_payout_interval_days)));

                                    ActionUtils.sendToPhone(context, data);
                                }
                            }

                            Prefs.putAll(context, values);

                            // A getdata request gets the data reply instead of a completion
                            // signal.
                            if (!dataMap.getBoolean("getdata"))
                                AppUtils.signalCompletion(context);
                        } else if (dataMap.containsKey("_start_playback")) {
                            // Written to the fields, not locals, because sendPlaybackCommand reads
                            // them later, possibly from the browser's connection callback.
                            playlistId = dataMap.getInt("playlistid");
                            action = dataMap.getString("action");

                            // The episode is looked up only for play requests; skip, rewind and
                            // fast-forward go straight to the browser with whatever episode is
                            // stored.
                            if (action == null || action.equals("play_pause")) {
                                // Radio episodes come from a background task, so this branch
                                // breaks out and searchPlaylistEpisodes starts the browser once
                                // the list arrives.
                                if (playlistId == resources.getInteger(R.integer.playlist_radio)) {
                                    String mediaurl = dataMap.getString("media_url");
                                    AppUtils.executeAsync(new RadioEpisodesTask(context, false), episodes -> searchPlaylistEpisodes(mediaurl, episodes));

                                    break;
                                } else if (playlistId == resources.getInteger(R.integer.playlist_local)) {
                                    // Local files are matched by their stored path. When none
                                    // matches, the episode from an earlier request stays in the
                                    // field.
                                    List<Episode> episodes = LocalFileQueries.getLocalFiles(context, false, 0, true);

                                    String mediaurl = dataMap.getString("local_file");
                                    for (Episode episode : episodes) {
                                        if (episode.getLocalFile().contentEquals(mediaurl)) {
                                            this.episode = episode;
                                            break;
                                        }
                                    }
                                } else {
                                    // ga_query looks the episode up by text; otherwise episodeid
                                    // is used.
                                    if (dataMap.containsKey("ga_query")) {
                                        episode = EpisodeDao.findEpisode(context, dataMap.getString("ga_query"));
                                    } else {
                                        episode = EpisodeDao.getEpisode(context, dataMap.getInt("episodeid"));
                                    }

                                    // Without a media URL there is nothing to play: a toast is
                                    // posted, completion is signalled, and break skips starting
                                    // the browser.
                                    if (episode.getMediaUrl() == null) {
                                        handler.post(() -> showMediaUrlError());

                                        AppUtils.signalCompletion(context);

                                        break;
                                    }
                                }
                            }

                            startMediaBrowser();
                        } else if (dataMap.containsKey("_refresh_thumb")) {
                            // The thumbnail is fetched again and checked 3000 ms later. If it
                            // isn't present yet, postThumbRefresh waits another 3000 ms before
                            // reporting success or failure.
                            HashMap<String, Object> settings = new HashMap<>();
                            settings.put("_refresh_thumb_complete", true);

                            Episode episode = PodcastQueries.getPodcast(context, dataMap.getInt("podcastid"));

                            ActionUtils.saveThumbnail(context, episode.getChannel(), episode.getPodcastId(), 0);

                            AppUtils.getMainHandler().postDelayed(() -> postThumbRefresh(episode, settings), 3000);
                        } else if (dataMap.containsKey("_bug_report_request")) {
                            try {
                                // Any older report is deleted and a new empty file is created in
                                // the app's external files directory.
                                File bugReport = new File(getExternalFilesDir(null), "bug_report.txt");

                                if (bugReport.exists()) {
                                    bugReport.delete();
                                }

                                bugReport.createNewFile();

                                // logcat with -d dumps the buffered log and exits, -t 10000 keeps
                                // the last 10000 lines and -f writes them to the file. The process
                                // runs on its own, so the zip step waits 2000 ms instead of
                                // waiting for it to end.
                                Runtime.getRuntime().exec("logcat -d -D -t 10000 -f " + bugReport.getPath());

                                AppUtils.getMainHandler().postDelayed(() -> sendBugReport(bugReport), 2000);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (dataMap.containsKey("_sync_playlist")) {
                            // With a playlist id that playlist is fetched. Otherwise the last
                            // played item is resent, except for radio, or local files without
                            // saved positions, where the phone is told to clear its episode.
                            if (dataMap.containsKey("playlist")) {
                                int playlistId = dataMap.getInt("playlist");
                                AppUtils.executeAsync(new EpisodeFetchTask(context, 0, playlistId, false), p -> onPlaylistDone9(p));
                            } else {
                                int playlistId = Prefs.getInt(context, "last_playlist_played");

                                if (playlistId == resources.getInteger(R.integer.playlist_radio) ||
                                        (playlistId == resources.getInteger(R.integer.playlist_local) && !Prefs.getBoolean(context, "pref_local_save_position"))) {
                                    HashMap<String, Object> values = new HashMap<>();
                                    values.put("_syncepisode_to_phone", true);
                                    values.put("clear", true);

                                    ActionUtils.sendToPhone(context, values);
                                } else {
                                    Episode episode;
                                    // The last local file is found by its stored path; podcast
                                    // episodes are found by their stored id.
                                    if (playlistId == resources.getInteger(R.integer.playlist_local)) {
                                        episode = LocalFileQueries.getLocalEpisode(context, Prefs.getString(context, "last_local_file_played"));
                                    } else {
                                        episode = EpisodeDao.getEpisode(context, Prefs.getInt(context, "last_episode_played"));
                                    }
                                    AppUtils.executeAsync(new EpisodeFetchTask(context, episode, 0, false), p -> onPlaylistDone10(p));
                                }
                            }
                        } else if (dataMap.containsKey("_sync_episode")) {
                            // Playback progress from the phone. A message without volume_level
                            // carries full playback state; one with it carries only a volume
                            // change, handled in the else branch.
                            int episodeId = dataMap.getInt("episodeid");
                            int podcastId = dataMap.getInt("podcastid");
                            String localFile = dataMap.getString("local_file");
                            String localFileTitle = dataMap.getString("local_file_title");

                            if (!dataMap.containsKey("volume_level")) {
                                int position = dataMap.getInt("position");
                                int duration = dataMap.getInt("duration");
                                int playlistid = dataMap.getInt("playlistid");
                                int volumeLevel = dataMap.getInt("volume_level");
                                boolean userSkip = dataMap.getBoolean("userskip");
                                boolean completed = dataMap.getBoolean("completed");
                                boolean buffering = dataMap.getBoolean("buffering");
                                boolean auto = dataMap.getBoolean("auto");

                                // last_playlist_played and last_episode_played are written with
                                // the other keys at the end of the branch.
                                HashMap<String, Object> data = new HashMap<>();
                                data.put("last_playlist_played", playlistid);
                                data.put("last_episode_played", episodeId);

                                // Local files keep their state in preferences keyed by file title
                                // through PrefKeys. Podcast episodes keep theirs in database
                                // columns.
                                if (!TextUtils.isEmpty(localFile)) {
                                    data.put("last_local_file_played", localFile);

                                    EpisodeFinishedTask task;
                                    TaskCallback<List> callback;

                                    // A skip with delete-on-skip enabled, or a completion with
                                    // delete-on-end enabled, runs EpisodeFinishedTask and then
                                    // refetches. The final flag passed to the task records whether
                                    // the end came from a skip.
                                    if (userSkip && Prefs.getBoolean(context, "pref_local_delete_skip")) {
                                        Episode episode = LocalFileQueries.getLocalEpisode(context, localFile);

                                        task = new EpisodeFinishedTask(context, episode, playlistid, localFile, true);
                                        callback = e -> fetchPodcastEpisodes(podcastId, playlistid, auto, e);
                                        AppUtils.executeAsync(task, callback);
                                    } else if (completed && Prefs.getBoolean(context, "pref_local_delete_onend")) {
                                        Episode episode = LocalFileQueries.getLocalEpisode(context, localFile);

                                        task = new EpisodeFinishedTask(context, episode, playlistid, localFile, false);
                                        callback = e -> fetchPodcastEpisodesAlt(podcastId, playlistid, auto, e);
                                        AppUtils.executeAsync(task, callback);
                                    } else {
                                        // With no deletion, the position first resets to 0. The
                                        // next block overwrites it when there is a position to
                                        // save: for example position 5000 with saving enabled
                                        // stores 5000, while position 0 stays at 0.
                                        data.put(PrefKeys.getPositionKey(localFileTitle), 0);
                                    }

                                    // Saving local positions defaults to on when the preference
                                    // was never set.
                                    if (position > 0 && Prefs.getBooleanOrDefault(context, "pref_local_save_position", true)) {
                                        data.put(PrefKeys.getPositionKey(localFileTitle), position);
                                    }

                                    if (duration > 0) {
                                        data.put(PrefKeys.getDurationKey(localFileTitle), duration);
                                    }

                                    // A finished or skipped local file also refetches the playlist
                                    // after 2000 ms, so a deletion started above has time to
                                    // complete first.
                                    if (completed || userSkip) {
                                        AppUtils.getMainHandler().postDelayed(() -> fetchPodcastEpisodesPlain(podcastId, playlistid, auto), 2000);
                                    }
                                } else {
                                    // A podcast episode counts as finished on completion, or on a
                                    // user skip when remove-on-skip is on. Otherwise a positive
                                    // position saves progress to the episode row, and the play
                                    // date is stored only when a reminder time exists.
                                    if (completed || (userSkip && Prefs.getBoolean(this, "pref_episodes_remove_skip"))) {
                                        Episode episode = EpisodeDao.getEpisode(context, episodeId);

                                        AppUtils.executeAsync(new EpisodeFinishedTask(context, episode, playlistid, null, userSkip),
                                                e -> fetchPodcastEpisodesList(podcastId, playlistid, auto, e));
                                    } else if (position > 0) {
                                        if (Prefs.contains(context, "pref_playback_reminder_time")) {
                                            data.put("last_played_date_" + episodeId, new Date());
                                        }

                                        ContentValues values = new ContentValues();
                                        values.put("position", position);
                                        // Saving a position also clears the finished flag, so an
                                        // episode resumed after being marked played shows as in
                                        // progress.
                                        values.put("finished", 0);
                                        values.put("buffering", buffering ? 1 : 0);
                                        values.put("volume_level", volumeLevel);

                                        if (duration > 0) {
                                            values.put("duration", duration);
                                        }

                                        if (values.size() > 0) {
                                            EpisodeDao.updateEpisode(context, episodeId, values);
                                        }
                                    }
                                }

                                // The media tile refreshes on every full progress message, whether
                                // or not anything was saved.
                                TileService.getUpdater(context).requestUpdate(MediaTileService.class);

                                Prefs.putAll(context, data);
                            } else {
                                // A volume change is stored for the podcast when podcastid is
                                // positive, otherwise for the episode; local files keep it in
                                // preferences by title. A level of 0 is ignored.
                                int volumeLevel = dataMap.getInt("volume_level");
                                if (volumeLevel > 0) {
                                    if (TextUtils.isEmpty(localFile)) {
                                        if (podcastId > 0) {
                                            PodcastQueries.updateValue(context, podcastId, "volume_level_phone", volumeLevel);
                                        } else {
                                            EpisodeDao.updateValue(context, episodeId, "volume_level_phone", volumeLevel);
                                        }
                                    } else {
                                        Prefs.put(context, PrefKeys.getVolumeKey(localFileTitle), volumeLevel);
                                    }
                                }
                            }
                        } else if (dataMap.containsKey("_sync_playing_episode")) {
                            // The episode the player started: what the media tile, the Bluetooth resume and the home page show.
                            HashMap<String, Object> data = new HashMap<>();
                            data.put("last_playlist_played", dataMap.getInt("playlistid"));
                            data.put("last_episode_played", dataMap.getInt("episodeid"));
                            Prefs.putAll(context, data);
                            TileService.getUpdater(context).requestUpdate(MediaTileService.class);
                        } else if (dataMap.containsKey("_reset_play_status")) {
                            // Clears play status across the episodes table; no reply is sent.
                            EpisodeDao.resetPlayStatus(context);

                        } else if (dataMap.containsKey("_settings_phone")) {
                            // Each settings message carries one setting, and the first matching
                            // key in this chain decides which one is applied.
                            HashMap<String, Object> values = new HashMap<>();

                            if (dataMap.getBoolean("start_time")) {
                                int podcastId = dataMap.getInt("podcastid");
                                // The position arrives in milliseconds and is truncated to whole
                                // seconds, so 95500 ms stores "95".
                                int seconds = dataMap.getInt("position") / 1000;
                                values.put("pref_" + podcastId + "_skip_start_time", String.valueOf(seconds));
                                Prefs.putAll(context, values);

                                // After saving the skip time the current view is refetched: the
                                // playlist when one is given, else the podcast with the phone's
                                // query.
                                if (dataMap.getInt("playlist") > 0) {
                                    AppUtils.executeAsync(new EpisodeFetchTask(context, 0, dataMap.getInt("playlist"), false),
                                            s -> onPlaylistDone7(s));
                                } else {
                                    AppUtils.executeAsync(new EpisodeFetchTask(context, null, podcastId, 0, dataMap.getString("query"), false),
                                            s -> onPlaylistDone8(s));
                                }

                                AppUtils.signalCompletion(context);
                            } else if (dataMap.containsKey("podcast_show_advanced_settings")) {
                                values.put("pref_podcast_show_advanced_settings", dataMap.getBoolean("podcast_show_advanced_settings"));
                                Prefs.putAll(context, values);
                            } else if (dataMap.containsKey("auto_download_playlist")) {
                                // Turning playlist auto-download on or off also marks its alert as
                                // shown, so the alert is not raised again.
                                values.put("pref_downloads_all_not_downloaded", dataMap.getBoolean("auto_download_playlist"));
                                values.put("auto_download_alert_shown", true);
                                Prefs.putAll(context, values);

                                AppUtils.signalCompletion(context);
                            } else if (dataMap.containsKey("hide_played_episodes")) {
                                values.put("pref_episodes_hide_played", dataMap.getBoolean("hide_played_episodes"));
                                Prefs.putAll(context, values);

                                AppUtils.executeAsync(new EpisodeFetchTask(context, null, dataMap.getInt("podcastid"),
                                        dataMap.getInt("playlistid"), dataMap.getString("query"), false), p -> onPlaylistDone2(p));
                            } else if (dataMap.containsKey("local_save_position")) {
                                // Changing local position saving sets refresh_vp and resyncs
                                // podcasts, so lists that depend on saved positions reload.
                                values.put("pref_local_save_position", dataMap.getBoolean("local_save_position"));
                                values.put("refresh_vp", true);
                                Prefs.putAll(context, values);

                                ActionUtils.syncPodcasts(context);
                            } else if (dataMap.containsKey("shuffle_playback")) {
                                // The phone picks the preference key for shuffle, so one branch
                                // serves any shuffle scope.
                                String key = dataMap.getString("shuffle_key");
                                values.put(key, dataMap.getBoolean("shuffle_playback"));
                                Prefs.putAll(context, values);
                            } else if (dataMap.containsKey("show_downloads_only")) {
                                values.put("pref_display_show_downloaded_episodes", dataMap.getBoolean("show_downloads_only"));
                                Prefs.putAll(context, values);

                                ActionUtils.syncPodcasts(context);
                            } else if (dataMap.containsKey("repeat_playback_value")) {
                                values.put("repeat_playback", dataMap.getInt("repeat_playback_value"));
                                Prefs.putAll(context, values);
                            } else if (dataMap.containsKey("playback_speed")) {
                                // Speed is stored for a local file, a podcast or a single episode,
                                // tried in that order. It is written as text with an "f" suffix,
                                // so 1.5 is stored as "1.5f". With none of the three, values stays
                                // empty but the playlist is still refetched.
                                if (!TextUtils.isEmpty(dataMap.getString("local_file"))) {
                                    String localFileTitle = dataMap.getString("local_file");
                                    values.put(PrefKeys.getPlaybackSpeedKey(localFileTitle), dataMap.getFloat("playback_speed") + "f");
                                } else if (dataMap.getInt("podcastid") > 0) {
                                    values.put("pref_" + dataMap.getInt("podcastid") + "_playback_speed", dataMap.getFloat("playback_speed") + "f");
                                } else if (dataMap.getInt("episodeid") > 0) {
                                    values.put("pref_" + dataMap.getInt("episodeid") + "_playback_speed", dataMap.getFloat("playback_speed") + "f");
                                }
                                Prefs.putAll(context, values);

                                AppUtils.executeAsync(new EpisodeFetchTask(context, 0, dataMap.getInt("playlistid"), false),
                                        e -> onPlaylistDone6(e));

                                AppUtils.signalCompletion(context);
                            } else if (dataMap.containsKey("pref_playlist_custom_sort_order")) {
                                // Sort orders arrive as ints but are stored as strings, matching
                                // the other list preferences read with getStringAsInt.
                                values.put("pref_playlist_custom_sort_order", String.valueOf(dataMap.getInt("pref_playlist_custom_sort_order")));
                                Prefs.putAll(context, values);

                                AppUtils.executeAsync(new EpisodeFetchTask(context, 0, dataMap.getInt("playlistid"), false),
                                        e -> onPlaylistDone3(e));

                                // The episodes tile refreshes when it shows anything other than
                                // the default screen. The local and podcast sort branches below
                                // refresh it only for their own playlist.
                                if (Prefs.getStringAsInt(context, "pref_display_tile_screen") != resources.getInteger(R.integer.default_tile_screen)) {
                                    TileService.getUpdater(context).requestUpdate(EpisodesTileService.class);
                                }
                            } else if (dataMap.containsKey("pref_local_sort_order")) {
                                values.put("pref_local_sort_order", String.valueOf(dataMap.getInt("pref_local_sort_order")));
                                Prefs.putAll(context, values);

                                AppUtils.executeAsync(new EpisodeFetchTask(context, 0, dataMap.getInt("playlistid"), false),
                                        e -> onPlaylistDone4(e));

                                if (Prefs.getStringAsInt(context, "pref_display_tile_screen") == resources.getInteger(R.integer.playlist_local)) {
                                    TileService.getUpdater(context).requestUpdate(EpisodesTileService.class);
                                }
                            } else if (dataMap.containsKey("sort_order_podcasts")) {
                                values.put("pref_display_podcasts_sort_order", String.valueOf(dataMap.getInt("sort_order_podcasts")));
                                Prefs.putAll(context, values);

                                ActionUtils.sendPodcasts(context);

                                if (Prefs.getStringAsInt(context, "pref_display_tile_screen") == resources.getInteger(R.integer.playlist_episodes)) {
                                    TileService.getUpdater(context).requestUpdate(EpisodesTileService.class);
                                }
                            } else if (dataMap.containsKey("episodes_sort_order")) {
                                // Episode sort order is per podcast, so the key embeds the podcast
                                // id; the podcast's episodes are then refetched with the phone's
                                // query.
                                values.put("pref_" + dataMap.getInt("podcastid") + "_sort_order", String.valueOf(dataMap.getInt("episodes_sort_order")));
                                Prefs.putAll(context, values);

                                AppUtils.executeAsync(new EpisodeFetchTask(context, null, dataMap.getInt("podcastid"), 0, dataMap.getString("query"), false),
                                        e -> onPlaylistDone5(e));
                            } else if(dataMap.containsKey("home_screen")) {
                                values.put("pref_display_home_screen", String.valueOf(dataMap.getInt("home_screen")));
                                AppUtils.signalCompletion(context);
                                Prefs.putAll(context, values);
                            }
                        } else if (dataMap.containsKey("_main_search")) {
                            // Search across all podcasts and playlists: podcast and playlist ids
                            // are both 0.
                            AppUtils.executeAsync(new EpisodeFetchTask(context, null, 0, 0, dataMap.getString("query"), false),
                                    e -> onPlaylistDone1(e));
                        } else if (dataMap.containsKey("_hide_playlist")) {
                            // Hidden playlists get a per-id display flag of false, and refresh_vp
                            // makes the playlist view reload.
                            HashMap<String, Object> values = new HashMap<>();
                            values.put("playlists_display_" + dataMap.getInt("playlistid"), false);
                            values.put("refresh_vp", true);

                            Prefs.putAll(context, values);
                        } else if (dataMap.containsKey("_desc_expanded")) {
                            // Stores whether the episode description is shown expanded.
                            EpisodeDao.updateFlag(context, dataMap.getInt("episodeid"), "expanded", dataMap.getBoolean("expanded"));
                        }
                    }
                    // Ends the type 1 case so the loop moves to the next event.
                    break;
            }
        }
    }

    /**
     * This and the next three helpers run the same fetch and differ only in which empty callback
     * they pass; the list of deleted episodes from EpisodeFinishedTask is not used.
     */
    private void fetchPodcastEpisodes(int podcastId, int playlistId, boolean autoDownload, List<Episode> deletedEpisodes) {
        AppUtils.executeAsync(new EpisodeFetchTask(context, podcastId, playlistId, autoDownload), r -> onRefreshDone(r));
    }

    private void fetchPodcastEpisodesAlt(int podcastId, int playlistId, boolean autoDownload, List<Episode> deletedEpisodes) {
        AppUtils.executeAsync(new EpisodeFetchTask(context, podcastId, playlistId, autoDownload), f -> onFetchDone(f));
    }

    private void fetchPodcastEpisodesPlain(int podcastId, int playlistId, boolean autoDownload) {
        AppUtils.executeAsync(new EpisodeFetchTask(context, podcastId, playlistId, autoDownload), f -> onFetchAltDone(f));
    }

    private void fetchPodcastEpisodesList(int podcastId, int playlistId, boolean autoDownload, List<Episode> deletedEpisodes) {
        AppUtils.executeAsync(new EpisodeFetchTask(context, podcastId, playlistId, autoDownload), f -> onFetchPlainDone(f));
    }

    /**
     * Refetches one podcast after MarkPlayedTask, with playlist 0 and auto-download off.
     */
    private void fetchPodcastEpisodesById(int podcastId, Void v) {
        AppUtils.executeAsync(new EpisodeFetchTask(context, podcastId, 0, false), f -> onFetchListDone(f));
    }

    /**
     * Reruns the phone's query for the podcast after marking played, so its list shows the new
     * state.
     */
    private void refreshPodcastEpisodes(int podcastId, DataMap dataMap, Void done) {
        AppUtils.executeAsync(new EpisodeFetchTask(context, null, podcastId, 0, dataMap.getString("query"), false),
                d -> onPodcastEpisodesRefreshed(d));
    }

    /**
     * On success SyncWorker runs first and SyncArt after it, since beginWith/then makes the second
     * request wait for the first to succeed. On failure the phone gets an OPML import status
     * flagged as an error.
     */
    private void startImportWorkers(Boolean result) {
        if (result) {
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SyncWorker.class)
                    .setInputData(new androidx.work.Data.Builder().putBoolean("opml_import", true).build()).build();

            OneTimeWorkRequest workRequestArt = new OneTimeWorkRequest.Builder(SyncArt.class)
                    .setInputData(new androidx.work.Data.Builder().putBoolean("opml_import", true).build()).build();

            WorkManager.getInstance(context).beginWith(workRequest).then(workRequestArt).enqueue();
        } else {
            HashMap<String, Object> data = new HashMap<>();
            data.put("_opmlimportstatus", true);
            data.put("error", true);

            ActionUtils.sendToPhone(context, data);
        }
    }

    /**
     * The phone is told the unsubscribe finished before any refresh. no_refresh skips the refresh;
     * otherwise the phone gets a podcast sync when nothing is new, or the new episodes without a
     * message.
     */
    private void refreshAfterUnsubscribe(DataMap dataMap, Boolean result) {
        AppUtils.signalCompletion(context);

        if (!dataMap.getBoolean("no_refresh")) {
            if (!EpisodeDao.hasNewEpisodes(context)) {
                ActionUtils.syncPodcasts(context);
            } else {
                ActionUtils.syncNewEpisodes(context, null);
            }
        }
    }

    /**
     * A live controller is reused directly. Otherwise a new browser is created and connected, and
     * the connection callback sends the command.
     */
    private void startMediaBrowser() {
        try {
            if (mediaBrowser != null && mediaController != null) {
                sendPlaybackCommand();
            } else {
                mediaBrowser = new MediaBrowserCompat(getApplicationContext(),
                        new ComponentName(context, MediaPlayerService.class),
                        connectionCallback,
                        null);

                mediaBrowser.connect();
            }
        } catch (IllegalStateException ise) {
        }
    }

    /**
     * Hands the controller to MediaStateUtils, then sends one command. Completion is signalled
     * whether or not the action name was recognized.
     */
    private void sendPlaybackCommand() {
        MediaStateUtils.setMediaController(mediaController);

        if (TextUtils.isEmpty(action) || action.equals("play_pause")) {
            // Playback is stopped before the start command so the player loads the new episode and
            // playlist from the bundle instead of resuming the old one.
            mediaController.getTransportControls().stop();

            HashMap<String, Object> data = new HashMap<>();
            data.put("play_episode", episode);
            data.put("playlistid", playlistId);

            mediaController.getTransportControls().sendCustomAction("start_playback", AppUtils.toBundle(data));
        } else if (action.equals("skip_next")) {
            mediaController.getTransportControls().skipToNext();
        } else if (action.equals("skip_back")) {
            mediaController.getTransportControls().skipToPrevious();
        } else if (action.equals("fast_forward")) {
            mediaController.getTransportControls().fastForward();
        } else if (action.equals("rewind")) {
            mediaController.getTransportControls().rewind();
        }

        AppUtils.signalCompletion(context);
    }

    private void startUpdatePodcastTimer(int podcastId) {
        // The timeout resource is in seconds and becomes milliseconds, with one-second ticks; a
        // value of 30 gives 30000 ms. The timer and the callback get this service and the podcast
        // id, so either can finish the request.
        CountDownTimer networkTimer = new PodcastSyncTimer(this, resources.getInteger(R.integer.network_connection_timout_seconds) * 1000L, 1000L, podcastId);
        networkCallback = new PodcastSyncNetworkCallback(this, networkTimer, podcastId);
        // The network is requested before the timer starts; the callback reacts when a network
        // becomes available and the timer bounds the wait.
        SystemServices.getInstance().getConnectivityManager(context).requestNetwork(ActionUtils.getNetworkRequest(), networkCallback);
        networkTimer.start();
    }

    private void requestNetworkForUpdate() {
        // The searching toast shows only when no network is connected now; the request and timer
        // start in either case.
        if (!HttpClient.isNetworkConnected(context)) {
            handler.post(() -> showNetworkSearching());
        }

        CountDownTimer networkTimer = new UpdateTimer(this, resources.getInteger(R.integer.network_connection_timout_seconds) * 1000L, 1000L);
        networkCallback = new UpdateNetworkCallback(this, networkTimer);
        SystemServices.getInstance().getConnectivityManager(context).requestNetwork(ActionUtils.getNetworkRequest(), networkCallback);
        networkTimer.start();
    }

    /**
     * Picks the first radio episode whose media URL text equals the one from the phone. With no
     * match the field keeps its earlier episode, and the browser is started either way.
     */
    private void searchPlaylistEpisodes(String mediaUrl, List<Episode> episodes) {
        for (Episode episode : episodes) {
            if (episode.getMediaUrl().toString().contentEquals(mediaUrl)) {
                this.episode = episode;
                break;
            }
        }

        startMediaBrowser();
    }

    /**
     * Writes the uploaded asset into the local directory under the phone's filename, then reports
     * to the phone with the upload id and stored name. Any IOException, including a rejected name,
     * sends an upload status instead.
     */
    private void saveUploadedFile(String filename, DataMap data, DataClient.GetFdForAssetResponse asset) {
        InputStream inputStream = asset.getInputStream();
        try {
            String syncPath = PrefKeys.getLocalDirectory(context);
            // The filename is appended to the directory string as is, so the result depends on how
            // the stored directory string ends.
            File syncedFile = new File(syncPath.concat(filename));
            // Rejects names whose canonical path leaves the local directory. The stream is closed
            // first because the try-with-resources below, which would close it, is never reached.
            if (!isWithinDirectory(new File(syncPath), syncedFile)) {
                inputStream.close();
                throw new IOException("File name outside local directory: " + filename);
            }
            // Both streams are closed when the block exits, even if a write fails.
            try (FileOutputStream fout = new FileOutputStream(syncedFile); InputStream in = inputStream) {
                byte[] buf = new byte[4096];
                int len;
                // read returns -1 at end of stream, and the loop also stops on a 0-byte read. Each
                // chunk is at most 4096 bytes, and only len bytes of the buffer are written.
                while((len = in.read(buf)) > 0) {
                    fout.write(buf, 0, len);
                }

                fout.flush();
            }

            HashMap<String, Object> values = new HashMap<>();
            values.put("_fileuploadprogress", true);
            values.put("finished", true);
            values.put("id", data.getInt("id"));
            values.put("file_name", PrefKeys.getFileName(syncedFile));

            ActionUtils.sendToPhone(context, values);

            // The tile refreshes only when it shows the local-files playlist, since that is the
            // list a new file joins.
            if (Prefs.getStringAsInt(context, "pref_display_tile_screen") == resources.getInteger(R.integer.playlist_local)) {
                TileService.getUpdater(context).requestUpdate(EpisodesTileService.class);
            }
        } catch (IOException e) {
            e.printStackTrace();

            sendUploadStatus("error", 0, 0);
        }
    }

    /**
     * Checks containment on canonical paths, which resolve "." and ".." and symbolic links. The
     * separator is appended so a sibling such as /data/localx doesn't pass as inside /data/local.
     * Any failure to resolve counts as outside.
     */
    private static boolean isWithinDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Progress is sent in kilobytes by integer division, so 2048 bytes become 2 and 1023 become 0.
     */
    private void sendUploadStatus(String status, int progress, int fileSize) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("_fileuploadprogress", true);
        values.put("status", true);
        values.put("length", fileSize);
        values.put("progress", progress / 1024);

        ActionUtils.sendToPhone(context, values);
    }

    private void showNetworkSearching() {
        AppUtils.showToast(context, getString(R.string.alert_network_searching));
    }

    private void showMediaUrlError() {
        AppUtils.showToast(context, getString(R.string.alert_media_url_error));
    }

    /**
     * The phone is told the request was received before the download starts; the network request
     * is posted to the main thread because it creates a CountDownTimer.
     */
    private void autoDownload(List<Episode> episodes) {
        AppUtils.signalCompletion(context);

        AppUtils.getMainHandler().post(() -> startDownloadNetworkRequest(episodes));
    }

    /**
     * Returns the episode to use for an imported item. A media URL already stored returns that row
     * with its new flag, position and finished state reset. An unknown one is inserted with the
     * placeholder podcast id from resources and new set to 0, and the new row id is written back.
     * Either way the thumbnail, download status and playlist membership are settled next.
     */
    private Episode prepareEpisode(Episode episode, int playlistId) {
        Episode dbEpisode = null;
        if (episode.getMediaUrl() != null)
            dbEpisode = EpisodeDao.getByMediaUrl(context, episode.getMediaUrl().toString());

        ContentValues values = null;

        if (dbEpisode == null) {
            values = new ContentValues();
            values.put("pid", resources.getInteger(R.integer.episode_with_no_podcast_id));
            values.put("title", StringUtils.sanitize(episode.getTitle()));
            values.put("description", StringUtils.sanitize(episode.getDescription()));
            values.put("mediaurl", StringUtils.toText(episode.getMediaUrl()));
            values.put("url", StringUtils.toText(episode.getChannel().getRssUrl()));
            values.put("site_url", StringUtils.toText(episode.getChannel().getSiteUrl()));
            values.put("pubDate", episode.getPubDate());
            values.put("podcast_title", StringUtils.sanitize(episode.getChannel().getTitle()));
            values.put("duration", episode.getDuration());
            values.put("dateAdded", DateUtils.getCurrentDate());
            values.put("new", 0);

            String imageUrl = episode.getChannel().getThumbnailUrl() != null ?
                    StringUtils.toText(episode.getChannel().getThumbnailUrl()) : null;
            values.put("thumbnail_url", imageUrl);

            DatabaseHelper sql = DatabaseHelper.getInstance(context);
            // insert returns the row id as a long; it is cast to int to fit the episode id.
            int id = (int) sql.insert(values);

            episode.setEpisodeId(id);
        } else {
            values = new ContentValues();
            values.put("new", 0);
            values.put("position", 0);
            values.put("finished", 0);

            EpisodeDao.update(context, dbEpisode, values);

            episode = dbEpisode;
        }

        // A missing thumbnail is downloaded from the feed's thumbnail URL in the background;
        // without a URL, saveThumbnail is given the episode id and a podcast id of 0.
        if (!EpisodeStateUtils.hasThumbnail(context, episode)) {
            if (episode.getChannel().getThumbnailUrl() != null) {
                AppUtils.executeAsync(new SaveThumbnailTask(context, episode), b -> onEpisodeDownloadDone(b));
            } else {
                ActionUtils.saveThumbnail(context, episode.getChannel(), 0, episode.getEpisodeId());
            }
        }

        // Imported episodes start as not downloaded; only the returned object is set, not the
        // database.
        episode.setDownloadStatus(resources.getInteger(R.integer.download_status_not_downloaded));

        // Added to the playlist only when the playlist id is positive and the episode isn't
        // already in it, so a repeated import doesn't add it twice.
        if (playlistId > 0 && !EpisodeDao.isInPlaylist(context, playlistId, episode.getEpisodeId())) {
            PlaylistStore.addEpisode(context, playlistId, episode.getEpisodeId());

            if (playlistId == Prefs.getStringAsInt(context, "pref_display_tile_screen")) {
                TileService.getUpdater(context).requestUpdate(EpisodesTileService.class);
            }
        }

        return episode;
    }

    private void startDownloadNetworkRequest(List<Episode> episodes) {
        // Uses the service timeout resource, in seconds converted to milliseconds. The timer and
        // the callback get this service and the episodes, so either can start the download through
        // downloadEpisodes.
        CountDownTimer networkTimer = new DownloadTimer(this, resources.getInteger(R.integer.network_connection_timout_seconds_service) * 1000L, 1000L, episodes);
        networkCallback = new DownloadNetworkCallback(this, networkTimer, episodes);
        networkTimer.start();
        SystemServices.getInstance().getConnectivityManager(context).requestNetwork(ActionUtils.getDownloadNetworkRequest(context), networkCallback);
    }

    /**
     * Downloads at once when high bandwidth isn't needed. Otherwise it opens Bluetooth settings
     * and polls once a second until the watch is off Bluetooth and has high bandwidth, or until
     * the rounds run out, then downloads anyway.
     */
    private void startHighBandwidthDownload(List<Episode> episodes) {
        if (!ActionUtils.requiresHighBandwidth(context)) {
            fetchEpisodes(episodes);
        } else {
            try {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                startActivity(intent);

                Handler handler = AppUtils.getMainHandler();
                // A one-element array lets the anonymous Runnable update the counter, since a
                // captured local must be effectively final.
                final int[] loops = {0};
                int pause = 1000;
                int maxLoops = resources.getInteger(R.integer.high_bandwidth_timeout_seconds);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // keep polling while still on bluetooth or without high bandwidth, for at most maxLoops rounds
                        if (ActionUtils.isOnBluetooth(context) || !HttpClient.hasHighBandwidth(context)) {
                            // Reposting continues while the count is at most maxLoops, so a
                            // maxLoops of 60 allows 61 waits of 1000 ms before the count passes
                            // the limit.
                            if (loops[0] <= maxLoops) {
                                // The waiting toast shows on the first round only, and only when
                                // bandwidth is the missing condition.
                                if (loops[0] == 0 && !HttpClient.hasHighBandwidth(context))
                                    ImportService.this.handler.post(() -> showWaitingHighBandwidth());

                                loops[0]++;
                                handler.postDelayed(this, pause);
                                return;
                            }
                        }

                        // Clears every pending callback and message on this handler, which
                        // includes this Runnable's own reposts.
                        handler.removeCallbacksAndMessages(null);

                        // A count above maxLoops means the wait timed out; the failure toast is
                        // followed 3000 ms later by a toast saying the download is starting.
                        if (loops[0] > maxLoops) {
                            ImportService.this.handler.post(() -> showHighBandwidthFailed());

                            AppUtils.getMainHandler().postDelayed(() -> showDownloadStarting(), 3000);
                        }
                        fetchEpisodes(episodes);

                        AppUtils.signalCompletion(context);
                    }

                    private void showHighBandwidthFailed() {
                        AppUtils.showToast(context, ImportService.this.getString(R.string.alert_failed_high_bandwidth));
                    }

                    private void showDownloadStarting() {
                        AppUtils.showToast(context, ImportService.this.getString(R.string.alert_episode_download_start));
                    }

                    private void showWaitingHighBandwidth() {
                        AppUtils.showToast(context, ImportService.this.getString(R.string.alert_waiting_high_bandwidth));
                    }
                });
            } catch (Exception e) {
                // If Bluetooth settings can't be opened, the download starts without waiting.
                fetchEpisodes(episodes);

                AppUtils.signalCompletion(context);
            }
        }
    }

    private void showDownloadStart() {
        AppUtils.showToast(context, getString(R.string.alert_episode_download_start));
    }

    private void showDownloadStartError() {
        AppUtils.showToast(context, getString(R.string.alert_episode_download_start));
    }

    /**
     * Runs after NetworkSyncTask. The download manager opens when it isn't already active and
     * phone-download display is on (on by default). With display off, a toast is shown instead;
     * with the manager already active and display on, nothing happens.
     */
    private void onDownloadManagerRequest(Void done) {
        try {
            if (!Prefs.getBoolean(context, "download_manager_active") &&
                    Prefs.getBooleanOrDefault(context, "pref_download_show_manager_phone_download", true)) {
                Intent intent = new Intent(context, DownloadManagerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("phone_download", true);
                intent.putExtras(bundle);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (!Prefs.getBooleanOrDefault(context, "pref_download_show_manager_phone_download", true)) {
                handler.post(() -> showDownloadStart());
            }
        } catch (Exception e) {
            handler.post(() -> showDownloadStartError());
        }
    }

    /**
     * Starts the network sync for the episodes, and onDownloadManagerRequest decides what the user
     * sees once it is done.
     */
    private void fetchEpisodes(List<Episode> episodes) {
        AppUtils.executeAsync(new NetworkSyncTask(context, episodes), r -> onDownloadManagerRequest(r));
    }

    /**
     * Second check, 3000 ms after saveThumbnail. With a thumbnail present it replies with success
     * now; otherwise it waits another 3000 ms for finishThumbRefresh.
     */
    private void postThumbRefresh(Episode episode, HashMap<String, Object> data) {
        if (!EpisodeStateUtils.hasThumbnail(context, episode)) {
            AppUtils.getMainHandler().postDelayed(() -> finishThumbRefresh(data, episode), 3000);
        } else {
            AppUtils.signalCompletion(context);

            data.put("response", getString(R.string.alert_refreshing_thumb_complete));

            ActionUtils.sendToPhone(context, data);
        }
    }

    /**
     * Final check: the reply says complete or failed depending on whether the thumbnail exists
     * now, and completion is signalled after it is sent.
     */
    private void finishThumbRefresh(HashMap<String, Object> data, Episode episode) {
        data.put("response", getString(EpisodeStateUtils.hasThumbnail(context, episode)
                ? R.string.alert_refreshing_thumb_complete : R.string.alert_refreshing_thumb_fail));

        ActionUtils.sendToPhone(context, data);

        AppUtils.signalCompletion(context);
    }

    /**
     * Zips the log dump with the episode database and the default preferences file from the app's
     * data directory, then sends the zip to the phone as an asset.
     */
    private void sendBugReport(File bugReport) {
        List<File> files = new ArrayList<>();
        files.add(bugReport);
        files.add(new File(Environment.getDataDirectory().getPath().concat("/data/").concat(getPackageName()).concat("/databases/Episodes")));
        files.add(new File(Environment.getDataDirectory().getPath().concat("/data/").concat(getPackageName()).concat("/shared_prefs/").concat(getPackageName()).concat("_preferences.xml")));

        File reportZip = new File(getExternalFilesDir(null), "bug_report.zip");

        PrefKeys.zip(files, reportZip);

        HashMap<String, Object> data = new HashMap<>();
        data.put("_bug_report_response", true);
        data.put("report", Asset.createFromUri(Uri.fromFile(reportZip)));

        ActionUtils.sendToPhone(context, data);

        AppUtils.signalCompletion(context);

        // The log and zip are deleted 5000 ms after sending.
        AppUtils.getMainHandler().postDelayed(() -> deleteFiles(bugReport, reportZip), 5000);
    }

    private static void deleteFiles(File bugReport, File reportZip) {
        bugReport.delete();
        reportZip.delete();
    }

    /**
     * Empty callbacks for tasks whose completion needs no follow-up on the watch. executeAsync
     * takes a callback, so these fill that slot.
     */
    private static void onVoidDone(Void v) {
    }

    private static void onPlaylistDone1(Void v) {
    }

    private static void onPlaylistDone2(Void v) {
    }

    private static void onPlaylistDone3(Void v) {
    }

    private static void onPlaylistDone4(Void v) {
    }

    private static void onPlaylistDone5(Void v) {
    }

    private static void onPlaylistDone6(Void v) {
    }

    private static void onPlaylistDone7(Void v) {
    }

    private static void onPlaylistDone8(Void v) {
    }

    private static void onPlaylistDone9(Void v) {
    }

    private static void onPlaylistDone10(Void v) {
    }


    private static void onFetchDone(Void v) {
    }

    private static void onFetchAltDone(Void v) {
    }

    private static void onFetchPlainDone(Void v) {
    }

    private static void onFetchListDone(Void v) {

    }

    private static void onEpisodesQueryDone(Void v) {
    }

    private static void onRefreshDone(Void v) {

    }

    private static void onEpisodeDownloadDone(Void done) {
    }

    private static void onPodcastEpisodesRefreshed(Void done) {
    }

    /**
     * After a playlist is deleted, podcasts are resynced and refresh_vp is set so the playlist
     * view reloads.
     */
    private void onPlaylistDeleted(Void v) {
        ActionUtils.syncPodcasts(context);

        Prefs.put(context, "refresh_vp", true);
    }

    /**
     * Runs after a podcast's episodes are fetched for the phone and clears that podcast's new
     * flags, if any remain. When no new episodes are left anywhere, refresh_phone_vp makes the
     * next subscriptions request do a full sync. The tile refreshes only when it shows the default
     * screen.
     */
    private void onPlaylistMarkedRead(int podcastId, Void done) {
        if (EpisodeDao.podcastHasNewEpisodes(context, podcastId)) {
            ContentValues values = new ContentValues();
            values.put("new", 0);

            DatabaseHelper.getInstance(context).updateByPodcast(values, podcastId);

            if (!EpisodeDao.hasNewEpisodes(context)) {
                Prefs.put(context, "refresh_phone_vp", true);
            }

            if (Prefs.getStringAsInt(context, "pref_display_tile_screen") == resources.getInteger(R.integer.default_tile_screen)) {
                TileService.getUpdater(context).requestUpdate(EpisodesTileService.class);
            }
        }
    }

    private static void onSearchDone(Void done) {

    }

    private static void onMarkAllDone(Void done) {

    }

    /**
     * inNew was captured before marking played. If marking cleared the last new episodes, podcasts
     * are synced with the phone's message; in every other case, including when nothing was new
     * before, the new episodes are sent with it.
     */
    private void onOpmlImportDone(boolean inNew, DataMap dataMap, Void done) {
        if (inNew && !EpisodeDao.hasNewEpisodes(context)) {
            ActionUtils.syncPodcastsWithMessage(context, dataMap.getString("message"));
        } else {
            ActionUtils.syncNewEpisodes(context, dataMap.getString("message"));
        }
    }

    private static void onMarkReadDone(Void done) {

    }

    /**
     * After mark_all the playlist is refetched; otherwise the phone just gets the menu action
     * response.
     */
    private void onMenuAction(DataMap dataMap, int playlistId, Void done) {
        if (dataMap.getBoolean("mark_all")) {
            AppUtils.executeAsync(new EpisodeFetchTask(context, 0, playlistId, false), m -> onMenuActionDone(m));
        } else {
            sendMenuActionResponse();
        }
    }

    private static void onMenuActionDone(Void done) {

    }

    private void onMenuActionResponse(Void done) {
        sendMenuActionResponse();
    }

    /**
     * Tells the phone its menu action was handled; the message carries only the marker key.
     */
    private void sendMenuActionResponse() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("_phone_menu_action_response", true);

        ActionUtils.sendToPhone(context, data);
    }

    /**
     * Builds the same three fields as the cached branch in onDataChanged, reading each from
     * preferences, and then sends the reply.
     */
    private void addListenRewardsData(HashMap<String, Object> data, Float price) {
            data.put("current_price", Prefs.getFloat(context, "listen_time_current_price", 0.0F));
            data.put("minimum_payout", Prefs.getDecimal(context, "listen_time_minimum_payout"));
            data.put("payout_days", Prefs.getIntOrDefault(context, "listen_time_payout_days", resources.getInteger(R.integer.listen_rewards_payout_interval_days)));

            ActionUtils.sendToPhone(context, data);
    }

    /**
     * context and resources are set here before any event arrives, since every handler above reads
     * them.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.context = getApplicationContext();
        this.resources = getResources();
    }

    /**
     * When a phone node is reachable again, queued requests saved in preferences are sent, and
     * their keys are then removed so they aren't sent twice.
     */
    @Override
    public void onCapabilityChanged(com.google.android.gms.wearable.CapabilityInfo capabilityInfo) {
        if (capabilityInfo.getNodes().size() > 0 && AppUtils.isPhoneConnected(context)) {
            String episodeIds = Prefs.getString(context, "phone_download_episode_ids");
            String titles = Prefs.getString(context, "phone_download_episode_titles");
            String mediaUrls = Prefs.getString(context, "phone_download_episode_media_urls");

            List<String> keysToDelete = new ArrayList<>();

            if (episodeIds != null) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("_auto_download", true);
                // The three lists are stored as pipe-separated strings; the pipe is escaped
                // because split takes a regex, so "12|15" gives ["12", "15"]. Titles and media
                // URLs are split the same way, so they must have been stored alongside the ids.
                data.put("episode_ids", new ArrayList<>(Arrays.asList(episodeIds.split("\\|"))));
                data.put("episode_titles", new ArrayList<>(Arrays.asList(titles.split("\\|"))));
                data.put("episode_media_urls", new ArrayList<>(Arrays.asList(mediaUrls.split("\\|"))));

                ActionUtils.sendToPhone(context, data);

                keysToDelete.add("phone_download_episode_ids");
                keysToDelete.add("phone_download_episode_titles");
                keysToDelete.add("phone_download_episode_media_urls");
            }

            Set<String> stringEpisodeIds = Prefs.getStringSet(context, "phone_delete_download_episode_ids");
            // Pending delete requests are kept as a set of id strings and sent in a separate
            // message flagged delete.
            if (stringEpisodeIds.size() > 0) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("_auto_download", true);
                data.put("delete", true);
                data.put("episode_ids", new ArrayList<>(stringEpisodeIds));

                ActionUtils.sendToPhone(context, data);

                keysToDelete.add("phone_delete_download_episode_ids");
            }

            // Keys are removed in one call after both messages are sent; nothing is removed when
            // nothing was queued.
            Prefs.removeAll(context, keysToDelete);
        }
    }

    /**
     * Disconnects the browser if connected, ignoring any failure, then unregisters the last
     * network callback so it doesn't outlive the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (mediaBrowser != null && mediaBrowser.isConnected()) {
                mediaBrowser.disconnect();
            }
        } catch (Exception e) {
        }

        ConnectivityManager cm = SystemServices.getInstance().getConnectivityManager(context);
        ActionUtils.unregisterNetworkCallback(cm, networkCallback);
    }

    // Static accessors for this service's network timers and callbacks.
    static Context getContext(ImportService s) {
        // Gives the timer and network callback helpers access to this service's private context.
        return s.context;
    }

    static ConnectivityManager.NetworkCallback getNetworkCallback(ImportService s) {
        // Returns the callback of the latest network request, so a helper can act on the
        // registration made for it.
        return s.networkCallback;
    }

    /**
     * Entry point for download helpers once a network is ready; it goes through the high-bandwidth
     * check before fetching.
     */
    static void downloadEpisodes(ImportService s, List<Episode> episodes) {
        s.startHighBandwidthDownload(episodes);
    }
}
