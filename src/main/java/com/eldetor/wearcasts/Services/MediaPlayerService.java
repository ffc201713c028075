/*
 * Runs audio playback of podcast episodes, local files and radio streams behind a
 * MediaSessionCompat, using a media3 ExoPlayer that is created lazily in prepareAndPlay() and
 * released in releasePlayer() or onDestroy(). Transport commands reach the play, pause, skip and
 * seek methods, and prepareAndPlay() starts each item with setMediaItem, prepare and then
 * requestAudioFocus(), which calls play() once focus is granted. PlayerListener then reacts to
 * buffering, ready and ended states, and a 500 ms progressRunnable loop tracks position. State is
 * published through session playback state and metadata, a media notification and a home-screen
 * widget. It is also mirrored into PrefsHelper keys and messages sent with
 * DownloadHelper.sendToPhone. Browse requests ask the phone for data over the Wearable DataClient,
 * and onDataChanged() fills subscriptions, playlists and the shared queue that the skip methods
 * walk through.
 */
package com.eldetor.wearcasts.Services;

import androidx.media.MediaBrowserServiceCompat;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.media.session.MediaButtonReceiver;

import app.download.DownloadHelper;
import app.task.BackgroundTask;
import app.task.LoadBitmapTask;
import app.task.LoadRadioStationsTask;
import app.media.util.AppFiles;
import app.media.util.ArtworkLoader;
import app.media.util.DownloadUtils;
import app.media.util.HttpUtils;
import app.media.util.NotificationHelper;
import app.media.util.PlaybackStates;
import app.media.util.TextHelper;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;

import com.eldetor.wearcasts.Activities.ListsActivity;
import com.eldetor.wearcasts.Receivers.NotificationReceiver;
import com.eldetor.wearcasts.WidgetProvider;
import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.DateUtils;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements the Wearable data listener so that replies to browse requests land in
 * onDataChanged(). onCreate() registers it and onDestroy() unregisters it.
 */
public final class MediaPlayerService extends MediaBrowserServiceCompat implements com.google.android.gms.wearable.DataClient.OnDataChangedListener {

    //region variables
    final Context context = this;
    /**
     * Set to true whenever onDataChanged() handles one of its four reply kinds. It is cleared
     * again at the start of requestChildren() and playFromSearch(), so it only reflects replies
     * that arrive after the latest request.
     */
    boolean subscriptionsReceived;
    /**
     * Reset to 0 together with subscriptionsReceived before each phone request.
     */
    int loadCounter;
    /**
     * Playlist the current queue came from. requestChildren() parses it from a "playlist_<n>"
     * media id, or sets it to the subscriptions value for "podcast_" ids. It is sent in sync
     * messages and used to build the per-playlist shuffle key "pref_<id>_shuffle_playback".
     */
    int playlistId;
    /**
     * Parsed from a "podcast_<n>" browse id in requestChildren() and sent as "podcastid" by
     * saveCompletionState().
     */
    int podcastId;
    Resources resources;
    /**
     * Non-null once any browse request or voice fallback has run, and the code treats that as a
     * flag. When set, error toasts are posted, metadata uses the full artwork, sync maps carry
     * "auto" true, and prepareAndPlay() skips the delayed volume restore.
     */
    Handler loadHandler;
    AudioManager audioManager;
    /**
     * While this is non-null, VolumeObserver does not save volume changes.
     */
    CountDownTimer sleepTimer;
    MediaSessionCompat mediaSession;
    /**
     * Runs fastForwardRunnable once a second during continuous skip. resetContinuousSkip() sets it
     * back to null, so fastForward() and rewind() rebuild it with clearHandler before posting.
     */
    Handler skipHandler;
    /**
     * Reused for every playback state this service publishes. resetPlaybackStateBuilder() replaces
     * it, which drops earlier extras and error text and sets the action mask for the current kind
     * of media.
     */
    PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
    /**
     * Delays volume work: registration of volumeObserver waits 500 ms and a volume save waits 2000
     * ms.
     */
    Handler volumeHandler;
    /**
     * Runs SkipToStartTask after a restart from skipToPrevious(). playNextEpisode() removes its
     * callbacks so a pending task cannot act on the next episode.
     */
    Handler episodeHandler;
    /**
     * True while a radio stream plays. Radio skips progress tracking, volume saving and completion
     * sync, and moves between stations with previous and next.
     */
    boolean isRadio;
    androidx.media3.exoplayer.ExoPlayer player;
    /**
     * Raw lists built by onDataChanged(): subscriptions holds ItemInfo entries and playlists holds
     * Category entries. buildMediaItems() casts them back when listing browse folders.
     */
    List subscriptions, playlists;
    /**
     * Posts progressRunnable every 500 ms. Each start replaces it through clearHandler, and
     * pausePlayback(), stopPlayback() and clearPlayback() remove its callbacks to end the loop.
     */
    Handler progressHandler = WearCastsUtils.getMainHandler();

    /**
     * Holds the items that next and previous move through, and that browse results list. Each
     * browse request in onLoadChildren() clears it before refilling.
     */
    final List<ItemInfo> queue = new ArrayList<>();

    /**
     * Last speed applied to the player. progressRunnable reads it to choose how often progress is
     * saved.
     */
    float playbackSpeed = 1.0f;

    /**
     * isFastForwarding picks the direction of fastForwardRunnable, and isRewinding records that a
     * continuous rewind is running. pausedByFocusLoss and duckedByFocus mark that a later
     * AUDIOFOCUS_GAIN should resume playback, and the focus code writes them under focusLock.
     */
    boolean isFastForwarding, isRewinding, pausedByFocusLoss, duckedByFocus;
    /**
     * Guards the writes to pausedByFocusLoss and duckedByFocus made by requestAudioFocus() and the
     * focus change listener.
     */
    final Object focusLock = new Object();
    AudioFocusRequest audioFocusRequest;
    /**
     * Media usage with speech content. Every AudioFocusRequest built in requestAudioFocus() uses
     * these attributes.
     */
    final AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();

    /**
     * Refreshed from the "widget_added" preference just before widget progress updates. Both
     * widget methods do nothing while it is false.
     */
    boolean isWidgetAdded;
    /**
     * Index of currentEpisode in queue, from PlaybackStates.indexOfTrack(). Shuffle uses it as the
     * starting point for the next index, and it is sent as "list_position" in session extras.
     */
    int listPosition;

    /**
     * Counts 500 ms ticks since the last progress save. It is reset to 0 on ready, resume, pause
     * and stop.
     */
    int progressTicks;
    /** Counts every 500 ms progress tick, so two make a second played. */
    int listenTicks;
    /**
     * True when currentEpisode is a file on the device. Its path is read from getSummary() and it
     * never goes through the download checks.
     */
    boolean isLocalFile;
    int pendingSeekPosition;

    /**
     * Full-size cover shown on the widget and, when loadHandler is set, in session metadata.
     */
    Bitmap artwork;
    /**
     * Darkened copy of artwork, used as the notification large icon and, when loadHandler is null,
     * as the metadata bitmaps.
     */
    Bitmap artworkSmall;

    /**
     * Item now loaded or playing. Most methods dereference it directly, so they must run only
     * after it is set. The methods that are entry points check it for null first.
     */
    public ItemInfo currentEpisode;
    /**
     * When true, updateMetadataWithDuration() reports a fixed resource value as the media id
     * instead of getWidth().
     */
    boolean isPlaceholder;

    /**
     * Registered on Settings.System.CONTENT_URI by registerVolumeObserver(). Callbacks run on the
     * main handler passed here.
     */
    final MediaPlayerService.VolumeObserver volumeObserver = new MediaPlayerService.VolumeObserver(WearCastsUtils.getMainHandler());

    //endregion

    //region receivers / listeners
    class HeadsetReceiver extends BroadcastReceiver {

        /**
         * Registered for ACTION_AUDIO_BECOMING_NOISY in requestAudioFocus(). pause() goes through
         * pausePlayback(true), which also abandons focus and unregisters this receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            pause();
        }
    }

    /**
     * Added to the player when prepareAndPlay() builds it and removed in releasePlayer(). It
     * drives the buffering, playing and completion transitions.
     */
    class PlayerListener implements Player.Listener {

        /**
         * The player is stopped first, so progress and position are saved before the error is
         * shown. Only code 5001 also releases the player, which forces a new one on the next
         * prepare. Debuggable builds append the detail from error.getErrorCodeName() to the message.
         */
        @Override
        public void onPlayerError(PlaybackException error) {

            stopPlayer();
            error.printStackTrace();
            // For codes 2001 and 1003 the message depends on connectivity: one string when
            // HttpUtils reports no network, another when it reports a network.
            if (error.errorCode == 2001 || error.errorCode == 1003) {
                updatePlaybackState(getString(!HttpUtils.isNetworkAvailable(context) ? 2131952200 : 2131952201));
            } else if (error.errorCode == 5001) {
                WearCastsUtils.showToast(context, getString(2131952228));
                releasePlayer();
            } else if (error.errorCode == 2005) {
                // Published as the literal error text "ioexception", the same text
                // prepareAndPlay() uses when a downloaded file is missing and loadHandler is null.
                updatePlaybackState("ioexception");
            } else if (!WearCastsUtils.isDebuggable(context))
                updatePlaybackState(getString(2131952228));
            else updatePlaybackState(getString(2131951978, " (" + error.getErrorCodeName() + ")"));
        }

        /**
         * Preference writes gathered in map are stored in one PrefsHelper.putAll() call at the
         * end. For states other than 2 and 3 that map is empty.
         */
        @Override
        public void onPlaybackStateChanged(int playbackState) {

            HashMap map = new HashMap<>();
            // In state 2 the metadata is refreshed first. Radio records "radio_buffering" under
            // its stream URL and drops "radio_playing". A non-local episode reports
            // STATE_CONNECTING only when it is streamed, either not marked downloaded or with no
            // file found for getWidth(). Local files send no connecting state.
            if (playbackState == 2) {

                updateMetadata();
                if (isRadio) {
                    map.put("radio_buffering", currentEpisode.getImageUrl().toString());
                    PrefsHelper.remove(context, "radio_playing");
                    sendPlaybackState(PlaybackStateCompat.STATE_CONNECTING);
                } else if (!isLocalFile) {
                    if (!DownloadUtils.isSuccessful(currentEpisode))
                        sendPlaybackState(PlaybackStateCompat.STATE_CONNECTING);
                    else if(!AppFiles.episodeFileExists(context, currentEpisode.getWidth()))
                        sendPlaybackState(PlaybackStateCompat.STATE_CONNECTING);
                }
            } else if (playbackState == 3) {

                // In state 3 the progress counter restarts so a save does not fire right after
                // buffering, and the widget flag is reread before the first progress tick.
                map.put("audio_playing", true);
                progressTicks = 0;
                isWidgetAdded = PrefsHelper.getBoolean2(context, "widget_added");
                if (isRadio) {
                    map.put("radio_playing", currentEpisode.getImageUrl().toString());
                    PrefsHelper.remove(context, "radio_buffering");
                } else {
                    // For local files, the duration is stored once per file title. The key is only
                    // written when no preference for it exists yet.
                    if (isLocalFile && !PrefsHelper.hasPreference(context, AppFiles.getDurationPrefKey(currentEpisode.getTitle())))
                        map.put(AppFiles.getDurationPrefKey(currentEpisode.getTitle()), PlaybackStates.getInfoDuration(player));
                    // The handler is replaced before posting, so a fresh progressRunnable loop
                    // starts on every ready transition.
                    progressHandler = WearCastsUtils.clearHandler(progressHandler);
                    progressHandler.post(progressRunnable);
                }

                // Metadata is refreshed again here so the duration the player now knows reaches
                // the session before STATE_PLAYING goes out.
                updateMetadata();
                sendPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            } else if (playbackState == 4)
                onPlaybackCompleted();

            PrefsHelper.putAll(context, map);
        }
    }

    //endregion

    @Override
    public void onCreate() {
        // Session setup must finish before setSessionToken(), because browser clients connect
        // through that token.
        super.onCreate();

        resources = getResources();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Create a MediaSessionCompat
        mediaSession = new MediaSessionCompat(this, MediaPlayerService.class.getSimpleName());
        // sessionCallback is a field initializer, so it already exists when onCreate() runs.
        mediaSession.setCallback(sessionCallback);
        mediaSession.setActive(true);
        setSessionToken(mediaSession.getSessionToken());
        // Paired with removeListener(this) in onDestroy. Between the two, data events reach onDataChanged().
        com.google.android.gms.wearable.Wearable.getDataClient(context).addListener(this);
    }

    /**
     * Removing the app's task stops the service, which leads to onDestroy() and its cleanup.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored. Commands arrive through the media session, and the sticky result
        // asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The order matters. stopPlayback(true) saves progress and removes the notification while
        // the player and session still exist. clearPlayback(false) clears preferences without
        // sending a playlist sync. The player is released next, and the session is released last
        // because the earlier steps publish through it.
        super.onDestroy();

        stopPlayback(true);
        clearPlayback(false);
        com.google.android.gms.wearable.Wearable.getDataClient(context).removeListener(this);
        releasePlayer();
        mediaSession.setActive(false);
        mediaSession.release();
        mediaSession = null;
    }

    // continuous skip in either direction, depending on isFastForwarding
    final Runnable fastForwardRunnable = new Runnable() {
        // Each run moves the position by one skip step, read in seconds and scaled by 1000, then
        // reposts itself 1000 ms later. For example, rewinding from 30000 ms with "skip_back" 10
        // gives 20000 ms. From 5000 ms it gives -5000 ms, which is at or below 0, so the loop
        // stops, rewinding is cleared and STATE_PLAYING is sent.
        @Override
        public void run() {

            int seekPosition;
            if (isFastForwarding) {
                seekPosition = PlaybackStates.getPlaybackPosition(player, currentEpisode) + (PrefsHelper.getIntWithDefault(context, "skip_forward", resources.getInteger(2131427347)) * 1000);
            } else {
                seekPosition = PlaybackStates.getPlaybackPosition(player, currentEpisode) - (PrefsHelper.getIntWithDefault(context, "skip_back", resources.getInteger(2131427347)) * 1000);
            }
            // This branch removes every callback on skipHandler, so it ends the loop in either
            // direction.
            if (seekPosition <= 0) {
                skipHandler.removeCallbacksAndMessages(null);
                isRewinding = false;
                PrefsHelper.remove(context, "continuous_skip_rr_enabled");
                sendPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            } else {
                seekTo(seekPosition);
                skipHandler.postDelayed(this, 1000);
            }
        }
    };

    final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            // progressRunnable reads the player position each tick. Nothing but the state builder
            // is touched while the position is 0, for example before playback has produced a
            // position.
            int progress = PlaybackStates.getPlaybackPosition(player, currentEpisode);
            if (progress > 0) {
                if (currentEpisode != null)
                    currentEpisode.setHeight(progress);
                if (mediaSession != null) {
                    // Session extras carry the position under "<package>.position" along with
                    // list, episode and playlist ids, so controllers can follow progress without a
                    // state change.
                    Bundle bundle = new Bundle();
                    bundle.putInt(getPackageName() + ".position", progress);
                    bundle.putInt("list_position", listPosition);
                    bundle.putInt("episodeid", currentEpisode.getWidth());
                    bundle.putInt("playlistid", playlistId);
                    if (!isLocalFile && currentEpisode != null && currentEpisode.getImageUrl() != null)
                        bundle.putString("media_url", currentEpisode.getImageUrl().toString());
                    mediaSession.setExtras(bundle);
                }
                updateWidgetProgress();
            }

            // This only updates the builder, using getZoom() as the speed. Publishing happens on
            // the next sendPlaybackState() or updatePlaybackState().
            playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, progress, currentEpisode.getZoom(), SystemClock.elapsedRealtime());
            // Each second played adds to this month's listening time (listen rewards).
            if (++listenTicks % 2 == 0)
                PrefsHelper.putValue(context, "listen_time_monthly_seconds", PrefsHelper.getIntLenient(context, "listen_time_monthly_seconds", 0) + 1);

            // Ticks are 500 ms. At normal speed a save happens once the counter passes 100: the
            // counter reaches 101 on tick 101 and tick 102 saves, so about every 51 s. Above speed
            // 1 the limit is 200, so about every 101 s.
            if (progressTicks > (playbackSpeed > 1f ? 200 : 100)) {
                saveProgress();
                progressTicks = 0;
            } else
                progressTicks++;
            // The loop keeps rescheduling itself until the progress handler's callbacks are
            // removed.
            progressHandler.postDelayed(this, 500);
        }
    };

    public final class VolumeObserver extends ContentObserver {

        public VolumeObserver(Handler handler) {
            super(handler);
        }

        /**
         * Sends the current music-stream volume to the phone with enough episode fields for it to
         * be matched. The same level is also stored on the episode through setPrice().
         */
        private void saveVolumeChange() {
            HashMap map = new HashMap<>(6);
            map.put("_sync_episode", true);
            map.put("episodeid", currentEpisode.getWidth());
            map.put("podcastid", currentEpisode.getPages());
            map.put("local_file_title", currentEpisode.getTitle());
            map.put("local_file", currentEpisode.getSummary());
            map.put("volume_level", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            currentEpisode.setPrice(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            DownloadHelper.sendToPhone(context, map);
        }

        @SuppressLint("CheckResult")
        @Override
        public void onChange(boolean selfChange) {
            // A volume change is saved only for a playing non-radio episode, with no sleep timer
            // running and the save-volume preference on. Sleep timer volume changes are therefore
            // not recorded.
            if (!isRadio && currentEpisode != null && sleepTimer == null && PlaybackStates.isInfoPlaying(player)
                    && PrefsHelper.getBoolean2(context, "pref_playback_save_volume_level")) {
                volumeHandler = WearCastsUtils.clearHandler(volumeHandler);
                // The save runs 2000 ms after the change, on a handler rebuilt by clearHandler.
                volumeHandler.postDelayed(this::saveVolumeChange, 2000);
            }
        }
    }

    void showNotification(boolean paused) {

        // Tapping the notification opens ListsActivity as a launcher entry in a new task.
        Intent contentIntent = new Intent(this, ListsActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contentIntent.setAction(Intent.ACTION_MAIN);
        contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // The channel is created on every call before the builder is made, so it exists before the
        // first post.
        NotificationHelper.createChannelWithImportance(context, ".mediaplayback", 2131952181, NotificationManager.IMPORTANCE_HIGH);
        androidx.core.app.NotificationCompat.Builder builder = NotificationHelper.newBuilder(context, ".mediaplayback")
                .setLargeIcon(artworkSmall)
                .setContentTitle(getEpisodeTitle())
                .setSilent(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // Local files have no feed, so only streamed or downloaded episodes and radio get the feed
        // title as the content text.
        if (!isLocalFile)
            builder.setContentText(currentEpisode.getCallback().getTitle());

        // Below Android R, the three actions are added here in the order previous, play/pause,
        // next. The compact view indexes 0, 1 and 2 refer to that order. On R and later only the
        // session-linked MediaStyle is set, and the system builds the controls from the session.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Radio and the alternate-controls preference use another icon and label for the first
            // button. Both variants send ACTION_SKIP_TO_PREVIOUS.
            if (isRadio || PrefsHelper.getBoolean2(context, "pref_playback_alt_controls"))
                builder.addAction(new androidx.core.app.NotificationCompat.Action(2131231035, getString(2131952254), MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
            else
                builder.addAction(new androidx.core.app.NotificationCompat.Action(2131231036, getString(2131952377), MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
            // The middle button shows a play or pause icon and label depending on paused. It sends
            // ACTION_PLAY_PAUSE either way.
            if (paused)
                builder.addAction(new androidx.core.app.NotificationCompat.Action(2131231034, getString(2131952227), MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
            else builder.addAction(new androidx.core.app.NotificationCompat.Action(2131231033, getString(2131952225), MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));

            if (isRadio || PrefsHelper.getBoolean2(context, "pref_playback_alt_controls"))
                builder.addAction(new androidx.core.app.NotificationCompat.Action(2131231032, getString(2131952254), MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
            else
                builder.addAction(new androidx.core.app.NotificationCompat.Action(2131231037, getString(2131952378), MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
            // Radio and episodes show the same compact buttons. Keep the indexes in step with the
            // order of the actions added above.
            if (!isRadio)
                builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2).setMediaSession(mediaSession.getSessionToken()));
            else
                builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2).setMediaSession(mediaSession.getSessionToken()));
            // The notification is posted every time, but the service only moves into the
            // foreground while playing. A paused notification stays without holding the service in
            // the foreground.
            NotificationHelper.postNotification(context, builder, resources.getInteger(2131427415));
            if (!paused)
                startForeground(resources.getInteger(2131427415), builder.build());
        } else {
            builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.getSessionToken()));
            // On R and later nothing is posted while paused. Playing calls startForeground with
            // the media-playback service type.
            if (!paused)
                startForeground(resources.getInteger(2131427415), builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }
    }

    //region smaller Playback Methods
    void resetPlaybackStateBuilder() {

        // Radio and episodes get different allowed-action masks.
        playbackStateBuilder = new PlaybackStateCompat.Builder();
        if (isRadio)
            playbackStateBuilder.setActions(566L);
        else playbackStateBuilder.setActions(3966L);
    }

    void resetVolumeObserver() {
        // Schedules volumeObserver registration 500 ms ahead, which updateVolumeObserver(false)
        // does when the preference allows it.
        updateVolumeObserver(false);
    }

    /**
     * Tells the phone which item is now playing. Local files add their path and radio adds the
     * stream URL. prepareAndPlay() calls this 2000 ms after a start.
     */
    private void sendSyncPlayingEpisode() {

        if (currentEpisode != null) {
            HashMap map = new HashMap<>(isLocalFile || isRadio ? 4 : 3);
            map.put("_sync_playing_episode", true);
            map.put("episodeid", currentEpisode.getWidth());
            map.put("playlistid", playlistId);
            if (isLocalFile)
                map.put("local_file", currentEpisode.getSummary());
            if (isRadio)
                map.put("media_url", currentEpisode.getImageUrl().toString());
            DownloadHelper.sendToPhone(context, map);
        }
    }

    /**
     * Publishes STATE_ERROR at the current position with speed 0. The error text is attached only
     * when it is non-empty, so resetPlaybackState(), which passes null, sends an error state with
     * no message.
     */
    void updatePlaybackState(String errorMessage) {

        if (playbackStateBuilder != null) {

            playbackStateBuilder.setState(PlaybackStateCompat.STATE_ERROR, PlaybackStates.getPlaybackPosition(player, currentEpisode), 0, SystemClock.elapsedRealtime());
            if (!TextUtils.isEmpty(errorMessage))
                playbackStateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, errorMessage);

            Bundle bundle = new Bundle();
            bundle.putInt("list_position", listPosition);
            bundle.putInt("playlistid", playlistId);
            playbackStateBuilder.setExtras(bundle);
            if (mediaSession != null)
                mediaSession.setPlaybackState(playbackStateBuilder.build());
        }
    }

    /**
     * A partial update touches only the play icon and the progress bar, using getDuration() as the
     * bar maximum, and leaves title, artwork and click targets as they were.
     */
    void updateWidgetProgress() {
        if (isWidgetAdded) {
            // only update the play button and progress bar
            RemoteViews remoteViews = new RemoteViews(getPackageName(), 2131558582);
            remoteViews.setImageViewResource(2131362124, PlaybackStates.isInfoPlaying(player) ? 2131231111 : 2131231112);
            remoteViews.setProgressBar(2131362127, getDuration(), PlaybackStates.getPlaybackPosition(player, currentEpisode), false);
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
            widgetManager.partiallyUpdateAppWidget(ids, remoteViews);
        }
    }

    /**
     * reset true puts the widget back to the idle look: default artwork, idle title, an empty bar,
     * no click actions and one theme color on all controls. reset false fills it from
     * currentEpisode. Both paths need currentEpisode and the widget flag.
     */
    void updateWidget(boolean reset) {

        if (currentEpisode != null && isWidgetAdded) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), 2131558582);
            if (reset) {
                int color = ThemeColors.getColorRes(context, 2131100512);
                remoteViews.setImageViewBitmap(2131362128, ArtworkLoader.loadDefaultBitmap(context, 2131231024));
                remoteViews.setImageViewResource(2131362124, 2131231112);
                remoteViews.setTextViewText(2131362696, context.getString(2131951820));
                remoteViews.setProgressBar(2131362127, 0, 0, false);
                remoteViews.setOnClickPendingIntent(2131362124, null);
                remoteViews.setOnClickPendingIntent(2131362122, null);
                remoteViews.setOnClickPendingIntent(2131362123, null);
                remoteViews.setTextColor(2131362696, color);
                remoteViews.setInt(2131362124, "setColorFilter", color);
                remoteViews.setInt(2131362122, "setColorFilter", color);
                remoteViews.setInt(2131362123, "setColorFilter", color);
                remoteViews.setInt(2131362696, "setTextColor", color);
            } else {
                remoteViews.setImageViewResource(2131362124, PlaybackStates.isInfoPlaying(player) ? 2131231111 : 2131231112);
                // Titles longer than 40 characters are shortened by TextHelper.truncate(). An
                // empty title falls back to the idle string.
                remoteViews.setTextViewText(2131362696, !TextUtils.isEmpty(getEpisodeTitle()) ? TextHelper.truncate(getEpisodeTitle(), 40) : context.getString(2131951820));
                remoteViews.setOnClickPendingIntent(2131362128, PendingIntent.getActivity(context, 666, new Intent(context, ListsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                // For radio the progress bar is hidden and the side buttons send skip previous and
                // next.
                if (isRadio) {
                    remoteViews.setViewVisibility(2131362127, View.INVISIBLE);
                    remoteViews.setOnClickPendingIntent(2131362122, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
                    remoteViews.setOnClickPendingIntent(2131362123, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
                    remoteViews.setImageViewResource(2131362122, 2131231113);
                    remoteViews.setImageViewResource(2131362123, 2131231110);
                } else {
                    remoteViews.setViewVisibility(2131362127, View.VISIBLE);
                    // A local file shows progress only when its position is saved. Otherwise the
                    // bar shows 0 of 0.
                    if (!isLocalFile || PrefsHelper.getBoolean2(context, "pref_local_save_position"))
                        remoteViews.setProgressBar(2131362127, getDuration(), PlaybackStates.getPlaybackPosition(player, currentEpisode), false);
                    else remoteViews.setProgressBar(2131362127, 0, 0, false);
                    if (PrefsHelper.getBoolean2(context, "pref_playback_alt_controls")) {
                        remoteViews.setImageViewResource(2131362122, 2131231113);
                        remoteViews.setImageViewResource(2131362123, 2131231110);
                    } else {
                        remoteViews.setImageViewResource(2131362122, 2131231115);
                        remoteViews.setImageViewResource(2131362123, 2131231116);
                    }
                    // For episodes the side buttons send REWIND and FAST_FORWARD rather than skip,
                    // whichever icon set the alternate-controls preference picks.
                    remoteViews.setOnClickPendingIntent(2131362122, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_REWIND));
                    remoteViews.setOnClickPendingIntent(2131362123, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_FAST_FORWARD));
                }
                remoteViews.setOnClickPendingIntent(2131362124, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE));
                // Radio loads its artwork through ArtworkLoader each time. Episodes use the bitmap
                // cached by loadArtwork(), or a default when that is still null.
                remoteViews.setImageViewBitmap(2131362128, isRadio ? ArtworkLoader.getArtwork(context, currentEpisode) : (artwork == null ? ArtworkLoader.loadDefaultBitmap(context, 2131231022) : artwork));
            }
            // Failures from the widget manager are only logged, so a widget problem cannot
            // interrupt playback calls.
            try {
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                ComponentName widgetComponent = new ComponentName(context, WidgetProvider.class);
                widgetManager.updateAppWidget(widgetComponent, remoteViews);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs currentEpisode and mediaSession to be non-null. Radio reports
     * PLAYBACK_POSITION_UNKNOWN. "list_position" is included only when the queue has items.
     */
    void updatePlaybackStateBundle(int state, Bundle bundle) {

        int position = isRadio ? (int) PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN : PlaybackStates.getPlaybackPosition(player, currentEpisode);
        if (!queue.isEmpty())
            bundle.putInt("list_position", listPosition);
        bundle.putInt("playlistid", playlistId);
        bundle.putInt("episodeid", currentEpisode.getWidth());
        bundle.putString("androidx.media.PlaybackStateCompat.Extras.KEY_MEDIA_ID", String.valueOf(currentEpisode.getWidth()));
        bundle.putInt(getPackageName() + ".position", position);
        // A negative getWidth() with a URL also gets "media_url", which is how controllers tell
        // these items apart.
        if (currentEpisode.getWidth() < 0 && currentEpisode.getImageUrl() != null)
            bundle.putString("media_url", currentEpisode.getImageUrl().toString());
        playbackStateBuilder.setExtras(bundle);
        // Speed selection: when getWidth() equals the configured resource value, the global speed
        // preference is used. Otherwise a non-zero getZoom() wins. For example, getZoom 1.5 gives
        // 1.5, while getZoom 0 on a local file gives "pref_local_playback_speed".
        if (currentEpisode.getWidth() == resources.getInteger(2131427366))
            playbackStateBuilder.setState(state, position, PrefsHelper.getFloat2(context, "pref_playback_speed"), SystemClock.elapsedRealtime());
        else playbackStateBuilder.setState(state, position, currentEpisode.getZoom() == 0 ? PrefsHelper.getFloat2(context, isLocalFile ? "pref_local_playback_speed" : "pref_playback_speed") : currentEpisode.getZoom(), SystemClock.elapsedRealtime());
        mediaSession.setPlaybackState(playbackStateBuilder.build());
    }

    void resetPlaybackState() {
        updatePlaybackState(null);
    }

    void sendPlaybackState(int state) {
        // Does nothing while currentEpisode is null.
        if (currentEpisode != null)
            updatePlaybackStateBundle(state, new Bundle());
    }

    /**
     * Resumes in place when a healthy player exists, and otherwise prepares the source again. Any
     * exception goes to handlePlaybackException(). With no episode, only a toast is posted.
     */
    void resumePlayback() {
        if (currentEpisode != null) {
            try {
                // Reminder check. When more minutes have passed since the date in getNotes() than
                // the reminder setting, the player is stopped. The session then reads
                // STATE_STOPPED, so the branch below prepares again, and prepareAndPlay() then
                // rewinds by the reminder seconds.
                if (player != null && !isRadio
                        && (currentEpisode.getWidth() > 0 || (isLocalFile && PrefsHelper.getBoolean2(context, "pref_local_save_position")))
                        && PrefsHelper.getInt2(context, "pref_playback_reminder_time") != resources.getInteger(2131427345)
                        && currentEpisode.getNotes() != null) {
                    // This pattern matches Date.toString(), which is the form prepareAndPlay()
                    // writes back through setNotes().
                    LocalDateTime dateAdded = DateUtils.parseDateTimeWithPattern(currentEpisode.getNotes(), "EEE MMM dd H:mm:ss z yyyy");
                    if (dateAdded != null && LocalDateTime.now().isAfter(DateUtils.addMinutes(dateAdded, PrefsHelper.getInt2(context, "pref_playback_reminder_time")))
                            && !PlaybackStates.isSessionStopped(mediaSession)) {
                        player.stop();
                        sendPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                    }
                }
                // When there is no player, or the session is stopped or in error, the source is
                // prepared again. The player is stopped first only when the session is not already
                // stopped.
                if (player == null || PlaybackStates.isSessionStoppedOrError(mediaSession)) {
                    if (player != null && !PlaybackStates.isSessionStopped(mediaSession))
                        stopPlayer();
                    preparePlaybackSource();
                } else {
                    // Resume path: the queue index is refreshed and the progress counter restarts.
                    listPosition = PlaybackStates.indexOfTrack(queue, currentEpisode);
                    progressTicks = 0;
                    // Side effects run only if the player is not already playing: prefs,
                    // foreground notification, progress loop or radio markers, and audio focus.
                    // The actual play() happens inside requestAudioFocus() once focus is granted.
                    if (!PlaybackStates.isInfoPlaying(player)) {
                        HashMap map = new HashMap<>(2);
                        map.put("audio_playing", true);
                        PrefsHelper.remove(context, "lost_connection_date");
                        showNotification(false);
                        if (!isRadio) {
                            resetVolumeObserver();
                            if (isLocalFile)
                                map.put("last_local_file_played", currentEpisode.getSummary());
                            progressHandler = WearCastsUtils.clearHandler(progressHandler);
                            progressHandler.post(progressRunnable);
                        } else {
                            map.put("radio_playing", currentEpisode.getImageUrl().toString());
                            PrefsHelper.remove(context, "radio_buffering");
                        }
                        PrefsHelper.putAll(context, map);
                        requestAudioFocus();
                        isWidgetAdded = PrefsHelper.getBoolean2(context, "widget_added");
                        updateWidgetProgress();
                    }
                    // The speed is applied on every resume with the same rules as
                    // updatePlaybackStateBundle(), so a changed speed preference takes effect.
                    if (isRadio)
                        playbackSpeed = 1f;
                    else if (currentEpisode.getWidth() == resources.getInteger(2131427366))
                        playbackSpeed = PrefsHelper.getFloat2(context, "pref_playback_speed");
                    else playbackSpeed = currentEpisode.getZoom() == 0 ? PrefsHelper.getFloat2(context, isLocalFile ? "pref_local_playback_speed" : "pref_playback_speed") : currentEpisode.getZoom();
                    player.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
                    sendPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    // When WearCastsUtils.shouldAutoSleep() allows it, a sleep timer starts with
                    // each resume.
                    if (WearCastsUtils.shouldAutoSleep(context))
                        scheduleSleepTimer();
                }
            } catch (Exception ss) {
                handlePlaybackException(ss);
            }
        } else WearCastsUtils.getMainHandler().post(this::showResumeError);
    }

    /**
     * Acts only while the session reports playing. isVoice true, used by pause() and the headset
     * receiver, also abandons focus. Focus-loss pauses pass false and keep their request, so a
     * later AUDIOFOCUS_GAIN can resume.
     */
    void pausePlayback(boolean isVoice) {
        if (currentEpisode != null) {
            if (PlaybackStates.isSessionPlaying(mediaSession)) {
                try {
                    progressTicks = 0;
                    if (isVoice)
                        releaseAudioFocus();

                    List list = new ArrayList<>(1);
                    HashMap map = new HashMap<>(isLocalFile ? 1 : 2);
                    // For non-radio items, the volume observer, continuous skip and progress loop
                    // are stopped before the position is saved, so no tick can run after the save.
                    if (!isRadio) {
                        updateVolumeObserver(true);
                        resetContinuousSkip();
                        progressHandler.removeCallbacksAndMessages(null);
                        saveProgress();
                    }

                    // A local file records only its path. An episode stores its position and
                    // playlist. Radio clears its playing and buffering markers.
                    if (isLocalFile)
                        map.put("last_local_file_played", currentEpisode.getSummary());
                    else if (!isRadio) {
                        map.put("current_position", PlaybackStates.getPlaybackPosition(player, currentEpisode));
                        map.put("last_played_playlistid", playlistId);
                    } else {
                        list.add("radio_playing");
                        list.add("radio_buffering");
                    }
                    if (PlaybackStates.isInfoPlaying(player))
                        player.pause();
                    sendPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    showNotification(true);
                    isWidgetAdded = PrefsHelper.getBoolean2(context, "widget_added");
                    updateWidgetProgress();
                    // "audio_playing" is removed for every kind of item. The removals are written
                    // before the new values.
                    list.add("audio_playing");
                    PrefsHelper.removeAll(context, list);
                    PrefsHelper.putAll(context, map);
                } catch (Exception ss) {
                    handlePlaybackException(ss);
                }
            }
        } else
            WearCastsUtils.getMainHandler().post(this::showStartError);
    }

    void stopPlayer() {
        stopPlayback(false);
    }

    void pause() {
        pausePlayback(true);
    }

    /**
     * Unregistering throws when the receiver is not registered, for example after a second
     * release. The exception is swallowed so repeated calls are harmless.
     */
    void releaseAudioFocus() {
        if (audioManager != null && audioFocusRequest != null)
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        try {
            unregisterReceiver(headsetReceiver);
        } catch (Exception ss) {
            // do nothing
        }
    }

    /**
     * The listener is detached before release, and player is set to null so the next
     * prepareAndPlay() builds a new instance.
     */
    void releasePlayer() {

        if (player != null) {
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    /**
     * Works only for non-radio items with the save-volume preference on. Pending volume work is
     * dropped first, then the observer is unregistered at once or registered after 500 ms.
     */
    void updateVolumeObserver(boolean unregister) {
        if (!isRadio && PrefsHelper.getBoolean2(context, "pref_playback_save_volume_level")) {
            if (volumeHandler != null)
                volumeHandler.removeCallbacksAndMessages(null);
            if (unregister)
                getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
            else {
                volumeHandler = WearCastsUtils.clearHandler(volumeHandler);
                volumeHandler.postDelayed(this::registerVolumeObserver, 500);
            }
        }
    }

    /**
     * Does nothing unless the continuous-skip preference is on. When on, it stops the skip loop,
     * clears both direction flags and their preference markers.
     */
    void resetContinuousSkip() {
        if (PrefsHelper.getBoolean2(context, "pref_playback_continuous_skip")) {
            if (skipHandler != null) {
                skipHandler.removeCallbacksAndMessages(null);
                skipHandler = null;
            }
            isRewinding = isFastForwarding = false;
            List list = new ArrayList<>(2);
            list.add("continuous_skip_ff_enabled");
            list.add("continuous_skip_rr_enabled");
            PrefsHelper.removeAll(context, list);
        }
    }

    /**
     * Ends the session for the current item. It publishes STATE_STOPPED with a "clear" extra,
     * resets the widget, leaves the foreground, cancels the notification, stops the progress loop
     * and empties metadata. It then removes the 11 last-played and playing preference keys.
     */
    void clearPlayback(boolean stopService) {

        if (currentEpisode != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("clear", true);
            updatePlaybackStateBundle(PlaybackStateCompat.STATE_STOPPED, bundle);
            updateWidget(true);
            stopForeground(STOP_FOREGROUND_REMOVE);
            NotificationHelper.cancelNotification(context, resources.getInteger(2131427415));

            progressHandler.removeCallbacksAndMessages(null);
            mediaSession.setMetadata(null);
            List list = new ArrayList<>(11);
            list.add("last_played_episodeid");
            list.add("last_played_logo");
            list.add("audio_playing");
            list.add("radio_buffering");
            list.add("radio_playing");
            list.add("lost_connection_date");
            list.add("current_position");
            list.add("last_played_podcast_id");
            list.add("last_played_url");
            list.add("last_played_site_url");
            list.add("last_local_file_played");
            PrefsHelper.removeAll(context, list);
            // Only when stopService is true is the phone sent a "_sync_playlist" message for the
            // current playlist.
            if (stopService) {
                HashMap map = new HashMap<>(2);
                map.put("_sync_playlist", true);
                map.put("playlist", playlistId);
                DownloadHelper.sendToPhone(context, map);
            }
        }
    }

    /**
     * An IOException deletes the episode's file, if there is one, before reporting the error, with
     * a message chosen by isLocalFile. Other exceptions report a generic error and drop the player
     * reference, so the next prepareAndPlay() builds a new one.
     */
    void handlePlaybackException(Exception ss) {

        if (ss instanceof IOException) {
            File episodeFile = AppFiles.getEpisodeFile(this, currentEpisode);
            if (episodeFile.exists())
                episodeFile.delete();
            stopPlayer();
            updatePlaybackState(getString(isLocalFile ? 2131951991 : 2131951951));
        } else {
            stopPlayer();
            updatePlaybackState(getString(2131951977));
            if (ss != null)
                player = null;
        }
        ss.printStackTrace();
    }

    /**
     * Builds browse items for a media id. "androidauto" lists playlists as folders, and the
     * subscriptions entry gets the id "subscriptions" while others get "playlist_<n>".
     * "subscriptions" lists each podcast as "podcast_<getPages()>". Any other id containing
     * "podcast" or "playlist" lists the queue as playable items.
     */
    void buildMediaItems(String s, MediaBrowserServiceCompat.Result result) {

        List list = new ArrayList<>();
        if (Objects.equals(s, "androidauto")) {
            if (playlists != null)
                for (Category playlist : (List<Category>) playlists)
                    list.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                            .setMediaId(playlist.getSortOrder() == resources.getInteger(2131427447) ? "subscriptions" : "playlist_" + playlist.getSortOrder())
                            .setTitle(playlist.getName())
                            .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        } else if (Objects.equals(s, "subscriptions") || s.contains("podcast") || s.contains("playlist")) {

            if (Objects.equals(s, "subscriptions")) {
                if (subscriptions != null)
                    for (ItemInfo subscription : (List<ItemInfo>)subscriptions)
                        list.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                                .setMediaId("podcast_" + subscription.getPages())
                                .setTitle(subscription.getCallback().getTitle())
                                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            } else {
                int localFeedId = resources.getInteger(2131427378);
                for (ItemInfo episode : (List<ItemInfo>) queue) {
                    Bundle bundle = new Bundle();
                    // An item counts as downloaded when DownloadUtils says so or it belongs to the
                    // local feed. A positive getSpeed() is passed on as the completion percentage.
                    bundle.putLong("android.media.extra.DOWNLOAD_STATUS", DownloadUtils.isSuccessful(episode) || episode.getWidth() == localFeedId ? MediaDescriptionCompat.STATUS_DOWNLOADED : MediaDescriptionCompat.STATUS_NOT_DOWNLOADED);
                    if (episode.getSpeed() > 0)
                        bundle.putDouble("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE", episode.getSpeed());
                    String uri;
                    String mediaId;
                    // Local feed items carry a "local" flag and their title, and their URI is the
                    // path from getSummary().
                    if (episode.getWidth() == localFeedId) {
                        bundle.putBoolean("local", true);
                        bundle.putString("local_file", episode.getTitle());
                        uri = episode.getSummary();
                        mediaId = String.valueOf(localFeedId);
                    } else {
                        File episodeFile = AppFiles.getEpisodeFile(context, episode);
                        // For other items a file on the device is preferred over the remote URL.
                        // With neither, the item has no URI.
                        uri = episodeFile.exists() ? episodeFile.getPath() : episode.getImageUrl() != null ? episode.getImageUrl().toString() : null;
                        mediaId = String.valueOf(episode.getWidth());
                    }
                    list.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                            .setMediaId(mediaId)
                            .setMediaUri(uri != null ? Uri.parse(uri) : null)
                            .setTitle(episode.getDescription())
                            .setExtras(bundle)
                            .setMediaId(String.valueOf(episode.getWidth()))
                            .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                }
            }
        }
        result.sendResult(list);
    }

    /**
     * Picks the source in order: a local path, then a file already on the device, then the episode
     * URL. With none of them nothing is started.
     */
    void preparePlaybackSource() {
        if (isLocalFile)
            prepareAndPlay(Uri.parse(currentEpisode.getSummary()));
        else {
            File f = AppFiles.getEpisodeFile(context, currentEpisode);
            if (f.exists())
                prepareAndPlay(Uri.parse(f.getPath()));
            else if (currentEpisode.getImageUrl() != null)
                prepareAndPlay(Uri.parse(currentEpisode.getImageUrl().toString()));
        }
    }

    private void showVoiceError() {
        WearCastsUtils.showToast(context, getString(2131951977));
    }

    private void showNoEpisodeError() {
        WearCastsUtils.showToast(context, getString(2131952170));
    }

    /**
     * Posted 3000 ms after loadArtwork() starts, so the widget picks up artwork that has loaded by
     * then.
     */
    void updateWidgetDelayed() {
        updateWidget(false);
    }
    //endregion

    @SuppressLint("CheckResult")
    void prepareAndPlay(Uri uri) {
        // Checks that the source can play, saves last-played prefs, loads artwork and metadata,
        // builds the player if needed, then prepares from the start position. Each failed check
        // publishes an error, stops with a reset widget and returns.
        try {
            listPosition = PlaybackStates.indexOfTrack(queue, currentEpisode);
            pendingSeekPosition = 0;

            HashMap map = new HashMap<>();
            // Setting "skip_to_start" again means the next previous press restarts this item
            // before moving back.
            map.put("skip_to_start", true);
            if (playlistId != 0)
                map.put("last_played_playlistid", playlistId);

            // Radio needs a network. The toast is posted only when loadHandler is set, but the
            // error state is always published.
            if (isRadio && !HttpUtils.isNetworkAvailable(context)) {
                if (loadHandler != null)
                    WearCastsUtils.getMainHandler().post(this::showNoNetworkError);
                updatePlaybackState(getString(2131951758));
                stopPlayback(true);
                return;
            }
            if (!isLocalFile) {
                // Streamed episodes need a network, and non-downloaded ones need a URL. An episode
                // marked downloaded but missing its file is refused when the network and
                // auto-download preference are on. Without loadHandler that case reports
                // "ioexception" and no toast.
                if (!DownloadUtils.isSuccessful(currentEpisode) && !HttpUtils.isNetworkAvailable(context)) {
                    if (loadHandler != null)
                        WearCastsUtils.getMainHandler().post(this::showEpisodeNetworkError);
                    updatePlaybackState(getString(2131951758));
                    stopPlayback(true);
                    return;
                } else if (!DownloadUtils.isSuccessful(currentEpisode) && currentEpisode.getImageUrl() == null) {
                    if (loadHandler != null)
                        WearCastsUtils.getMainHandler().post(this::showPlaybackErrorToast);
                    updatePlaybackState(getString(2131951755));
                    stopPlayback(true);
                    return;
                } else if(DownloadUtils.isSuccessful(currentEpisode)
                        && HttpUtils.isNetworkAvailable(context)
                        && PrefsHelper.getBoolean2(context, "pref_auto_download")
                        && !AppFiles.hasEpisodeFile(context, currentEpisode)) {
                    if (loadHandler != null) {
                        WearCastsUtils.getMainHandler().post(this::showNotDownloadedError);
                        updatePlaybackState(getString(2131951711));
                    } else updatePlaybackState("ioexception");
                    stopPlayback(true);
                    return;
                }
            } else if (!new File(currentEpisode.getSummary()).exists()) {
                if (loadHandler != null)
                    WearCastsUtils.getMainHandler().post(this::showLocalFileError);
                updatePlaybackState(getString(2131951747));
                stopPlayback(true);
                return;
            }

            // The builder is reset before anything is published, so the new item starts with its
            // own action mask and no old error text.
            resetPlaybackStateBuilder();
            if (!PlaybackStates.isSessionStopped(mediaSession))
                stopPlayer();
            if (!isRadio) {
                updateVolumeObserver(true);
            }

            // Only items with a positive getWidth(), or local files, are announced to the phone,
            // 2000 ms later.
            if (currentEpisode != null && (currentEpisode.getWidth() > 0 || isLocalFile))
                WearCastsUtils.getMainHandler().postDelayed(this::sendSyncPlayingEpisode, 2000);

            // Keys with no value for this item are collected here and removed after the new values
            // are written.
            List list = new ArrayList<>();
            if (currentEpisode.getWidth() != 0)
                map.put("last_played_episodeid", currentEpisode.getWidth());
            else PrefsHelper.remove(context, "last_played_episodeid");
            map.put("last_played_podcast_id", currentEpisode.getPages());
            map.put("last_played_url", currentEpisode.getImageUrl());
            if (currentEpisode.getCallback().getLink() != null)
                map.put("last_played_site_url", currentEpisode.getCallback().getLink().toString());
            else list.add("last_played_site_url");
            if (isLocalFile)
                map.put("last_local_file_played", currentEpisode.getSummary());
            else list.add("last_local_file_played");

            if (currentEpisode.getCategory() != null)
                map.put("last_played_logo", currentEpisode.getCategory());
            if (currentEpisode.getCallback().getImageUrl() != null)
                map.put("last_played_logo", currentEpisode.getCallback().getImageUrl().toString());
            else list.add("last_played_logo");
            PrefsHelper.putAll(context, map);
            if (!list.isEmpty())
                PrefsHelper.removeAll(context, list);

            // For most items loadArtwork() sets the bitmaps synchronously, so the metadata and
            // notification below already carry them.
            loadArtwork();
            updateMetadata();
            PrefsHelper.remove(context, "lost_connection_date");
            showNotification(false);
            // The player is built once and reused until releasePlayer() or
            // handlePlaybackException() drops it.
            if (player == null) {
                player = new androidx.media3.exoplayer.ExoPlayer.Builder(context).build();
                player.addListener(playerListener);
            }
            // Streamed items get wake mode 2. Local or downloaded items get wake mode 1.
            player.setWakeMode(!isLocalFile && !DownloadUtils.isSuccessful(currentEpisode) ? 2 : 1);
            int startPos = currentEpisode.getHeight();
            if (!isRadio) {
                // A stored position of 0 with getPositionSeconds() greater than 0 starts from the
                // seconds value. For example, 90 gives 90000 ms.
                if (currentEpisode.getHeight() == 0 && currentEpisode.getPositionSeconds() > 0)
                    startPos = (currentEpisode.getPositionSeconds() * 1000);
                else {
                    // When the reminder time has passed since the date in getNotes(), the start
                    // rewinds by the reminder seconds, not below 0. For example, 600000 ms with 30
                    // s gives 570000 ms. The note is then reset to now, so the next check counts
                    // from this start.
                    if (startPos > 0 && (currentEpisode.getWidth() > 0 || (isLocalFile && PrefsHelper.getBoolean2(context, "pref_local_save_position")))) {
                        if (PrefsHelper.getInt2(context, "pref_playback_reminder_time") != resources.getInteger(2131427345)
                                && currentEpisode.getNotes() != null) {
                            LocalDateTime dateAdded = DateUtils.parseDateTimeWithPattern(currentEpisode.getNotes(), "EEE MMM dd H:mm:ss z yyyy");
                            if (dateAdded != null && LocalDateTime.now().isAfter(DateUtils.addMinutes(dateAdded, PrefsHelper.getInt2(context, "pref_playback_reminder_time")))) {
                                startPos = Math.max(startPos - (PrefsHelper.getIntWithDefault(context, "pref_playback_reminder_time_seconds", resources.getInteger(2131427346)) * 1000), 0);
                                saveProgress();
                                currentEpisode.setNotes(new Date().toString());
                            }
                        }
                    }
                }
            }
            if (isRadio)
                playbackSpeed = 1f;
            else playbackSpeed = currentEpisode.getWidth() == resources.getInteger(2131427366)? PrefsHelper.getFloat2(context, "pref_playback_speed") :
                    (currentEpisode.getZoom() == 0 ? PrefsHelper.getFloat2(context, isLocalFile ? "pref_local_playback_speed" : "pref_playback_speed") : currentEpisode.getZoom());

            player.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
            // Skip-silence follows the local or podcast preference. Radio leaves the player
            // setting unchanged.
            if (!isRadio)
                player.setSkipSilenceEnabled(isLocalFile ? PrefsHelper.getBoolean2(context, "pref_local_skip_silence") : PrefsHelper.getBoolean2(context, "pref_playback_skip_silence"));
            // The start position is given together with the item, so playback begins there without
            // a separate seek.
            player.setMediaItem(androidx.media3.common.MediaItem.fromUri(uri), startPos);
            sendPlaybackState(PlaybackStateCompat.STATE_NONE);

            // With volume saving on and no loadHandler, the saved volume is set after 400 ms and
            // prepare follows after another 400 ms in finishStart(). Otherwise prepare, focus and
            // the volume observer run now.
            if (!isRadio
                    && PrefsHelper.getBoolean2(context, "pref_playback_save_volume_level") && loadHandler == null)
                WearCastsUtils.getMainHandler().postDelayed(this::setVolumeAndResume, 400);
            else {
                player.prepare();
                requestAudioFocus();
                resetVolumeObserver();
            }
        } catch (Exception ss) {
            handlePlaybackException(ss);
        }
    }

    /**
     * Acts only when there is an episode, a player, and a session that is neither stopped nor in
     * error, so calling it twice does nothing the second time. isStopped true also resets the
     * widget and removes the notification. false keeps them and refreshes only the progress.
     */
    void stopPlayback(boolean isStopped) {

        List list = new ArrayList<>();
        if (currentEpisode != null && player != null && !PlaybackStates.isSessionStoppedOrError(mediaSession)) {
            try {
                progressTicks = 0;
                // Focus is abandoned and the noisy receiver is unregistered before the player
                // stops.
                releaseAudioFocus();
                HashMap map = new HashMap<>(isLocalFile ? 3 : 2);
                if (!isRadio) {
                    updateVolumeObserver(true);
                    resetContinuousSkip();
                    progressHandler.removeCallbacksAndMessages(null);
                    if (isLocalFile)
                        map.put("last_local_file_played", currentEpisode.getSummary());
                    map.put("current_position", PlaybackStates.getPlaybackPosition(player, currentEpisode));
                    map.put("last_played_playlistid", playlistId);
                    list.add("audio_playing");
                    // Position and playlist are written for non-radio items, and saveProgress()
                    // also sends the position to the phone.
                    saveProgress();
                } else {
                    list.add("radio_playing");
                    list.add("radio_buffering");
                }
                list.add("last_played_episodeid");
                PrefsHelper.removeAll(context, list);
                PrefsHelper.putAll(context, map);
                player.stop();
            } catch (Exception ss) {
                // If saving or stopping throws, an error state with no message is published and
                // the cleanup below still runs.
                resetPlaybackState();
            }
            if (isStopped)
                updateWidget(true);
            else updateWidgetProgress();
            mediaSession.setMetadata(null);
            if (isStopped) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                NotificationHelper.cancelNotification(context, resources.getInteger(2131427415));
            }
            // STATE_STOPPED is what isSessionStopped() and isSessionStoppedOrError() read later,
            // so prepare and resume paths treat the item as needing a fresh start.
            sendPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        }
        // When the guard above fails, the list is empty and this call removes nothing.
        PrefsHelper.removeAll(context, list);
    }

    /**
     * Episodes first run a BackgroundTask whose Boolean result reaches handleNextCheck(). Radio
     * moves straight to the next station.
     */
    @SuppressLint("CheckResult")
    void skipToNext() {
        if (currentEpisode != null && player != null) {
            if (!isRadio)
                WearCastsUtils.runAsync(new BackgroundTask(context), this::handleNextCheck);
            else playNextEpisode(resources.getInteger(2131427443), true);
        } else WearCastsUtils.getMainHandler().post(this::showNextError);
    }

    /**
     * Episodes run a BackgroundTask whose Boolean result decides in handleSkipToStartCheck()
     * between restarting and going back. Radio moves straight to the previous station.
     */
    @SuppressLint("CheckResult")
    void skipToPrevious() {
        if (currentEpisode != null && player != null) {
            if (!isRadio)
                WearCastsUtils.runAsync(new BackgroundTask(context), this::handleSkipToStartCheck);
            else playNextEpisode(resources.getInteger(2131427444), true);
        } else WearCastsUtils.getMainHandler().post(this::showPreviousError);
    }

    /**
     * With continuous skip on, each call toggles the forward loop and cancels any rewind.
     * Otherwise it jumps once. For example, 1750000 ms plus 30 s gives 1780000 ms, which is at or
     * past a duration of 1770000 ms, so skipToNext() runs instead of seeking.
     */
    void fastForward() {

        if (currentEpisode == null || player == null)
            WearCastsUtils.getMainHandler().post(this::showForwardError);
        else if (!isRadio) {
            if (PrefsHelper.getBoolean2(context, "pref_playback_continuous_skip")) {
                PrefsHelper.remove(context, "continuous_skip_rr_enabled");
                isRewinding = false;
                if (!isFastForwarding) {
                    isFastForwarding = true;
                    skipHandler = WearCastsUtils.clearHandler(skipHandler);
                    skipHandler.post(fastForwardRunnable);
                    PrefsHelper.putValue(context, "continuous_skip_ff_enabled", true);
                } else {
                    isFastForwarding = false;
                    if (skipHandler != null)
                        skipHandler.removeCallbacksAndMessages(null);
                    PrefsHelper.remove(context, "continuous_skip_ff_enabled");
                }
                sendPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            } else {
                int seekPosition = PlaybackStates.getPlaybackPosition(player, currentEpisode) + (PrefsHelper.getIntWithDefault(context, "skip_forward", resources.getInteger(2131427347)) * 1000);
                if (seekPosition >= 0) {
                    if (seekPosition < getDuration()) {
                        currentEpisode.setHeight(seekPosition);
                        seekTo(seekPosition);
                    } else skipToNext();
                }
            }
        }
    }

    /**
     * Mirrors fastForward(). Continuous mode toggles the rewind loop and cancels forward, while a
     * single jump is clamped at 0. For example, 4000 ms minus 10 s becomes 0. Radio ignores
     * rewinds.
     */
    void rewind() {
        if (currentEpisode != null && player != null) {
            if (!isRadio) {
                if (PrefsHelper.getBoolean2(context, "pref_playback_continuous_skip")) {

                    PrefsHelper.remove(context, "continuous_skip_ff_enabled");
                    isFastForwarding = false;
                    if (!isRewinding) {
                        skipHandler = WearCastsUtils.clearHandler(skipHandler);
                        isRewinding = true;
                        skipHandler.post(fastForwardRunnable);
                        PrefsHelper.putValue(context, "continuous_skip_rr_enabled", true);
                    } else {
                        if (skipHandler != null)
                            skipHandler.removeCallbacksAndMessages(null);
                        isRewinding = false;
                        PrefsHelper.remove(context, "continuous_skip_rr_enabled");
                    }
                    sendPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                } else {
                    int seekPosition = PlaybackStates.getPlaybackPosition(player, currentEpisode) - (PrefsHelper.getIntWithDefault(context, "skip_back", resources.getInteger(2131427347)) * 1000);
                    if (seekPosition < 0)
                        seekPosition = 0;
                    currentEpisode.setHeight(seekPosition);
                    seekTo(seekPosition);
                }
            }
        } else WearCastsUtils.getMainHandler().post(this::showRewindError);
    }

    /**
     * Clears the current item and all mode flags, then looks up radio stations. With
     * "android_auto_enabled" off, a station is matched by title or picked at random. With it on,
     * an exact match plays and anything else goes to the phone.
     */
    void playFromSearch(String speechQuery) {

        stopPlayer();
        currentEpisode = null;
        subscriptionsReceived = false;
        loadCounter = 0;
        isRadio = isLocalFile = isPlaceholder = false;
        sendPlaybackState(PlaybackStateCompat.STATE_CONNECTING);

        try {
            if (!PrefsHelper.getBoolean2(context, "android_auto_enabled"))
                WearCastsUtils.runAsync(new LoadRadioStationsTask(context), list -> playStationFromQuery(speechQuery, (List) list));
            else WearCastsUtils.runAsync(new LoadRadioStationsTask(context), list -> playFromVoiceQuery(speechQuery, (List) list));
        } catch (Exception e) {
            e.printStackTrace();
            updatePlaybackState(getString(2131951977));
            WearCastsUtils.getMainHandler().post(this::showVoiceError);
        }
    }

    /**
     * The position is stored on the episode even when the session is stopped. Only a live session
     * seeks, prepares and plays, while a stopped one starts from this position on the next
     * prepareAndPlay().
     */
    void seekTo(int seekPosition) {
        if (player != null && seekPosition >= 0) {
            currentEpisode.setHeight(seekPosition);
            if (!PlaybackStates.isSessionStoppedOrError(mediaSession)) {
                player.seekTo(seekPosition);
                player.prepare();
                player.play();
            }
        }
    }

    @SuppressLint("CheckResult")
    void onPlaybackCompleted() {
        currentEpisode.setHeight(0);
        saveCompletionState(true, false);
        stopPlayer();
        // Non-local items, or any repeat mode other than 1, clear the last-played keys and advance
        // automatically. A local file with repeat 1 plays again, unless delete-on-end is set, in
        // which case playback is cleared.
        if (!isLocalFile || PrefsHelper.getIntWithDefault(context, "repeat_playback", 2) != 1) {
            List list = new ArrayList<>(7);
            list.add("last_played_episodeid");
            list.add("last_played_podcast_id");
            list.add("last_played_playlistid");
            list.add("last_played_url");
            list.add("last_local_file_played");
            list.add("last_played_logo");
            list.add("last_played_site_url");
            PrefsHelper.removeAll(context, list);
            playNextEpisode(resources.getInteger(2131427443), false);
        } else if (!PrefsHelper.getBoolean2(context, "pref_local_delete_onend"))
            prepareAndPlay(Uri.parse(currentEpisode.getSummary()));
        else clearPlayback(true);
    }

    /**
     * Uses the player's duration and falls back to the episode's getDuration() when the player
     * reports 0 or throws, for example before prepare.
     */
    int getDuration() {
        int resultDuration;
        try {
            resultDuration = PlaybackStates.getInfoDuration(player);
        } catch (Exception ignored) {
            resultDuration = 0;
        }
        return resultDuration == 0 ? currentEpisode.getDuration() : resultDuration;
    }

    //region initialization & preparation

    void updateMetadataWithDuration(int amount) {

        if (currentEpisode != null) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            if (isRadio) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(resources.getInteger(2131427465)));
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, " ");
            } else {
                if (isLocalFile) {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, " ");
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(resources.getInteger(2131427378)));
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED);
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration());
                } else {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(isPlaceholder ? resources.getInteger(2131427486) : currentEpisode.getWidth()));
                    builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentEpisode.getCallback().getTitle());
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, !DownloadUtils.isSuccessful(currentEpisode) || !AppFiles.hasEpisodeFile(context, currentEpisode) ? MediaDescriptionCompat.STATUS_NOT_DOWNLOADED : MediaDescriptionCompat.STATUS_DOWNLOADED);
                    builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, amount > 0 ? amount : getDuration());
                }
            }
            // The small darkened bitmap goes to the metadata unless a browse session has set
            // loadHandler.
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, loadHandler == null ? artworkSmall : artwork);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, loadHandler == null ? artworkSmall : artwork);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, loadHandler == null ? artworkSmall : artwork);
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, currentEpisode.getImageUrl() != null ? currentEpisode.getImageUrl().toString() : "");
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getEpisodeTitle());
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentEpisode.getTitle());
            mediaSession.setMetadata(builder.build());
        }
    }

    void updateMetadata() {
        updateMetadataWithDuration(0);
    }

    /**
     * Records the logo for the last-played entry, then loads artwork. When getWidth() equals the
     * configured resource value, a LoadBitmapTask loads the feed image and setArtwork() applies it
     * later. Otherwise the bitmaps are set now. A full widget refresh follows after 3000 ms.
     */
    void loadArtwork() {

        if (isRadio)
            PrefsHelper.putValue(context, "last_played_logo", currentEpisode.getCategory());
        else if (currentEpisode.getCallback().getImageUrl() != null)
            PrefsHelper.putValue(context, "last_played_logo", currentEpisode.getCallback().getImageUrl());
        else PrefsHelper.remove(context, "last_played_logo");

        if (currentEpisode.getWidth() == getResources().getInteger(2131427366))
            WearCastsUtils.runAsync(new LoadBitmapTask(context, currentEpisode.getCallback().getImageUrl(),
                            2131231022, 300),
                    this::setArtwork);
        else {
            Bitmap bitmap = ArtworkLoader.getArtworkOrDefault(context, currentEpisode, 2131231022);
            artwork = bitmap;
            // The copy is mutable so darkenBitmap() can change it without touching artwork.
            artworkSmall = ArtworkLoader.darkenBitmap(bitmap.copy(bitmap.getConfig(), true));
        }
        WearCastsUtils.getMainHandler().postDelayed(this::updateWidgetDelayed, 3000);
    }

    /**
     * A null bitmap from the task falls back to the default cover. Metadata and the notification
     * are rebuilt because they were first built without this artwork.
     */
    private void setArtwork(Bitmap bitmap) {
        if (bitmap == null)
            bitmap = ArtworkLoader.loadDefaultBitmap(context, 2131231022);
        artwork = bitmap;
        artworkSmall = ArtworkLoader.darkenBitmap(bitmap.copy(bitmap.getConfig(), true));
        updateMetadata();
        showNotification(false);
    }

    /**
     * Stops the current item, then chooses the next or previous queue entry, or ends playback.
     * Items are compared by getSummary() for local files, by getImageUrl() for radio and for the
     * configured feed value, and by a positive getWidth() otherwise.
     */
    void playNextEpisode(int lastDirection, boolean userInterrupt) {

        stopPlayer();
        // Playback ends instead of moving on when the queue is empty, when a non-local queue holds
        // one item, or when one item is left and the local delete-on-skip preference is set.
        if ((!isLocalFile && queue.size() == 1) || queue.isEmpty() || (queue.size() == 1 && PrefsHelper.getBoolean2(context, "pref_local_delete_skip"))) {
            clearPlayback(true);
            return;
        } else if (!userInterrupt && PrefsHelper.getBoolean2(context, "sleep_timer_running")
                && PrefsHelper.getIntWithDefault(context, "sleep_timer_time", resources.getInteger(2131427352)) == resources.getInteger(2131427469)) {
            PrefsHelper.remove(context, "sleep_timer_running");
            clearPlayback(true);
            return;
        } else if (!userInterrupt && !PrefsHelper.getBooleanWithDefault(context, "pref_playback_continuous_playback", true)) {
            clearPlayback(true);
            return;
        }

        // Resets the restart flag so the next previous press on the new item restarts it first.
        PrefsHelper.putValue(context, "skip_to_start", true);
        if (episodeHandler != null)
            episodeHandler.removeCallbacksAndMessages(null);

        // Shuffle is read per playlist and never applies to radio.
        if (!isRadio && PrefsHelper.getBoolean2(context, "pref_" + playlistId + "_shuffle_playback")) {
            currentEpisode = (ItemInfo) queue.get(PlaybackStates.getNextIndex(listPosition, queue.size()));
        } else {
            int feedId = resources.getInteger(2131427366);
            // Moving forward from the last item wraps to the first. On an automatic advance with
            // "repeat_playback" 0, playback is cleared instead, without the playlist sync.
            if (lastDirection == resources.getInteger(2131427443)
                    && ((isLocalFile && Objects.equals(currentEpisode.getSummary(), ((ItemInfo) queue.get(queue.size() - 1)).getSummary()))
                    || (isRadio && Objects.equals(currentEpisode.getImageUrl(), ((ItemInfo) queue.get(queue.size() - 1)).getImageUrl()))
                    || (currentEpisode.getWidth() == feedId && Objects.equals(currentEpisode.getImageUrl(), ((ItemInfo) queue.get(queue.size() - 1)).getImageUrl()))
                    || (currentEpisode.getWidth() > 0 && currentEpisode.getWidth() == ((ItemInfo) queue.get(queue.size() - 1)).getWidth()))) {
                if (!userInterrupt && PrefsHelper.getIntWithDefault(context, "repeat_playback", 2) == 0) {
                    clearPlayback(false);
                    return;
                }
                currentEpisode = (ItemInfo) queue.get(0);
            } else if (lastDirection == resources.getInteger(2131427443)) {
                // Forward search walks the queue until it finds the current item and takes the one
                // after it. For example, with queue [A, B, C] and current B, skipIndex stops at 1
                // and C is chosen.
                int skipIndex = 0;
                if (isRadio) {
                    for (ItemInfo episode : (List<ItemInfo>) queue)
                        if (Objects.equals(episode.getImageUrl(), currentEpisode.getImageUrl())) {
                            currentEpisode = (ItemInfo) queue.get(skipIndex + 1);
                            break;
                        } else skipIndex++;
                } else if (isLocalFile) {
                    for (ItemInfo episode : (List<ItemInfo>) queue)
                        if (Objects.equals(episode.getSummary(), currentEpisode.getSummary())) {
                            currentEpisode = (ItemInfo) queue.get(skipIndex + 1);
                            break;
                        } else skipIndex++;
                } else
                    for (ItemInfo episode : (List<ItemInfo>) queue)
                        if ((currentEpisode.getWidth() == feedId && Objects.equals(episode.getImageUrl(), currentEpisode.getImageUrl()))
                                || (currentEpisode.getWidth() > 0 && episode.getWidth() == currentEpisode.getWidth())) {
                            currentEpisode = (ItemInfo) queue.get(skipIndex + 1);
                            break;
                        } else skipIndex++;
            } else {
                // Moving back from the first item wraps to the last. Otherwise the search takes
                // the entry just before the match.
                if ((isLocalFile && Objects.equals(currentEpisode.getSummary(), ((ItemInfo) queue.get(0)).getSummary()))
                        || (isRadio && Objects.equals(currentEpisode.getImageUrl(), ((ItemInfo) queue.get(0)).getImageUrl()))
                        || (currentEpisode.getWidth() == feedId && Objects.equals(currentEpisode.getImageUrl(), ((ItemInfo) queue.get(0)).getImageUrl()))
                        || (currentEpisode.getWidth() > 0 && currentEpisode.getWidth() == ((ItemInfo) queue.get(0)).getWidth())) {
                    currentEpisode = (ItemInfo) queue.get(queue.size() - 1);
                } else {
                    int skipIndex = 0;
                    if (isLocalFile) {
                        for (ItemInfo episode : (List<ItemInfo>) queue)
                            if (Objects.equals(episode.getSummary(), currentEpisode.getSummary())) {
                                currentEpisode = (ItemInfo) queue.get(skipIndex - 1);
                                break;
                            } else skipIndex++;
                    } else if (isRadio) {
                        for (ItemInfo episode : (List<ItemInfo>) queue)
                            if (Objects.equals(episode.getImageUrl(), currentEpisode.getImageUrl())) {
                                currentEpisode = (ItemInfo) queue.get(skipIndex - 1);
                                break;
                            } else skipIndex++;
                    } else
                        for (ItemInfo episode : (List<ItemInfo>) queue)
                            if ((currentEpisode.getWidth() == feedId && Objects.equals(episode.getImageUrl(), currentEpisode.getImageUrl()))
                                    || (currentEpisode.getWidth() > 0 && episode.getWidth() == currentEpisode.getWidth())) {
                                currentEpisode = (ItemInfo) queue.get(skipIndex - 1);
                                break;
                            } else skipIndex++;
                }
            }
        }
        // The new item is announced with STATE_SKIPPING_TO_NEXT before it is prepared.
        if (currentEpisode != null) {
            // The STATE_SKIPPING_TO_NEXT state is sent for both directions, with the episode it moves
            // to, which the watch's screens show ("episode").
            Bundle bundle = new Bundle();
            bundle.putSerializable("episode", currentEpisode);
            updatePlaybackStateBundle(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, bundle);
            // Local and downloaded episodes are prepared after 1200 ms when volume saving is on
            // and after 2000 ms otherwise. Radio and streamed episodes start at once.
            if (!isRadio && (isLocalFile || DownloadUtils.isSuccessful(currentEpisode)))
                WearCastsUtils.getMainHandler().postDelayed(this::preparePlaybackSource,
                        PrefsHelper.getBoolean2(context, "pref_playback_save_volume_level") ? 1200 : 2000);
            else preparePlaybackSource();
        } else {
            stopPlayer();
            WearCastsUtils.getMainHandler().post(this::showUnknownError);
        }
    }

    void saveProgress() {
        saveCompletionState(false, false);
    }

    /**
     * Only items with a positive getWidth(), or local files, are synced. A completed item reports
     * position 0. Completion and user skips are sent at once, while routine progress saves go out
     * 2000 ms later. The player's duration is added only when the episode has none.
     */
    void saveCompletionState(boolean completed, boolean userSkip) {
        if (currentEpisode != null && (currentEpisode.getWidth() > 0 || isLocalFile)) {
            HashMap map = new HashMap<>(isLocalFile ? 10 : 8);
            map.put("_sync_episode", true);
            map.put("completed", completed);
            map.put("userskip", userSkip);
            map.put("episodeid", currentEpisode.getWidth());
            map.put("playlistid", playlistId);
            map.put("podcastid", podcastId);
            map.put("auto", loadHandler != null);
            if (isLocalFile) {
                map.put("local_file_title", currentEpisode.getTitle());
                map.put("local_file", currentEpisode.getSummary());
            }
            if (currentEpisode.getDuration() == 0)
                map.put("duration", PlaybackStates.getInfoDuration(player));
            int position = !completed ? PlaybackStates.getPlaybackPosition(player, currentEpisode) : 0;
            map.put("position", position);
            if (completed || userSkip)
                DownloadHelper.sendToPhone(context, map);
            else
                WearCastsUtils.getMainHandler().postDelayed(() -> sendEpisodeSync(map), 2000);
        }
    }

    private void sendEpisodeSync(HashMap map) {
        DownloadHelper.sendToPhone(context, map);
    }

    /**
     * Posting runs startSleepTimer() on the main handler, where the CountDownTimer is created.
     */
    void scheduleSleepTimer() {
        WearCastsUtils.getMainHandler().post(this::startSleepTimer);
    }

    /**
     * Second half of the delayed start in prepareAndPlay(): prepare, then focus, which calls
     * play() when granted, then volume observer registration.
     */
    private void finishStart() {
        player.prepare();
        requestAudioFocus();
        resetVolumeObserver();
    }

    /**
     * Sets the music stream to the episode's getBonus() value when it is above 0, otherwise to the
     * default-volume preference. That preference falls back to the maximum minus 4, so a maximum
     * of 15 gives 11. Flag 0 changes the volume without showing system UI.
     */
    private void setVolumeAndResume() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentEpisode.getBonus() > 0 ? currentEpisode.getBonus() :
                PrefsHelper.getIntWithDefault(context, "pref_default_volume_level", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 4), 0);
        WearCastsUtils.getMainHandler().postDelayed(this::finishStart, 400);
    }

    /**
     * Registers the noisy receiver and requests focus on every call. A grant clears the resume
     * flag and plays at once. A delayed grant sets pausedByFocusLoss so the later AUDIOFOCUS_GAIN
     * resumes. A failure leaves the player unstarted. player must already exist.
     */
    void requestAudioFocus() {

        // listen for audio changes, like headset unplug
        registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        if (audioManager == null)
            audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);

        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusChangeListener).build();

        int focusRequest = audioManager.requestAudioFocus(audioFocusRequest);

        synchronized (focusLock) {
            if (focusRequest == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
                pausedByFocusLoss = false;
            else if (focusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                pausedByFocusLoss = false;
                player.play();
            } else if (focusRequest == AudioManager.AUDIOFOCUS_REQUEST_DELAYED)
                pausedByFocusLoss = true;
        }
    }

    /**
     * Prefers getDescription() and falls back to getTitle() when the description is empty.
     */
    String getEpisodeTitle() {
        return TextUtils.isEmpty(currentEpisode.getDescription())? currentEpisode.getTitle() : currentEpisode.getDescription();
    }

    /**
     * A gain resumes only if an earlier loss set a resume flag. A transient loss pauses and marks
     * the item for resume only if it was playing and the auto-restart preference is on, which
     * defaults to true. A permanent loss pauses with both flags cleared, so playback stays paused.
     */
    private void handleAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (pausedByFocusLoss || duckedByFocus) {
                    synchronized (focusLock) {
                        pausedByFocusLoss = duckedByFocus = false;
                    }
                    resumePlayback();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                synchronized (focusLock) {
                    // isInfoPlaying() is read before pausePlayback() runs, while the player still
                    // reports playing.
                    duckedByFocus = PlaybackStates.isInfoPlaying(player) && PrefsHelper.getBooleanWithDefault(context, "pref_playback_auto_restart", true);
                    pausedByFocusLoss = false;
                }
                pausePlayback(false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                synchronized (focusLock) {
                    duckedByFocus = pausedByFocusLoss = false;
                }
                pausePlayback(false);
                break;
        }
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Package names containing "gearhead" get the "androidauto" root. Every other client gets
        // "@empty@", which onLoadChildren() answers with null.
        if (clientPackageName.contains("gearhead"))
            return new MediaBrowserServiceCompat.BrowserRoot("androidauto", null);

        return new MediaBrowserServiceCompat.BrowserRoot("@empty@", null);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onLoadChildren(@NonNull String mediaId, @NonNull MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {

        // browsing not allowed
        if (!Objects.equals(mediaId, "androidauto") && !mediaId.contains("playlist") && !mediaId.contains("podcast") && !(mediaId.equals("subscriptions"))) {
            result.sendResult(null);
            return;
        }

        // Each browse request gets a fresh loadHandler and an empty queue. Replies from
        // onDataChanged() and the publish methods then append to that queue.
        loadHandler = WearCastsUtils.clearHandler(loadHandler);
        queue.clear();

        // Offline, or with "android_auto_enabled" off, the radio station list is published after
        // 1000 ms. Otherwise a BackgroundTask reports whether subscriptions exist, and
        // requestChildren() asks the phone.
        if (!HttpUtils.isNetworkAvailable(context) || !PrefsHelper.getBoolean2(context, "android_auto_enabled"))
            WearCastsUtils.getMainHandler().postDelayed(() -> loadSubscriptionsAsync(result), 1000);
        else
            WearCastsUtils.runAsync(new BackgroundTask(this), hasSubscriptions -> requestChildren(result, mediaId, (Boolean) hasSubscriptions));
        // detach() lets sendResult() be called later from the async paths. Without it the library
        // expects the result before this method returns.
        result.detach();
    }

    @Override
    public void onDataChanged(com.google.android.gms.wearable.DataEventBuffer dataEvents) {
        // Only changed items whose path contains "/watch" are read. Each payload is recognised by
        // which of the four "_send..._auto" keys it contains.
        for (com.google.android.gms.wearable.DataEvent event : dataEvents) {
            if (event.getType() == com.google.android.gms.wearable.DataEvent.TYPE_CHANGED && event.getDataItem().getUri().getPath().contains("/watch")) {
                com.google.android.gms.wearable.DataMap dataMap = com.google.android.gms.wearable.DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                Category homePlaylist = null;
                if (dataMap.containsKey("_sendsubscriptions_auto")) {
                    // The ids, titles, thumbs, RSS URLs and counts lists are read in parallel by
                    // index, so each list must be at least as long as "podcasts_ids".
                    // Subscriptions are replaced only when ids arrive.
                    ArrayList ids = dataMap.getIntegerArrayList("podcasts_ids");
                    if (ids != null && !ids.isEmpty()) {
                        subscriptions = new ArrayList<>(ids.size());
                        ArrayList titles = dataMap.getStringArrayList("podcasts_titles");
                        ArrayList thumbs = dataMap.getStringArrayList("podcasts_thumbs");
                        ArrayList rssUrls = dataMap.getStringArrayList("podcasts_rss_urls");
                        ArrayList counts = dataMap.getIntegerArrayList("podcasts_counts");
                        int size = ids.size();
                        for (int index = 0; index <= size - 1; index++) {
                            ItemInfo podcast = new ItemInfo();
                            podcast.setPodcastId((Integer) ids.get(index));
                            podcast.setEpisodeCount((Integer) counts.get(index));
                            Feed feed = new Feed();
                            feed.setTitle(titles.get(index) != null ? (String) titles.get(index) : null);
                            feed.setRssUrl(rssUrls.get(index) != null ? (String) rssUrls.get(index) : null);
                            feed.setThumbnailUrl(thumbs.get(index) != null ? (String) thumbs.get(index) : null);
                            podcast.setCallback(feed);
                            subscriptions.add(podcast);
                        }
                    }
                    subscriptionsReceived = true;
                } else if (dataMap.containsKey("_sendsubscriptionepisodes_auto")) {
                    // Episode payloads are appended to queue, which onLoadChildren() emptied
                    // before sending the request.
                    ArrayList ids = dataMap.getIntegerArrayList("episodes_ids");
                    if (ids != null && !ids.isEmpty())
                        queue.addAll(DownloadHelper.episodesFromState(context, dataMap));
                    subscriptionsReceived = true;
                } else if (dataMap.containsKey("_sendplaylists_auto")) {
                    ArrayList ids = dataMap.getIntegerArrayList("playlist_ids");
                    ArrayList names = dataMap.getStringArrayList("playlist_names");
                    // The subscriptions entry is added first, and the playlist matching the
                    // home-screen preference is held back and then put in front. For example, ids
                    // [3, 7, 9] with home 7 give [7, subscriptions, 3, 9].
                    playlists = new ArrayList<>(ids.size() + 1);
                    Category subscriptionsPlaylist = new Category();
                    subscriptionsPlaylist.setSortOrder(resources.getInteger(2131427447));
                    subscriptionsPlaylist.setName(getString(2131952245));
                    playlists.add(subscriptionsPlaylist);
                    int size = ids.size();
                    int homeScreenId = PrefsHelper.getIntWithDefault(this, "pref_display_home_screen", resources.getInteger(2131427342));
                    for (int index = 0; index <= size - 1; index++) {
                        int id = (Integer) ids.get(index);
                        if (id == homeScreenId) {
                            homePlaylist = new Category();
                            homePlaylist.setSortOrder(id);
                            homePlaylist.setName((String) names.get(index));
                        } else {
                            Category playlist = new Category();
                            playlist.setSortOrder(id);
                            playlist.setName((String) names.get(index));
                            playlists.add(playlist);
                        }
                    }
                    // the home screen playlist is listed first
                    if (homeScreenId != 0 && homePlaylist != null)
                        playlists.add(0, homePlaylist);
                    subscriptionsReceived = true;
                } else if (dataMap.containsKey("_sendplaylistepisodes_auto")) {
                    // Playlist episodes are added only when both the episode ids and the podcast
                    // ids are present.
                    ArrayList ids = dataMap.getIntegerArrayList("episodes_ids");
                    ArrayList podcastIds = dataMap.getIntegerArrayList("podcast_ids");
                    int count = 0;
                    if (ids != null)
                        count = ids.size();
                    if (count > 0 && podcastIds != null)
                        queue.addAll(DownloadHelper.episodesFromState(context, dataMap));
                    subscriptionsReceived = true;
                }
            }
        }
    }

    /**
     * Loads the radio station list through LoadRadioStationsTask and answers the browse result
     * with it via publishRadioItems().
     */
    private void loadSubscriptionsAsync(@NonNull MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        WearCastsUtils.runAsync(new LoadRadioStationsTask(context), feedItems -> publishRadioItems(result, (List) feedItems));
    }

    /**
     * Uses the same station task, but answers through publishItems().
     */
    private void loadEpisodesAsync(@NonNull MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        WearCastsUtils.runAsync(new LoadRadioStationsTask(context), feedItems -> publishItems(result, (List) feedItems));
    }

    /**
     * Watches Settings.System and its descendants, which is where volume changes reach
     * VolumeObserver.
     */
    private void registerVolumeObserver() {
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    private void showUnknownError() {
        WearCastsUtils.showUnknownErrorToast(context);
    }

    /**
     * When the BackgroundTask reports no subscriptions, an error state is set and the result is
     * answered with null. Otherwise a request map for the phone is built from the id, and the
     * answer is left to DeferredLoadTask on loadHandler.
     */
    private void requestChildren(@NonNull MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, String mediaId, Boolean hasSubscriptions) {

        boolean isDefaultFeed = false;
        subscriptionsReceived = false;
        loadCounter = 0;
        if (!hasSubscriptions) {
            updatePlaybackState(getString(2131952422));
            result.sendResult(null);
            return;
        } else {
            HashMap map = new HashMap<>();
            if (Objects.equals(mediaId, "androidauto")) {
                map.put("_getplaylists", true);
                map.put("auto", true);
            } else if (mediaId.contains("playlist")) {
                // The number after the underscore is the playlist. For example, "playlist_12"
                // gives 12. The configured default feed value is not requested from the phone.
                playlistId = Integer.parseInt(mediaId.split("_")[1]);
                if (playlistId == resources.getInteger(2131427455))
                    isDefaultFeed = true;
                else {
                    map.put("_getplaylistepisodes", true);
                    map.put("playlistid", playlistId);
                    map.put("end", 100);
                    map.put("auto", true);
                }
            } else if (mediaId.contains("podcast")) {
                // For "podcast_45", podcastId becomes 45 and playlistId is set to the
                // subscriptions value. At most 100 episodes are asked for.
                String[] podcastInfo = mediaId.split("_");
                playlistId = resources.getInteger(2131427447);
                podcastId = Integer.parseInt(podcastInfo[1]);
                map.put("_getsubscriptionepisodes", true);
                map.put("podcastid", podcastId);
                map.put("playlistid", playlistId);
                map.put("auto", true);
                map.put("end", 100);
            } else { // subscriptions
                map.put("_getsubscriptions", true);
                map.put("auto", true);
            }
            DownloadHelper.sendToPhone(context, map);
            // The default feed skips the phone reply and publishes the station list after 1000 ms.
            // Every other id waits in DeferredLoadTask for the reply.
            if (isDefaultFeed)
                WearCastsUtils.getMainHandler().postDelayed(() -> loadEpisodesAsync(result), 1000);
            else {
                DeferredLoadTask deferredLoadTask = new DeferredLoadTask(this, mediaId, result);
                loadHandler.post(deferredLoadTask);
            }
        }
    }

    /**
     * Appends the items to queue so skip can move between them. Each item's stream URL serves as
     * its media id, its URI and its "radio_url" extra.
     */
    private void publishItems(@NonNull MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> feedResult, List episodes) {
        queue.addAll(episodes);
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>(episodes.size());
        for (ItemInfo episode : (List<ItemInfo>)episodes) {
            Bundle bundle = new Bundle();
            bundle.putString("radio_url", episode.getImageUrl().toString());
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(episode.getImageUrl().toString())
                    .setMediaUri(Uri.parse(episode.getImageUrl().toString()))
                    .setTitle(episode.getTitle())
                    .setExtras(bundle)
                    .build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        feedResult.sendResult(mediaItems);
    }

    /**
     * Same mapping as publishItems(), fed by loadSubscriptionsAsync().
     */
    private void publishRadioItems(@NonNull MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> feedResult, List radioFeeds) {
        queue.addAll(radioFeeds);
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>(radioFeeds.size());
        for (ItemInfo station : (List<ItemInfo>)radioFeeds) {
            Bundle bundle = new Bundle();
            bundle.putString("radio_url", station.getImageUrl().toString());
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(station.getImageUrl().toString())
                    .setMediaUri(Uri.parse(station.getImageUrl().toString()))
                    .setTitle(station.getTitle())
                    .setExtras(bundle)
                    .build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        feedResult.sendResult(mediaItems);
    }

    /**
     * Matches a station whose title equals the trimmed query, ignoring case. With no match the
     * query is sent to the phone as "_voice_query", and PlaybackRetryTask runs on a fresh
     * loadHandler.
     */
    private void playFromVoiceQuery(String speechQuery, List radioFeeds) {

        if (!TextUtils.isEmpty(speechQuery)) {
            for (ItemInfo radioFeed : (List<ItemInfo>) radioFeeds) {
                if (Objects.equals(radioFeed.getTitle().toLowerCase(Locale.ROOT), speechQuery.trim().toLowerCase(Locale.ROOT))) {
                    currentEpisode = radioFeed;
                    break;
                }
            }
        }
        if (currentEpisode != null) {
            isRadio = true;
            preparePlaybackSource();
        } else {
            loadHandler = WearCastsUtils.clearHandler(loadHandler);
            HashMap map = new HashMap<>(!TextUtils.isEmpty(speechQuery) ? 2 : 1);
            map.put("_voice_query", true);
            if (!TextUtils.isEmpty(speechQuery))
                map.put("query", speechQuery.trim());
            DownloadHelper.sendToPhone(context, map);

            PlaybackRetryTask playbackRetryTask = new PlaybackRetryTask(this);
            loadHandler.post(playbackRetryTask);
        }
    }

    /**
     * Uses the same exact title match. When nothing matches, a random station from the list is
     * picked. Only an empty list reports the no-episode error.
     */
    private void playStationFromQuery(String speechQuery, List radioFeeds) {

        if (!TextUtils.isEmpty(speechQuery)) {
            for (ItemInfo radioFeed : (List<ItemInfo>) radioFeeds) {
                if (Objects.equals(radioFeed.getTitle().toLowerCase(Locale.ROOT), speechQuery.trim().toLowerCase(Locale.ROOT))) {
                    currentEpisode = radioFeed;
                    break;
                }
            }
        }
        if (currentEpisode == null && !radioFeeds.isEmpty())
            currentEpisode = (ItemInfo) radioFeeds.get(WearCastsUtils.randomIntInRange(0, radioFeeds.size()));
        if (currentEpisode != null) {
            isRadio = true;
            preparePlaybackSource();
        } else {
            updatePlaybackState(getString(2131952170));
            WearCastsUtils.getMainHandler().post(this::showNoEpisodeError);
        }
    }

    private void showLocalFileError() {
        WearCastsUtils.showToast(context, getString(2131951747));
    }

    private void showNotDownloadedError() {
        WearCastsUtils.showToast(context, getString(2131951711));
    }

    private void showPlaybackErrorToast() {
        WearCastsUtils.showToast(context, getString(2131951755));
    }

    /**
     * Any value other than the end-of-episode setting, which playNextEpisode() handles, starts a
     * countdown. It captures the current volume, replaces any running timer and shows an ongoing
     * notification with a stop action. For example, 15 minutes gives 900000 ms with 1000 ms ticks.
     */
    private void startSleepTimer() {

        WearCastsUtils.showToast(context, context.getString(2131952390));
        PrefsHelper.putValue(context, "sleep_timer_running", true);
        if (PrefsHelper.getIntWithDefault(context, "sleep_timer_time", resources.getInteger(2131427352)) != resources.getInteger(2131427469)) {
            // STATE_NONE goes out before the real state, so controllers receive two state updates
            // for the timer change.
            sendPlaybackState(PlaybackStateCompat.STATE_NONE);
            sendPlaybackState(PlaybackStates.isInfoPlaying(player) ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
            int originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (sleepTimer != null)
                sleepTimer.cancel();
            NotificationHelper.createChannelWithImportance(context, ".sleeptimer", 2131952187, NotificationManager.IMPORTANCE_LOW);
            androidx.core.app.NotificationCompat.Builder notificationBuilder = NotificationHelper.newBuilder(context, ".sleeptimer")
                    .setContentTitle(getString(2131952381)).setOngoing(true).setVisibility(Notification.VISIBILITY_PUBLIC);
            notificationBuilder.addAction(new androidx.core.app.NotificationCompat.Action.Builder(2131231088, getString(2131952175),
                    PendingIntent.getBroadcast(context, 0, WearCastsUtils.createIntentWithAction(context, NotificationReceiver.class, "stop_sleep_timer"), PendingIntent.FLAG_IMMUTABLE)).build());
            sleepTimer = new SleepTimer(this, PrefsHelper.getIntWithDefault(context, "sleep_timer_time", resources.getInteger(2131427352)) * 60000L, 1000L,
                    notificationBuilder, originalVolume).start();
        } else {
            sendPlaybackState(PlaybackStateCompat.STATE_NONE);
            sendPlaybackState(PlaybackStates.isInfoPlaying(player) ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
        }
    }

    private void showForwardError() {
        WearCastsUtils.showTimedToast(context, getString(2131951707), 1);
    }

    private void showNextError() {
        WearCastsUtils.showTimedToast(context, getString(2131951707), 1);
    }

    private void showPreviousError() {
        WearCastsUtils.showTimedToast(context, getString(2131951707), 1);
    }

    private void showStartError() {
        WearCastsUtils.showTimedToast(context, getString(2131951707), 1);
    }

    private void showStreamError() {
        WearCastsUtils.showToast(context, getString(2131952422));
    }

    private void showSkipNetworkError() {
        WearCastsUtils.showToast(context, getString(2131952422));
    }

    private void showNoNetworkError() {
        WearCastsUtils.showToast(context, getString(2131951758));
    }

    private void showEpisodeNetworkError() {
        WearCastsUtils.showToast(context, getString(2131951758));
    }

    private void showRewindError() {
        WearCastsUtils.showTimedToast(context, getString(2131951707), 1);
    }

    private void showResumeError() {
        WearCastsUtils.showTimedToast(context, getString(2131951707), 1);
    }

    /**
     * The first previous press after a start seeks to 0, clears "skip_to_start" and posts
     * SkipToStartTask. The next press, with the flag false, saves a user skip unless the playlist
     * is the configured value and then moves back. prepareAndPlay() and playNextEpisode() set the
     * flag again.
     */
    private void handleSkipToStartCheck(Boolean hasNetwork) {

        if (hasNetwork) {
            if (PrefsHelper.getBooleanWithDefault(context, "skip_to_start", true)) {
                // start over
                PrefsHelper.putValue(context, "skip_to_start", false);
                seekTo(0);

                episodeHandler = WearCastsUtils.clearHandler(episodeHandler);
                episodeHandler.post(new SkipToStartTask(this));
            } else {
                if (playlistId != resources.getInteger(2131427456))
                    saveCompletionState(false, true);
                playNextEpisode(resources.getInteger(2131427444), true);
            }
        } else
            WearCastsUtils.getMainHandler().post(this::showSkipNetworkError);
    }

    /**
     * With a network, the current item is saved as a user skip, except for the configured playlist
     * value, and the next item plays. Without one only a toast is shown.
     */
    private void handleNextCheck(Boolean hasNetwork) {
        if (hasNetwork) {
            if (playlistId != resources.getInteger(2131427456))
                saveCompletionState(false, true);
            // let's attempt to just play the next episode
            playNextEpisode(resources.getInteger(2131427443), true);
        } else
            WearCastsUtils.getMainHandler().post(this::showStreamError);
    }
    //endregion

    //region observers / listeners

    final AudioManager.OnAudioFocusChangeListener focusChangeListener = this::handleAudioFocusChange;
    final HeadsetReceiver headsetReceiver = new HeadsetReceiver();
    final PlayerListener playerListener = new PlayerListener();
    /**
     * The callback gets this service so session commands can reach its playback methods.
     */
    final MediaSessionCompat.Callback sessionCallback = new MediaSessionCallback(this);
    //endregion
}
