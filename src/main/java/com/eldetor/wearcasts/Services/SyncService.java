/*
 * Receives data items from the paired device through Wearable data events and capability changes,
 * and turns each matching item into local work: preference writes, notifications, file deletions,
 * downloads, or requests sent back with DownloadHelper.sendToPhone. Playback sync works in steps.
 * A sync message stores clearPending, autoPlay, playlistId and either the current episode or the
 * pending episodes. connectMediaBrowser then binds to MediaPlayerService, and syncPlaybackState
 * pushes custom actions through the controller. Episode verification probes each local file with
 * its own ExoPlayer, whose DownloadErrorListener queues a download on failure. Slow work goes
 * through WearCastsUtils.runAsync with callbacks, and delayed steps are posted to the main
 * handler.
 */
package com.eldetor.wearcasts.Services;

import podcast.tasks.LoadUploadTask;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import androidx.media3.common.MediaItem;

import androidx.media3.exoplayer.ExoPlayer;

import app.files.FileInfo;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Activities.ListsActivity;
import com.eldetor.wearcasts.Activities.PremiumActivity;
import com.eldetor.wearcasts.Receivers.NotificationReceiver;
import com.eldetor.wearcastslibrary.DateUtils;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.download.DownloadHelper;
import app.download.LocalFileUtils;
import app.download.SubscriptionStore;

import app.task.ClearCacheTask;
import app.task.DeleteCacheTask;
import app.task.DownloadImageTask;
import app.task.FetchAssetTask;
import app.task.LoadRadioStationsTask;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.media.util.AppFiles;
import app.media.util.ArtworkLoader;
import app.media.util.HttpUtils;
import app.media.util.NotificationHelper;
import app.media.util.PlaybackStates;
import app.media.util.WearCastsUtils;

/**
 * The fields below carry state between data events. One message sets them and a later connect, or
 * a delayed callback, reads them, so values persist across onDataChanged calls for as long as the
 * service instance lives.
 */
public final class SyncService extends WearableListenerService {

    /**
     * Non-null while a connection is pending or held; set back to null when building or connecting
     * throws.
     */
    MediaBrowserCompat mediaBrowser;
    /**
     * Filled only from a playlist sync message and sent as update_episodes on each later non-radio
     * syncPlaybackState. It is kept until another playlist sync with episode and podcast ids
     * replaces it.
     */
    List pendingEpisodes;
    /**
     * Created only in connectionCallback.onConnected. syncPlaybackState and both send helpers
     * dereference it, so they can only run after a connection has succeeded.
     */
    MediaControllerCompat mediaController;
    /**
     * Rebuilt from each _syncepisode_to_phone message whose clear flag is false; a clear message
     * leaves the previous episode in place.
     */
    ItemInfo mCurrentEpisode;
    /**
     * When true, the next syncPlaybackState sends only the clear action and resets this flag.
     */
    boolean clearPending;
    /**
     * Decides between start_playback and update_episode, and whether a running controller is
     * stopped first.
     */
    boolean autoPlay;
    /**
     * Holds the probe player most recently built by queueDownloads; cancelPendingDownload releases
     * whatever this field refers to.
     */
    ExoPlayer downloadTask;

    Resources resources;

    /**
     * The service itself, passed to helpers and also read by DownloadErrorListener through its
     * syncService reference.
     */
    final Context context = this;

    /**
     * Preference flag set to true by several branches below whenever the watch lists should be
     * reloaded.
     */
    private final static String REFRESH_VIEWPAGER = "refresh_vp";
    private final static String WATCH_CHARGING = "watch_charging";
    private final static String LAST_VIEWED_PODCAST_ID = "last_viewed_podcast";
    private final static String LAST_VIEWED_PLAYLIST_ID = "last_viewed_playlist";
    private final static String LAST_VIEWED_PLAYLIST_QUERY = "episode_search_query";
    /**
     * Holds Date.toString() of the moment the last node disappeared. DATE_FORMAT is the pattern
     * used to parse that text back, so the two must stay in step.
     */
    private final static String LOST_CONNECTION = "lost_connection_date";
    private final static String DATE_FORMAT = "EEE MMM dd H:mm:ss z yyyy";

    /**
     * Set by both episode and playlist sync messages. Compared with the radio playlist id to pick
     * how episodes are loaded.
     */
    int playlistId;

    /**
     * Runs after mediaBrowser.connect() succeeds. Only here is mediaController created, and the
     * stored sync state is pushed right after.
     */
    final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            if (mediaBrowser.isConnected()) {
                mediaController = new MediaControllerCompat(getApplicationContext(), mediaBrowser
                        .getSessionToken());
                syncPlaybackState();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Cached before any callback, because most handlers below read integer and string
        // resources through it.
        resources = getResources();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from disconnecting is swallowed, so teardown always finishes.
        try {
            if (this.mediaBrowser != null && this.mediaBrowser.isConnected()) {
                this.mediaBrowser.disconnect();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the phone to resend the list last viewed. If a podcast id is stored, that podcast's
     * episodes are requested. Otherwise, if a playlist id is stored, that playlist is requested.
     * With neither stored, nothing is sent, and when both are stored the podcast branch wins.
     */
    private void requestLastViewedSync() {

        if (PrefsHelper.hasPreference(this.context, LAST_VIEWED_PODCAST_ID)) {
            // The initial capacity counts the optional query entry. It only sizes the map and does
            // not limit it.
            HashMap<String, Object> message = new HashMap<>(PrefsHelper.hasPreference(this.context, LAST_VIEWED_PLAYLIST_QUERY) ? 4 : 3);

            message.put("_getsubscriptionepisodes", true);
            message.put("playlistid", resources.getInteger(R.integer.subscription_playlist_id));
            message.put("podcastid", PrefsHelper.getInt2(this.context, LAST_VIEWED_PODCAST_ID));
            if (PrefsHelper.hasPreference(this.context, LAST_VIEWED_PLAYLIST_QUERY)) {
                message.put("query", PrefsHelper.getString2(this.context, LAST_VIEWED_PLAYLIST_QUERY));
            }

            DownloadHelper.sendToPhone(this.context, message);
        } else if (PrefsHelper.hasPreference(this.context, LAST_VIEWED_PLAYLIST_ID)) {
            HashMap<String, Object> message = new HashMap<>(2);
            message.put("_sync_playlist", true);
            message.put("playlist", PrefsHelper.getInt2(this.context, LAST_VIEWED_PLAYLIST_ID));

            DownloadHelper.sendToPhone(this.context, message);
        }
    }

    /**
     * Canonical paths resolve ".." segments and links, so a name that climbs out of the download
     * folder fails the prefix test. The appended separator keeps a sibling folder from matching:
     * with base /a/dl, the file /a/dl2/x does not start with "/a/dl/" and returns false. The base
     * folder itself also fails, and any IOException counts as outside.
     */
    private boolean isInDownloadDir(File file) {
        try {
            String base = DownloadHelper.getExternalFile(this.context, "").getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    private void cancelPendingDownload() {
        // Copying the field to a local makes the null check and the release act on the same
        // player.
        ExoPlayer downloadTask = this.downloadTask;
        if (downloadTask != null) {
            downloadTask.release();
        }
    }

    /**
     * Probes each listed episode's local file by building an ExoPlayer, attaching a
     * DownloadErrorListener and calling prepare; a prepare failure reaches onPlayerError, which
     * may queue a download. Settings are read once before the loop. titles and mediaUrls are read
     * at the same index as episodeIds, so all three lists must be aligned and hold at least size
     * items.
     */
    private void queueDownloads(int size, ArrayList episodeIds, ArrayList titles, ArrayList mediaUrls) {
        boolean premium = WearCastsUtils.isPremium(this.context);
        boolean autoDownload = PrefsHelper.getBoolean2(this.context, "pref_auto_download");
        boolean autoDownloadOverWifi = PrefsHelper.getBoolean2(this.context, "pref_auto_download_wifi");
        boolean onWifi = HttpUtils.isWifiConnected(this.context);

        // b <= size - 1 is the same as b < size; with size 0 the body never runs.
        for (int b = 0; b <= size - 1; b++) {
            // Ids containing a hyphen are skipped before parsing; only the remaining ids reach
            // parseInt.
            if (!((String) episodeIds.get(b)).contains("-")) {
                int episodeId = Integer.parseInt((String) episodeIds.get(b));
                String title = (String) titles.get(b);
                String mediaUri = (String) mediaUrls.get(b);

                // probe the local file with a player; the listener queues a download on error
                this.downloadTask = new ExoPlayer.Builder(this.context).build();
                this.downloadTask.addListener(new DownloadErrorListener(this, premium, autoDownload, autoDownloadOverWifi, onWifi, title, mediaUri, episodeId));
                this.downloadTask.setMediaItem(MediaItem.fromUri(AppFiles.getEpisodeFileById(this.context, episodeId).getPath()));
                this.downloadTask.prepare();

                // Blocks the current thread for 1000 ms after each probe, so probes start one
                // second apart.
                SystemClock.sleep(1000);
            }
        }

        // release the player afterwards
        Handler handler = WearCastsUtils.getMainHandler();
        // The delay scales with the whole list, hyphenated ids included. For example, 3 ids give
        // 6000 ms before the last probe player is released.
        handler.postDelayed(() -> cancelPendingDownload(), episodeIds.size() * 2000L);
    }

    /**
     * clearPending is reset before connecting, so the delayed playlist sync pushes episodes rather
     * than sending clear.
     */
    private void resumeAfterSync() {
        this.clearPending = false;
        connectMediaBrowser();
    }

    /**
     * This and the next two methods are completion callbacks handed to runAsync. Their bodies are
     * empty, so those task results are dropped.
     */
    private static void onDownloadsDeleted(Integer itemsDeleted) {

    }

    private static void onThumbsDeleted(Void ignored) {

    }

    private static void onTransferResult(Boolean sentFile) {

    }

    /**
     * Posted to the main handler from onDataChanged, so the toast is shown on the main thread.
     */
    private void onServiceMessage(DataMap message) {
        WearCastsUtils.showToast(this.context, message.getString("message"), 1);
    }

    /**
     * Copies the report asset stream from the paired node into a zip in the app's external files
     * folder. It attaches the zip through the FileProvider authority packageName + ".provider",
     * grants each resolved handler read and write access, and opens a chooser. The chooser and the
     * vibration come after the catch, so they happen even when copying fails.
     */
    private void sendBugReport(Intent intent, DataClient.GetFdForAssetResponse nodeResponse) {
        try {
            // store the report bundle stream
            File reportFile = new File(getExternalFilesDir(null), "WearCasts_BugReport.zip");
            if (reportFile.exists()) {
                reportFile.delete();
            }

            FileOutputStream out = new FileOutputStream(reportFile);
            byte[] buffer = new byte[4096];
            InputStream inputStream;
            int read;
            inputStream = nodeResponse.getInputStream();
            // read returns -1 at end of stream; the > 0 test stops on that, and on a zero-length
            // read too.
            while ((read = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            Uri uri = FileProvider.getUriForFile(this.context, getPackageName() + ".provider", reportFile);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            List<ResolveInfo> resInfoList =
                    getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // Grants the uri to every package resolved for the intent, on top of the grant flags
            // already set on the intent itself.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }


            out.flush();
            out.close();
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A Service has no activity task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        Intent chooser = Intent.createChooser(intent, getString(R.string.bug_report_label));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooser);

        WearCastsUtils.vibrate(this.context);
    }

    /**
     * Receives the radio stations loaded off-thread. It first sends the whole list, then searches
     * it for the current episode by id. If found, it sends start_playback when autoPlay is set and
     * update_episode otherwise. Only the first match is sent. mCurrentEpisode is read on every
     * pass, so it has to be set.
     */
    private void sendEpisodesUpdate(HashMap<String, Object> message, List episodes) {
        boolean playNext;

        message.put("episodes", episodes);
        this.mediaController.getTransportControls().sendCustomAction("update_episodes", WearCastsUtils.toBundle(message));
        for (ItemInfo episode : (List<ItemInfo>) episodes) {
            if (Objects.equals(episode.getEpisodeId(), mCurrentEpisode.getEpisodeId())) {
                playNext = this.autoPlay;
                // message already holds episodes and playlistid, so this second bundle carries the
                // list plus play_episode.
                message.put("play_episode", episode);
                this.mediaController.getTransportControls().sendCustomAction(playNext ? "start_playback" : "update_episode", WearCastsUtils.toBundle(message));
                break;
            }
        }
    }

    /**
     * Runs once DownloadImageTask finishes; the Void argument only fits the callback shape. It
     * sends mCurrentEpisode as it stands when the callback runs, which a later sync message may
     * have replaced.
     */
    private void sendEpisodeUpdate(HashMap<String, Object> message, Void v) {
        message.put("play_episode", this.mCurrentEpisode);
        this.mediaController.getTransportControls().sendCustomAction("update_episode", WearCastsUtils.toBundle(message));
    }

    /**
     * When a browser and a controller both exist, the connection is reused and state is pushed at
     * once. Otherwise a new browser to MediaPlayerService is built and connected, and
     * syncPlaybackState is left to connectionCallback. A browser without a controller, whether
     * pending or failed, is replaced. Any exception drops the browser, so the next call starts
     * over.
     */
    void connectMediaBrowser() {
        try {
            if (this.mediaBrowser != null && this.mediaController != null) {
                syncPlaybackState();
            } else {
                if (this.mediaBrowser != null) {
                    this.mediaBrowser = null;
                }

                this.mediaBrowser = new MediaBrowserCompat(getApplicationContext(), new ComponentName(this.context, MediaPlayerService.class), this.connectionCallback, null);
                this.mediaBrowser.connect();
            }
        } catch (Exception ex) {
            this.mediaBrowser = null;
        }
    }

    /**
     * Requires mediaController. There are three outcomes. A pending clear sends only clear. The
     * radio playlist loads its stations asynchronously and forwards them through
     * sendEpisodesUpdate. Any other playlist sends the pending episodes, then starts the current
     * episode, updates it, or first fetches its artwork.
     */
    void syncPlaybackState() {
        if (this.clearPending) {
            this.mediaController.getTransportControls().sendCustomAction("clear", null);
            this.clearPending = false;
        } else {
            // Unless the controller already reports stopped, it is stopped before any
            // start_playback below, including the one sent from the radio callback.
            if (this.autoPlay && !PlaybackStates.isControllerStopped(this.mediaController)) {
                this.mediaController.getTransportControls().stop();
            }

            // One map is reused and keeps growing: playlistid, then episodes, then play_episode.
            // Each later bundle therefore includes the earlier keys.
            HashMap<String, Object> message = new HashMap<>();
            message.put("playlistid", this.playlistId);

            if (this.playlistId == resources.getInteger(R.integer.radio_playlist_id)) {
                WearCastsUtils.runAsync(
                        new LoadRadioStationsTask(this.context),
                        episodes -> this.sendEpisodesUpdate(message, (List) episodes));
            } else {
                if (this.pendingEpisodes != null && !this.pendingEpisodes.isEmpty()) {
                    message.put("episodes", this.pendingEpisodes);
                    this.mediaController.getTransportControls().sendCustomAction("update_episodes", WearCastsUtils.toBundle(message));
                }
                // autoPlay takes precedence here: start_playback is sent with no artwork check.
                if (this.autoPlay) {
                    message.put("play_episode", this.mCurrentEpisode);
                    this.mediaController.getTransportControls().sendCustomAction("start_playback", WearCastsUtils.toBundle(message));
                } else if (this.mCurrentEpisode != null) {
                    // Without a stored logo, update_episode is sent only after DownloadImageTask
                    // completes, through sendEpisodeUpdate.
                    if (!ArtworkLoader.hasLogoFile(getApplicationContext(), this.mCurrentEpisode)) {
                        WearCastsUtils.runAsync(
                                new DownloadImageTask(getApplicationContext(), this.mCurrentEpisode),
                                avoid -> this.sendEpisodeUpdate(message, (Void) avoid));
                    } else {
                        message.put("play_episode", this.mCurrentEpisode);
                        this.mediaController.getTransportControls().sendCustomAction("update_episode", WearCastsUtils.toBundle(message));
                    }
                }
            }
        }
    }

    /**
     * Tracks outages of the watched capability. An empty node set records when the link dropped. A
     * later non-empty set compares that time with now and, past 20 minutes, asks the phone to
     * resync its playlist and flags a list refresh. For example, dropped at 10:00 and back at
     * 10:25 gives 25 > 20, so a sync is sent, while back at 10:20 gives no sync. The stored time
     * is removed on every reconnect.
     */
    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        if (capabilityInfo.getNodes().isEmpty()) {
            // Each empty report overwrites the stored time, so the outage is measured from the
            // most recent drop.
            PrefsHelper.putValue(this.context, LOST_CONNECTION, new Date().toString());
        } else {
            String lostConnectionDate = PrefsHelper.getString2(this.context, LOST_CONNECTION);

            if (!TextUtils.isEmpty(lostConnectionDate)) {
                // request a playlist sync when the connection was lost for long enough
                if (DateUtils.minutesBetween(DateUtils.parseDateTimeWithPattern(lostConnectionDate, DATE_FORMAT), LocalDateTime.now()) > 20) {
                    HashMap<String, Object> message = new HashMap<>(1);
                    message.put("_sync_playlist", true);
                    DownloadHelper.sendToPhone(this.context, message);

                    PrefsHelper.putValue(this.context, REFRESH_VIEWPAGER, true);
                }
                PrefsHelper.remove(this.context, LOST_CONNECTION);
            }
        }
    }

    /**
     * Handles only TYPE_CHANGED items whose path contains /watch. The first marker key that
     * matches in the chain below decides the action, so an item with several markers gets only the
     * earliest one's handling. The locals declared above are reused across branches and loop
     * passes.
     */
    @Override
    public void onDataChanged(DataEventBuffer eventBuffer) {
        ArrayList missingFiles;
        ArrayList localFiles;
        HashMap<String, Object> message;
        NotificationCompat.Builder builder;
        Intent intent;
        Intent deleteIntent;
        List<String> prefKeys;
        int newEpisodeCount;
        int listenTimeMonthly;

        String watchCharging = WATCH_CHARGING;

        for (DataEvent event : eventBuffer) {
            // This is a substring test, so paths such as /watch/sync or /x/watchlist both pass.
            if (event.getType() != DataEvent.TYPE_CHANGED || !event.getDataItem().getUri().getPath().contains("/watch")) {
                continue;
            }
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

            // The two premium flags are stored only when full is present. The premium-only keys
            // are then removed whenever the stored state is not premium, even if full was absent.
            if (dataMap.containsKey("_premium_resync")) {
                if (dataMap.containsKey("full")) {
                    HashMap map = new HashMap<>(2);
                    map.put("premium", dataMap.getBoolean("full"));
                    map.put("premium_select", dataMap.getBoolean("select"));
                    PrefsHelper.putAll(this.context, map);
                }
                // isPremium is read after the write above, so a downgrade in this same message
                // clears the keys at once.
                if (!WearCastsUtils.isPremium(this.context)) {
                    // remove all premium only preferences
                    prefKeys = new ArrayList<>(5);
                    prefKeys.add("pref_auto_download");
                    prefKeys.add("pref_keywords_enable");
                    prefKeys.add("pref_keywords_monitor_episodes");
                    prefKeys.add("pref_playback_speed");
                    prefKeys.add("android_auto_enabled");
                    PrefsHelper.removeAll(this.context, prefKeys);
                }
                continue;
            } else if (dataMap.containsKey("_dismiss_phone_notifications")) {
                // Whatever the key says, this branch only creates notification channels; it
                // cancels nothing.
                NotificationHelper.createChannels(this.context);
                continue;
            } else if (dataMap.containsKey("_cancel_notification")) {
                NotificationHelper.cancelNotification(this.context, dataMap.getInt("id"));
                continue;
            } else if (dataMap.containsKey("_new_episodes_notification")) {
                newEpisodeCount = dataMap.getInt("new_episodes_count", 0);
                builder = NotificationHelper.newDefaultBuilder(this.context, ".newepisodes");

                intent = new Intent(this.context, ListsActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("new_episodes", true);
                intent.putExtras(extras);

                if (newEpisodeCount > 0) {
                    builder.setNumber(newEpisodeCount);
                    if (dataMap.getStringArrayList("new_episodes_titles") != null) {
                        builder.setStyle(NotificationHelper.createLinesStyle(dataMap.getStringArrayList("new_episodes_titles")));
                    }
                    builder.addAction(
                            new NotificationCompat.Action.Builder(
                                    R.drawable.ic_drawable_mark_read,
                                    getString(R.string.mark_read),
                                    PendingIntent.getBroadcast(this.context,
                                            0,
                                            WearCastsUtils.createIntentWithAction(
                                                    this.context,
                                                    NotificationReceiver.class,
                                                    "mark_read"),
                                            PendingIntent.FLAG_IMMUTABLE)
                            ).build()
                    );
                    if (dataMap.containsKey("playlist_id")) {
                        message = new HashMap<>(3);
                        message.put("playlist_id", dataMap.getInt("playlist_id"));
                        message.put("playlist_name", dataMap.getString("playlist_name"));
                        message.put("episodeids", dataMap.getIntegerArrayList("episodeids"));
                        // PendingIntent matching ignores extras. The random request code gives
                        // each add_playlist intent its own identity, so the playlist extras of an
                        // older notification are not reused.
                        builder.addAction(
                                new NotificationCompat.Action.Builder(
                                        R.drawable.ic_drawable_add_playlist,
                                        getString(R.string.add_to_playlist, dataMap.getString("playlist_name")),
                                        PendingIntent.getBroadcast(this.context,
                                                WearCastsUtils.randomInt(),
                                                WearCastsUtils.createIntentWithActionExtras(
                                                        this.context,
                                                        NotificationReceiver.class,
                                                        "add_playlist",
                                                        message),
                                                PendingIntent.FLAG_IMMUTABLE)
                                ).build()
                        );
                    }
                    if (dataMap.getBoolean("download_to_watch")) {
                        builder.addAction(
                                new NotificationCompat.Action.Builder(
                                        R.drawable.ic_drawable_download,
                                        getString(R.string.download),
                                        PendingIntent.getBroadcast(this.context,
                                                0,
                                                WearCastsUtils.createIntentWithAction(
                                                        this.context,
                                                        NotificationReceiver.class,
                                                        "download"),
                                                PendingIntent.FLAG_IMMUTABLE)
                                ).build()
                        );
                    }
                    message = new HashMap<>(1);
                    message.put("_getsubscriptions", true);
                    DownloadHelper.sendToPhone(this.context, message);
                }

                deleteIntent = new Intent(this.context, NotificationReceiver.class);
                deleteIntent.setAction("reset_new_episodes_count");

                // newEpisodeCount is passed twice: once to choose the plural form and once as the
                // format argument.
                builder.setLocalOnly(true)
                        .setContentTitle((newEpisodeCount == 0 ? resources.getString(R.string.episode_list_description) : resources.getQuantityString(R.plurals.new_episodes_description, newEpisodeCount, newEpisodeCount)))
                        .setDeleteIntent(PendingIntent.getBroadcast(this.context, 0, deleteIntent, PendingIntent.FLAG_IMMUTABLE))
                        .setContentIntent(PendingIntent.getActivity(this.context, 0, intent,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

                NotificationHelper.showNotification(this.context, builder, resources.getInteger(R.integer.new_episodes_notification_id));

                PrefsHelper.putValue(this.context, REFRESH_VIEWPAGER, true);
                continue;
            } else if (dataMap.containsKey("_alert_message")) {
                // Opens alert_url with ACTION_VIEW; NEW_TASK is set because the activity is
                // started from a service.
                Intent alertIntent = new Intent("android.intent.action.VIEW", Uri.parse(dataMap.getString("alert_url")));
                alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(alertIntent);
            } else if (dataMap.containsKey("_opmlimportstatus")) {
                // Only a completed import is handled: it shows the completion notification and
                // cancels the progress one. Other statuses do nothing.
                if (dataMap.getBoolean("complete")) {
                    Intent importIntent = new Intent(this.context, ListsActivity.class);
                    Bundle extras = new Bundle();
                    extras.putBoolean("opml_import", true);
                    importIntent.putExtras(extras);

                    NotificationHelper.createChannel(this.context, ".opmlimportcomplete", R.string.opml_import_channel_name);
                    builder = NotificationHelper.newDefaultBuilder(this.context, ".opmlimportcomplete");
                    builder.setContentTitle(getString(R.string.opml_import_complete))
                            .extend(new NotificationCompat.WearableExtender().setDismissalId("opml_import_complete"))
                            .setContentIntent(PendingIntent.getActivity(this.context, 0, importIntent,
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

                    NotificationHelper.showNotification(this.context, builder, resources.getInteger(R.integer.opml_import_notification_id));

                    // refresh page
                    PrefsHelper.putValue(this.context, REFRESH_VIEWPAGER, true);
                    NotificationHelper.cancelNotification(this.context, resources.getInteger(R.integer.opml_import_progress_notification_id));
                }
            } else if (dataMap.containsKey("_fileuploadprogress")) {
                // remove the file transfer progress bar notification
                FileInfo fileInfo = LocalFileUtils.getFileInfo(this.context, dataMap.getInt("id"));
                // fileInfo was read just before removeUpload runs, because its name is still
                // needed for the per-file notification below.
                NotificationHelper.cancelNotification(this.context, resources.getInteger(R.integer.file_transfer_progress_notification_id));
                LocalFileUtils.removeUpload(this.context, dataMap.getInt("id"));

                // still more to be uploaded so don't show all transfer complete notification yet
                if (!LocalFileUtils.getPendingUploads(this.context).isEmpty()) {
                    // The per-file notification reuses the progress notification id, taking the
                    // place of the bar cancelled above. LoadUploadTask is then handed to runAsync,
                    // and clearUploads runs straight after that hand-off.
                    NotificationHelper.createChannelWithImportance(this.context, ".filetransferred", R.string.file_transfer_channel_name, NotificationManager.IMPORTANCE_HIGH);
                    builder = NotificationHelper.newDefaultBuilder(this.context, ".filetransferred");
                    builder
                            .extend(new NotificationCompat.WearableExtender().setDismissalId("file_transferred"))
                            .setContentTitle(getString(R.string.upload_complete, fileInfo.getName()));

                    NotificationHelper.showNotification(this.context, builder, resources.getInteger(R.integer.file_transfer_progress_notification_id));

                    WearCastsUtils.runAsync(new LoadUploadTask(this.context), sendFiles -> this.onTransferResult((Boolean) sendFiles));
                    LocalFileUtils.clearUploads(this.context);
                } else {
                    // No uploads remain: the upload progress notification is cancelled and an
                    // all-complete notification opens ListsActivity with file_transfer_complete.
                    NotificationHelper.cancelNotification(this.context, resources.getInteger(R.integer.file_upload_progress_notification_id));
                    NotificationHelper.createChannel(this.context, ".fileuploadcomplete", R.string.file_uploads_channel_name);

                    builder = NotificationHelper.newDefaultBuilder(this.context, ".fileuploadcomplete");
                    intent = new Intent(this.context, ListsActivity.class);
                    Bundle extras = new Bundle();
                    extras.putBoolean("file_transfer_complete", true);
                    intent.putExtras(extras);
                    builder.extend(new NotificationCompat.WearableExtender().setDismissalId("file_transfer_complete"))
                            .setContentIntent(PendingIntent.getActivity(this.context, 0, intent,
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                            .setContentTitle(getString(R.string.uploads_complete));

                    NotificationHelper.showNotification(this.context, builder, resources.getInteger(R.integer.uploads_complete_notification_id));
                }

                // When the last viewed playlist is the auto-complete one, it is resynced after
                // every upload event, whichever branch ran above.
                if (PrefsHelper.getInt2(this.context, LAST_VIEWED_PLAYLIST_ID) == resources.getInteger(R.integer.auto_complete_playlist_id)) {
                    message = new HashMap<>(2);
                    message.put("_sync_playlist", true);
                    message.put("playlist", resources.getInteger(R.integer.auto_complete_playlist_id));
                    DownloadHelper.sendToPhone(this.context, message);
                }
            } else if (dataMap.containsKey("_download_status")) {
                // Summarises one download batch. The badge number is set only when nothing failed,
                // and the failure reason text appears only when something failed. For example, 4
                // succeeded and 0 failed shows 4, while 4 and 1 shows no number but adds the
                // reason. About a second later the last viewed list is resynced.
                int newItemCount = dataMap.getInt("downloads_succeeded_count");
                int failedItemCount = dataMap.getInt("downloads_failed_count");
                int failedReason = dataMap.getInt("downloads_failed_reason");

                ArrayList newItemTitles = dataMap.getStringArrayList("downloads_succeeded_titles");
                ArrayList failedItemTitles = dataMap.getStringArrayList("downloads_failed_titles");

                builder = NotificationHelper.newDefaultBuilder(this.context, ".downloadscomplete");
                message = new HashMap<>(1);
                message.put("downloads_finished", true);
                // Dismissing the notification broadcasts reset_downloads_count; tapping it opens
                // ListsActivity in a fresh task with downloads_finished set.
                builder.setDeleteIntent(PendingIntent.getBroadcast(this.context, 0, WearCastsUtils.createIntentWithAction(this.context, NotificationReceiver.class, "reset_downloads_count"), PendingIntent.FLAG_IMMUTABLE))
                        .setContentIntent(PendingIntent.getActivity(
                                this.context,
                                0,
                                WearCastsUtils.createIntentWithFlags(this.context, ListsActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, message),
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                        .setContentTitle(NotificationHelper.getSummaryText(this.context, newItemCount, failedItemCount));
                if (newItemCount > 0 && failedItemCount == 0) {
                    builder.setNumber(newItemCount);
                }
                if (failedItemCount > 0) {
                    builder.setContentText(NotificationHelper.statusSuffix(this.context, failedReason));
                }
                builder.setStyle(NotificationHelper.buildInboxStyle(this.context, newItemCount, failedItemCount, newItemTitles, failedItemTitles));

                NotificationHelper.showNotification(this.context, builder, resources.getInteger(R.integer.download_complete_notification_id));
                // Synchronize playlist(s)
                final Handler handler = WearCastsUtils.getMainHandler();
                handler.postDelayed(
                        () -> requestLastViewedSync(),
                        1000);
            } else {
                // Stores clear, auto_play and playlistid first. When clear is false, a fresh
                // ItemInfo is built from the map, and several keys go to setters with other names:
                // position to setHeight, start_position to setOffset, volume_level to setBonus,
                // percentage_played to setSpeed, playlistid to setLevel and file_path to
                // setSummary.
                if (dataMap.containsKey("_syncepisode_to_phone")) {
                    this.clearPending = dataMap.getBoolean("clear");
                    this.autoPlay = dataMap.getBoolean("auto_play");
                    this.playlistId = dataMap.getInt("playlistid");

                    if (!this.clearPending) {
                        this.mCurrentEpisode = new ItemInfo();
                        this.mCurrentEpisode.setTitle(dataMap.getString("title"));
                        // A display_title that is null or empty falls back to the title.
                        this.mCurrentEpisode.setDescription(!TextUtils.isEmpty(dataMap.getString("display_title")) ? dataMap.getString("display_title") : this.mCurrentEpisode.getTitle());
                        this.mCurrentEpisode.setHeight(dataMap.getInt("position"));
                        this.mCurrentEpisode.setDuration(dataMap.getInt("duration"));
                        this.mCurrentEpisode.setOffset(dataMap.getInt("start_position"));

                        this.mCurrentEpisode.setEpisodeId(dataMap.getInt("episodeid"));
                        this.mCurrentEpisode.setPodcastId(dataMap.getInt("podcastid"));
                        this.mCurrentEpisode.setBonus(dataMap.getInt("volume_level"));
                        this.mCurrentEpisode.setPlaybackSpeed(dataMap.getFloat("playback_speed"));
                        this.mCurrentEpisode.setSpeed(dataMap.getFloat("percentage_played"));
                        this.mCurrentEpisode.setLevel(dataMap.getInt("playlistid"));

                        this.mCurrentEpisode.setMediaUrl(dataMap.getString("url"));
                        this.mCurrentEpisode.setDownloadStatus(dataMap.getInt("download_status"));
                        // An empty or missing file_path is stored as null rather than as an empty
                        // string.
                        this.mCurrentEpisode.setSummary(!TextUtils.isEmpty(dataMap.getString("file_path")) ? dataMap.getString("file_path") : null);

                        final Feed feed = new Feed();
                        feed.setTitle(dataMap.getString("podcast_title"));
                        if (!TextUtils.isEmpty(dataMap.getString("site_url"))) {
                            feed.setSiteUrl(dataMap.getString("site_url"));
                        }
                        if (!TextUtils.isEmpty(dataMap.getString("thumb"))) {
                            feed.setThumbnailUrl(dataMap.getString("thumb"));
                        }
                        this.mCurrentEpisode.setFeed(feed);
                    }
                    // Called for clear messages too, so a clear also travels through the media
                    // session.
                    connectMediaBrowser();
                } else if (dataMap.containsKey("_auto_download")) {
                    if (dataMap.getBoolean("delete")) {
                        // Local deletes resolve each name inside the download folder and delete
                        // the file only if isInDownloadDir confirms it lies there. A null or empty
                        // list deletes nothing.
                        if (dataMap.getBoolean("local")) {
                            localFiles = dataMap.getStringArrayList("filenames");
                            int count;
                            if (localFiles != null) {
                                count = localFiles.size();
                            } else {
                                count = 0;
                            }

                            if (count > 0) {
                                for (int c = 0; c <= count - 1; c++) {
                                    File localFile = DownloadHelper.getExternalFile(this.context, (String) localFiles.get(c));
                                    if (isInDownloadDir(localFile) && localFile.exists()) {
                                        localFile.delete();
                                    }
                                }
                            }
                        } else {
                            // Otherwise ids come from episode_ids, or else from a single positive
                            // episode_id; an id of 0 or less adds nothing. Each listed episode
                            // file and its logo are then removed, skipping hyphenated ids.
                            missingFiles = new ArrayList();
                            if (dataMap.containsKey("episode_ids")) {
                                localFiles = dataMap.getStringArrayList("episode_ids");
                                int count;
                                if (localFiles != null) {
                                    count = localFiles.size();
                                } else {
                                    count = 0;
                                }
                                if (count > 0) {
                                    for (int c = 0; c <= count - 1; c++) {
                                        missingFiles.add((String) localFiles.get(c));
                                    }
                                }
                            } else if (dataMap.getInt("episode_id") > 0) {
                                missingFiles.add(String.valueOf(dataMap.getInt("episode_id")));
                            }

                            for (String id : (ArrayList<String>) missingFiles) {
                                if (id.contains("-")) {
                                    continue;
                                }

                                File localFile = AppFiles.getEpisodeFileById(this.context, Integer.parseInt(id));
                                if (localFile.exists()) {
                                    localFile.delete();
                                }

                                ArtworkLoader.deleteLogoFile(this.context, 0, Integer.parseInt(id));
                            }
                        }
                    } else {

                        // Download requests need all three lists; if any one is null, nothing
                        // happens.
                        ArrayList episodeIds = dataMap.getStringArrayList("episode_ids");
                        ArrayList episodeTitles = dataMap.getStringArrayList("episode_titles");
                        ArrayList mediaUrls = dataMap.getStringArrayList("episode_media_urls");

                        if (episodeIds != null && episodeTitles != null && mediaUrls != null) {
                            int total = episodeIds.size();

                            // With verify set, queueDownloads is posted to the main handler to
                            // probe files with players. Otherwise downloads happen only when
                            // premium auto-download is allowed right now, with Wi-Fi-only
                            // honoured. For example, Wi-Fi-only on while off Wi-Fi enqueues
                            // nothing. Each non-hyphenated episode with no local file is then
                            // enqueued directly.
                            if (dataMap.getBoolean("verify")) {
                                try {
                                    final Handler handler = WearCastsUtils.getMainHandler();
                                    handler.post(() ->
                                            queueDownloads(total, episodeIds, episodeTitles, mediaUrls));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else if (WearCastsUtils.isPremium(this.context) && PrefsHelper.getBoolean2(this.context, "pref_auto_download")
                                    && (!PrefsHelper.getBoolean2(this.context, "pref_auto_download_wifi") ||
                                    HttpUtils.isWifiConnected(this.context))) {
                                for (int a = 0; a <= total - 1; a++) {
                                    String episodeId = (String) episodeIds.get(a);
                                    if (!episodeId.contains("-") &&
                                            !AppFiles.episodeFileExists(this.context, Integer.parseInt(episodeId))
                                    ) {
                                        DownloadHelper.enqueueDownload(this.context, (String) episodeTitles.get(a), (String) mediaUrls.get(a), Integer.parseInt(episodeId));
                                    }
                                }
                            }
                        }
                    }
                } else if (dataMap.containsKey("_syncplaylist_to_phone")) {
                    // pendingEpisodes is replaced only when episode ids and podcast ids both
                    // arrive; otherwise the previous list is kept. After 2000 ms, resumeAfterSync
                    // connects and pushes.
                    this.playlistId = dataMap.getInt("playlistid");

                    ArrayList episodeIds = dataMap.getIntegerArrayList("episodes_ids");
                    ArrayList podcastIds = dataMap.getIntegerArrayList("podcast_ids");

                    int total = episodeIds != null ? episodeIds.size() : 0;
                    if (total > 0 && podcastIds != null) {
                        this.pendingEpisodes = new ArrayList(total);
                        this.pendingEpisodes.addAll(DownloadHelper.episodesFromState(this.context, dataMap));
                    }

                    final Handler handler = WearCastsUtils.getMainHandler();
                    handler.postDelayed(
                            () -> resumeAfterSync(),
                            2000);
                } else {
                    boolean shufflePlayback;

                    if (dataMap.containsKey("_watch_charging")) {
                        // Stored under the watch_charging preference through the local alias.
                        PrefsHelper.putValue(this.context, watchCharging, dataMap.getBoolean("charging"));
                    } else if (dataMap.containsKey("_syncing_podcast")) {
                        // A positive podcastid shows or updates a progress notification under one
                        // fixed id, and zero or less cancels it. A count of 0 shows the updating
                        // text with no bar. A count of 1 or more shows the updated text and a bar,
                        // e.g. size 10 and count 3 gives 3 of 10. A count of 1 or less also
                        // cancels the new-episodes notification.
                        if (dataMap.getInt("podcastid") > 0) {
                            if (dataMap.getInt("count") <= 1) {
                                NotificationHelper.cancelNotification(this.context, resources.getInteger(R.integer.new_episodes_notification_id));
                            }
                            NotificationHelper.createChannelWithImportance(this.context, ".podcastsupdate", R.string.podcasts_update_channel_name, NotificationManager.IMPORTANCE_LOW);
                            builder = NotificationHelper.newDefaultBuilder(this.context, ".podcastsupdate");
                            builder.setContentTitle(this.context.getString(dataMap.getInt("count") == 0 ? R.string.podcast_updating : R.string.podcast_updated, dataMap.getString("name")));
                            // progress is only shown once a podcast has been counted
                            if (dataMap.getInt("count") > 0) {
                                builder.setProgress(dataMap.getInt("size"), dataMap.getInt("count"), false);
                            }
                            NotificationHelper.showNotification(this.context, builder, resources.getInteger(R.integer.podcast_updating_notification_id));
                        } else {
                            NotificationHelper.cancelNotification(this.context, resources.getInteger(R.integer.podcast_updating_notification_id));
                        }
                    } else if (dataMap.containsKey("_alert_from_watch")) {
                        NotificationHelper.createChannel(this.context, ".watchalert", R.string.watch_alert_channel_name);
                        builder = NotificationHelper.newDefaultBuilder(this.context, ".watchalert");
                        builder.extend(new NotificationCompat.WearableExtender().setDismissalId("watch_alert"))
                                .setContentTitle(dataMap.getString("message"));

                        NotificationHelper.showNotification(this.context, builder, resources.getInteger(R.integer.watch_alert_notification_id));
                    } else if (dataMap.containsKey("_settings_watch")) {
                        // Maps the watch's setting keys to local preference names and writes them
                        // all in one putAll. Header colour and sleep timer bounds are stored as
                        // strings; the other values keep their types. The capacity of 41 only
                        // sizes the map.
                        message = new HashMap<>(41);

                        message.put("skip_back", dataMap.getInt("skip_back"));
                        message.put("skip_forward", dataMap.getInt("skip_forward"));
                        message.put(
                                "pref_header_color",
                                String.valueOf(dataMap.getInt("header_color")));
                        // The super-sync and list home screens are not stored; either one removes
                        // the stored preference at once, before the putAll below.
                        if (dataMap.getInt("home_screen") != resources.getInteger(R.integer.home_screen_super_sync) &&
                                dataMap.getInt("home_screen") != resources.getInteger(R.integer.home_screen_list)
                        ) {
                            message.put("pref_display_home_screen", dataMap.getInt("home_screen"));
                        } else {
                            PrefsHelper.remove(this.context, "pref_display_home_screen");
                        }
                        message.put("pref_playback_continuous_playback", dataMap.getBoolean("playback_continuous_playback"));
                        message.put("pref_playback_auto_sleep_timer", dataMap.getBoolean("auto_sleep_timer"));
                        message.put("pref_playback_auto_sleep_timer_start", String.valueOf(dataMap.getInt("auto_sleep_timer_start")));
                        message.put("pref_playback_auto_sleep_timer_end", String.valueOf(dataMap.getInt("auto_sleep_timer_end")));
                        message.put("pref_playlist_custom_sort_order", dataMap.getInt("sort_order_playlist_custom"));
                        message.put("pref_local_sort_order", dataMap.getInt("local_sort_order"));
                        message.put("pref_podcasts_sort_order", dataMap.getInt("sort_order_podcasts"));
                        message.put("pref_playback_speed", dataMap.getFloat("playback_speed"));
                        message.put("pref_episodes_swipe_action", dataMap.getInt("swipe_action"));
                        message.put("pref_local_save_position", dataMap.getBoolean("local_save_position"));
                        // A zero local speed falls back to the general speed: local 0.0 with
                        // general 1.5 stores 1.5.
                        message.put(
                                "pref_local_playback_speed",
                                dataMap.getFloat("local_playback_speed") != 0.0F ? dataMap.getFloat("local_playback_speed") : dataMap.getFloat("playback_speed"));
                        message.put(
                                "repeat_playback",
                                dataMap.getInt("repeat_playback"));
                        message.put(
                                "pref_episodes_hide_played",
                                dataMap.getBoolean("hide_played_episodes"));
                        message.put(
                                "pref_playlist_center_playing",
                                dataMap.getBoolean("auto_center"));
                        message.put(
                                "pref_podcast_show_advanced_settings",
                                dataMap.getBoolean("podcast_show_advanced_settings"));
                        message.put(
                                "pref_downloads_all_not_downloaded",
                                dataMap.getBoolean("downloads_all_not_downloaded"));
                        message.put(
                                "pref_display_show_downloaded_episodes",
                                dataMap.getBoolean("show_downloaded_episodes"));
                        message.put(
                                "pref_local_delete_onend",
                                dataMap.getBoolean("local_delete_onend"));
                        message.put(
                                "pref_local_delete_skip",
                                dataMap.getBoolean("local_delete_skip"));
                        message.put(
                                "pref_playback_continuous_skip",
                                dataMap.getBoolean("playback_continuous_skip"));
                        message.put(
                                "auto_download_alert_shown",
                                dataMap.getBoolean("auto_download_alert_shown"));
                        message.put(
                                "pref_playback_reminder_time",
                                dataMap.getInt("playback_reminder_time"));
                        message.put(
                                "pref_playback_reminder_time_seconds",
                                dataMap.getInt("playback_reminder_time_seconds"));
                        message.put(
                                "pref_playback_save_volume_level",
                                dataMap.getBoolean("save_volume_level"));
                        message.put(
                                "pref_default_volume_level",
                                dataMap.getInt("default_volume_level"));
                        message.put(
                                "pref_download_complete_sound",
                                dataMap.getBoolean("download_complete_sound"));
                        message.put(
                                "pref_playback_skip_silence",
                                dataMap.getBoolean("skip_silence"));
                        message.put(
                                "pref_local_skip_silence",
                                dataMap.getBoolean("local_skip_silence"));
                        message.put(
                                "watch_manufacturer",
                                dataMap.getString("watch_manufacturer"));
                        message.put(
                                "pref_episodes_auto_mark_played",
                                dataMap.getInt("auto_mark_played"));
                        message.put(
                                "pref_display_episodes_sort_order",
                                dataMap.getInt("episodes_sort_order"));
                        message.put(
                                "pref_episode_limit",
                                dataMap.getInt("episode_limit"));
                        message.put(
                                "sort_order_radio",
                                dataMap.getInt("sort_order_radio"));
                        if (dataMap.getBoolean("initialDownload")) {
                            message.put("initial_download", true);
                        }

                        // update playlist shuffle mode
                        if (dataMap.getInt("playlistid") != 0) {
                            // The key is built per playlist, so playlistid 7 writes
                            // pref_7_shuffle_playback; a playlistid of 0 writes nothing.
                            shufflePlayback = dataMap.getBoolean("shuffle_playback");
                            message.put(
                                    "pref_" + dataMap.getInt("playlistid") + "_shuffle_playback",
                                    shufflePlayback);
                        }

                        PrefsHelper.putAll(this.context, message);

                        // The restart runs after putAll, so the new settings are already written
                        // when the app comes back.
                        if (dataMap.getBoolean("reboot")) {
                            WearCastsUtils.restartApp(this);
                        }
                    }  else if (dataMap.containsKey("_refresh_vp")) {
                        PrefsHelper.putValue(this.context, REFRESH_VIEWPAGER, true);
                    } else if (dataMap.containsKey("_delete_all_downloads")) {
                        // Deletes every download off the main path; the deleted count goes to an
                        // empty callback.
                        WearCastsUtils.runAsync(
                                new DeleteCacheTask(this.context),
                                deleted -> this.onDownloadsDeleted((Integer) deleted));
                    } else if (dataMap.containsKey("_service_message")) {
                        final Handler handler = WearCastsUtils.getMainHandler();
                        // The toast waits for the main looper, while the vibration on the next
                        // line runs right away.
                        handler.post(() -> onServiceMessage(dataMap));

                        WearCastsUtils.vibrate(this.context);
                    } else if (dataMap.containsKey("_keywords_alert")) {
                        // A missing keywords preference counts as true, so the notification shows
                        // by default.
                        if (PrefsHelper.getBooleanWithDefault(this.context, "pref_keywords_show_notification", true)) {
                            NotificationHelper.createChannel(this.context, ".podcastkeywords", R.string.keywords_channel_name);
                            builder = NotificationHelper.newDefaultBuilder(this.context, ".podcastkeywords");
                            intent = new Intent(this.context, ListsActivity.class);
                            Bundle extras = new Bundle();
                            extras.putBoolean("keywords_notification", true);
                            intent.putExtras(extras);

                            Intent resetCountIntent = new Intent(this.context, NotificationReceiver.class);
                            resetCountIntent.setAction("reset_keywords_count");

                            // new_keywords_count is passed twice: once to choose the plural form
                            // and once as the format argument.
                            builder.setContentTitle(this.context.getString(R.string.keywords_channel_notification_title))
                                    .setContentText(resources.getQuantityString(R.plurals.keywords_description, dataMap.getInt("new_keywords_count"), dataMap.getInt("new_keywords_count")))
                                    .setDeleteIntent(PendingIntent.getBroadcast(this.context, 0, resetCountIntent, PendingIntent.FLAG_IMMUTABLE))
                                    .setContentIntent(PendingIntent.getActivity(this.context, 0, intent,
                                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

                            NotificationHelper.showNotification(this.context, builder, resources.getInteger(R.integer.podcast_keywords_notification_id));
                        }
                    } else if (dataMap.containsKey("_file_cleanup")) {
                        AppFiles.cleanUpStaleFiles(this.context, dataMap.getIntegerArrayList("podcast_ids"), dataMap.getIntegerArrayList("download_ids"), dataMap.getIntegerArrayList("episode_ids"));

                        // delete files in the directory that the phone no longer lists, with their preferences
                        localFiles = dataMap.getStringArrayList("local_file_paths");
                        // A missing or empty list skips deletion entirely. Matching compares full
                        // path strings exactly, so a file in the cover folder survives only if its
                        // exact path appears in the list.
                        if (localFiles != null && !localFiles.isEmpty()) {
                            String coverDirPath = AppFiles.getCoverDirPath(this.context);
                            File coverDir = new File(coverDirPath);
                            if (coverDir.exists()) {
                                List<File> coverFiles = Arrays.asList(coverDir.listFiles());
                                if (!coverFiles.isEmpty()) {
                                    for (File coverFile : coverFiles) {
                                        boolean isManaged = false;
                                        for (String path : (ArrayList<String>) localFiles) {
                                            if (Objects.equals(path, coverFile.getPath())) {
                                                isManaged = true;
                                                break;
                                            }
                                        }
                                        if (!isManaged) {
                                            // The four per-file preference keys derived from the
                                            // file name are removed before the file itself.
                                            prefKeys = new ArrayList<>(4);
                                            prefKeys.add(AppFiles.getDurationPrefKey(coverFile.getName()));
                                            prefKeys.add(AppFiles.getPositionPrefKey(coverFile.getName()));
                                            prefKeys.add(AppFiles.getSpeedPrefKey(coverFile.getName()));
                                            prefKeys.add(AppFiles.getVolumePrefKey(coverFile.getName()));
                                            PrefsHelper.removeAll(this.context, prefKeys);
                                            coverFile.delete();
                                        }
                                    }
                                }
                            }
                        }
                    } else if (dataMap.containsKey("_open_activity")) {
                        intent = null;
                        // Only the premium flag opens an activity; without it the intent stays
                        // null and nothing starts.
                        if (dataMap.getBoolean("premium")) {
                            intent = new Intent(this.context, PremiumActivity.class);
                        }

                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    } else if (dataMap.containsKey("_delete_podcast_logo")) {
                        // Removes the downloaded file tied to the given podcastid.
                        DownloadHelper.deleteDownloadedFile(this.context, dataMap.getInt("podcastid"));
                    } else if (dataMap.containsKey("_bug_report_response")) {
                        final Intent reportIntent = new Intent();
                        reportIntent.setAction(Intent.ACTION_SEND);
                        listenTimeMonthly = dataMap.getInt("listen_time_monthly_seconds");
                        // A positive monthly listen time is added to the subject in parentheses:
                        // 3600 gives "label (3600)". Zero or less keeps the bare label.
                        if (listenTimeMonthly > 0) {
                            reportIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.bug_report_label).concat(" (").concat(String.valueOf(listenTimeMonthly).concat(")")));
                        } else {
                            reportIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.bug_report_label));
                        }
                        reportIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.bug_report_address)});
                        reportIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        reportIntent.setType("text/plain");

                        // The report asset is fetched asynchronously; sendBugReport then receives
                        // the response together with this prepared intent.
                        WearCastsUtils.runAsync(
                                new FetchAssetTask(this.context, dataMap.getAsset("report")),
                                nodeResponse -> this.sendBugReport(reportIntent, (DataClient.GetFdForAssetResponse) nodeResponse));
                    } else if (dataMap.containsKey("_delete_thumbs")) {
                        // A positive podcastid removes that podcast's file. Any other value clears
                        // the whole cache asynchronously.
                        if ((dataMap.getInt("podcastid")) > 0) {
                            DownloadHelper.deleteDownloadedFile(this.context, dataMap.getInt("podcastid"));
                        } else {
                            WearCastsUtils.runAsync(
                                    new ClearCacheTask(this.context),
                                    avoid -> this.onThumbsDeleted((Void) avoid));
                        }
                    } else if (dataMap.containsKey("_add_watchlist")) {
                        // The stored item holds only a feed built from title, url and the optional
                        // thumbnail and site url; empty optional values are left unset.
                        ItemInfo item = new ItemInfo();
                        final Feed feed = new Feed();
                        feed.setTitle(dataMap.getString("title"));
                        feed.setFeedUrl(dataMap.getString("url"));
                        if (!TextUtils.isEmpty(dataMap.getString("thumbnail"))) {
                            feed.setThumbnailUrl(dataMap.getString("thumbnail"));
                        }
                        if (!TextUtils.isEmpty(dataMap.getString("site_url"))) {
                            feed.setSiteUrl(dataMap.getString("site_url"));
                        }
                        item.setFeed(feed);
                        SubscriptionStore.addToWatchlist(this.context, item);

                        WearCastsUtils.vibrate(this.context);
                    }
                }
            }
        }
    }
}
