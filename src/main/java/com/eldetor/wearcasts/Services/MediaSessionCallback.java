/*
 * Turns media session commands into calls on the owning MediaPlayerService, reading and rewriting
 * its fields (current episode, queue, playlist id, and the radio, local and placeholder flags)
 * directly. Transport buttons map to a skip or a seek depending on the radio flag and the
 * alternate-controls preference, and each one vibrates. Custom actions carry episodes and queues
 * in Bundle extras, update the service state, and then send controllers the new playback state.
 * Toasts are posted to the main handler. start_playback runs a BackgroundTask, and
 * onPlaybackPrepared uses its Boolean result to decide whether to prepare the source or show an
 * error.
 */
package com.eldetor.wearcasts.Services;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.FeedListCache;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.task.BackgroundTask;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.media.util.AppFiles;
import app.media.util.DownloadUtils;
import app.media.util.NotificationHelper;
import app.media.util.PlaybackStates;
import app.media.util.WearCastsUtils;

class MediaSessionCallback extends MediaSessionCompat.Callback {

    private final MediaPlayerService playbackService;

    MediaSessionCallback(MediaPlayerService playbackService) {
        this.playbackService = playbackService;
    }

    @Override
    public void onSkipToPrevious() {
        super.onSkipToPrevious();

        // This handler and onRewind() are mirror images. With alternate controls on, this one rewinds
        // while onRewind() goes to the previous track; with the option off they swap. Radio always
        // changes track.
        if (playbackService.isRadio || !PrefsHelper.getBoolean2(playbackService.context, "pref_playback_alt_controls"))
            playbackService.skipToPrevious();
        else
            playbackService.rewind();

        // Haptic feedback follows every skip-previous press, whichever action was taken.
        WearCastsUtils.vibrate(playbackService.context);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The ducking flag is cleared before stopping so the stopped player is not left marked as
        // ducked by audio focus; onPause does the same.
        playbackService.duckedByFocus = false;
        playbackService.stopPlayer();
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        // A null or empty action is ignored, and an unknown action string falls through every
        // branch and does nothing.
        if (TextUtils.isEmpty(action)) {
            return;
        }

        // These two route through onFastForward and onRewind, so notification buttons follow the
        // same radio and alternate-controls mapping, vibration included.
        if (action.equals("notification_fast_forward")) {
            onFastForward();
        }
        else if (action.equals("notification_rewind")) {
            onRewind();
        }
        else if (action.equals("sleep_timer_stop")) {
            // Clearing the preference, cancelling the timer if one exists and removing its
            // notification undo what the timer set up; sleepTimer is already null once SleepTimer
            // has finished.
            PrefsHelper.remove(playbackService.context, "sleep_timer_running");

            if (playbackService.sleepTimer != null) {
                playbackService.sleepTimer.cancel();
            }

            NotificationHelper.cancelNotification(playbackService.context, playbackService.resources.getInteger(R.integer.notification_player_sleep));
            WearCastsUtils.getMainHandler().post(this::showSleepTimerToast);
            // STATE_NONE is sent before the real state, so controllers see a change even when the
            // player was already playing or paused.
            playbackService.sendPlaybackState(PlaybackStateCompat.STATE_NONE);
            playbackService.sendPlaybackState(PlaybackStates.isInfoPlaying(playbackService.player) ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
        }
        else if (action.equals("sleep_timer_start")) {
            playbackService.scheduleSleepTimer();
        }
        else if (action.equals("start_playback")) {
            // extras must be non-null; a missing int key reads as 0, which leaves all three type
            // flags false unless one of the media type resources equals 0.
            playbackService.currentEpisode = (ItemInfo) extras.getSerializable("play_episode");
            playbackService.playlistId = extras.getInt("playlistid");
            playbackService.podcastId = extras.getInt("podcastid");
            playbackService.isRadio = (playbackService.playlistId == playbackService.resources.getInteger(R.integer.media_type_radio));
            playbackService.isLocalFile = (playbackService.playlistId == playbackService.resources.getInteger(R.integer.media_type_local_file));
            playbackService.isPlaceholder = (playbackService.playlistId == playbackService.resources.getInteger(R.integer.media_type_placeholder));
            // The service is promoted to foreground and its notification shown before the
            // background task starts; the task's result goes to onPlaybackPrepared.
            playbackService.startForegroundService(new Intent(playbackService.context, MediaPlayerService.class));
            playbackService.showNotification(false);

            WearCastsUtils.runAsync(new BackgroundTask(playbackService.context), result -> onPlaybackPrepared((Boolean) result));
        }
        else if (action.equals("update_episode")) {
            // Nothing changes while playing, or for a local file whose getSummary path no longer
            // exists.
            if (PlaybackStates.isInfoPlaying(playbackService.player) || (playbackService.isLocalFile && !AppFiles.isExistingFile(playbackService.currentEpisode.getSummary())))
                return;

            playbackService.playlistId = extras.getInt("playlistid");
            playbackService.isRadio = (playbackService.playlistId == playbackService.resources.getInteger(R.integer.media_type_radio));
            playbackService.isLocalFile = (playbackService.playlistId == playbackService.resources.getInteger(R.integer.media_type_local_file));
            // Despite its name, playbackLoaded records whether the incoming episode differs from
            // the current one.
            boolean playbackLoaded = false;

            if (extras.getSerializable("play_episode") != null && !PlaybackStates.isInfoPlaying(playbackService.player)) {
                ItemInfo episode = (ItemInfo) extras.getSerializable("play_episode");

                //played track is changing
                if (playbackService.currentEpisode == null || (!TextUtils.isEmpty(episode.getSummary()) ?
                                TextUtils.isEmpty(playbackService.currentEpisode.getSummary()) || !Objects.equals(playbackService.currentEpisode.getSummary(), episode.getSummary()) :
                                episode.getWidth() == playbackService.resources.getInteger(R.integer.media_type_stream) ?
                                        playbackService.currentEpisode.getImageUrl() == null || !Objects.equals(playbackService.currentEpisode.getImageUrl(), episode.getImageUrl()) :
                                        playbackService.currentEpisode.getWidth() != episode.getWidth()
                )) {
                    playbackLoaded = true;
                }

                // The incoming episode replaces the current one even when the test found no
                // change.
                playbackService.currentEpisode = episode;
            }

            // Past the early return the player is always stopped, which matches the STOPPED state
            // sent at the end.
            playbackService.stopPlayer();
            // Preferences collect here and are written in one putAll after the metadata update;
            // the map stays empty when nothing changed.
            HashMap values = new HashMap<>(3);

            if (playbackLoaded) {
                playbackService.loadArtwork();
                playbackService.resetPlaybackState();

                if (PrefsHelper.getBooleanWithDefault(playbackService.context, "pref_notification_watch_playback", true))
                    playbackService.showNotification(false);

                //update last played item
                values.put("last_local_file_played", playbackService.currentEpisode.getSummary());
                values.put("last_played_podcast_id", playbackService.currentEpisode.getPages());
                // A new track drops the saved position so it does not carry over from the previous
                // episode.
                PrefsHelper.remove(playbackService.context, "current_position");

                if (playbackService.currentEpisode.getCallback().getThumbnail() != null)
                    values.put("last_played_site_url", playbackService.currentEpisode.getCallback().getThumbnail().toString());
                else
                    PrefsHelper.remove(playbackService.context, "last_played_site_url");
            }
            else {
                if (PrefsHelper.getBooleanWithDefault(playbackService.context, "pref_notification_watch_playback", true))
                    playbackService.showNotification(false);
            }

            // If extras carried no episode, this uses the existing currentEpisode, which must then
            // be non-null.
            playbackService.updateMetadataWithDuration(playbackService.currentEpisode.getDuration());
            PrefsHelper.putAll(playbackService.context, values);
            playbackService.sendPlaybackState(PlaybackStateCompat.STATE_NONE);
            playbackService.sendPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        }
        else if (action.equals("clear")) {
            playbackService.clearPlayback(false);
        }
        else if (action.equals("playback_speed")) {
            // Speed is stored through setZoom on the current episode and again on its entry in the
            // queue, which may be a separate object.
            playbackService.currentEpisode.setZoom(extras.getFloat("speed"));

            int position = PlaybackStates.indexOfTrack(playbackService.queue, playbackService.currentEpisode);

            if (position < playbackService.queue.size()) {
                playbackService.queue.get(position).setZoom(extras.getFloat("speed"));
            }

            // While playing, resumePlayback is called after the new speed is stored; otherwise
            // only PAUSED or STOPPED is resent, chosen from the session's paused state.
            if (PlaybackStates.isInfoPlaying(playbackService.player)) {
                playbackService.resumePlayback();
            }
            else {
                playbackService.sendPlaybackState(PlaybackStates.isSessionPaused(playbackService.mediaSession) ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED);
            }
        }
        else if (action.equals("update_playlist")) {
            // Once a non-zero playlist is set, lists for any other playlist are ignored; with
            // playlistId 0, any list is accepted.
            if (playbackService.playlistId != 0 && playbackService.playlistId != extras.getInt("playlistid"))
                return;

            playbackService.playlistId = extras.getInt("playlistid");

            //load episodes passed
            playbackService.queue.clear();

            // The queue comes from the extras when present, else from the FeedListCache items;
            // with neither it stays empty.
            if (extras.getSerializable("episodes") != null) {
                playbackService.queue.addAll((List<ItemInfo>) extras.getSerializable("episodes"));
            }
            else if (FeedListCache.getInstance().getCachedItems() != null && !FeedListCache.getInstance().getCachedItems().isEmpty()) {
                playbackService.queue.addAll(FeedListCache.getInstance().getCachedItems());
            }

            // Every queued item loses its author here, unlike update_episodes, which does this
            // only for large lists.
            playbackService.queue.forEach(this::detachEpisodeListener);
            // remove bundles from list
            playbackService.queue.removeIf(ItemInfo::getBundled);
            // The index is looked up after bundled items are removed, so listPosition refers to
            // the filtered queue.
            playbackService.listPosition = PlaybackStates.indexOfTrack(playbackService.queue, playbackService.currentEpisode);
        }
        else if (action.equals("update_episodes")) {
            // Unlike update_playlist, this replaces the queue whatever playlist is currently set.
            playbackService.playlistId = extras.getInt("playlistid");

            //load episodes passed
            playbackService.queue.clear();

            if (extras.getSerializable("episodes") != null) {
                playbackService.queue.addAll((List<ItemInfo>) extras.getSerializable("episodes"));
            }
            else if (FeedListCache.getInstance().getCachedItems() != null && !FeedListCache.getInstance().getCachedItems().isEmpty()) {
                playbackService.queue.addAll(FeedListCache.getInstance().getCachedItems());
            }

            // detach authors from tracks when the list is large
            if (playbackService.queue.size() > 200) {
                playbackService.queue.forEach(this::detachEpisodeListenerBulk);
            }

            // remove bundles from list
            playbackService.queue.removeIf(ItemInfo::getBundled);
            playbackService.listPosition = PlaybackStates.indexOfTrack(playbackService.queue, playbackService.currentEpisode);
        }
    }

    @Override
    public void onFastForward() {
        super.onFastForward();

        if (playbackService.isRadio || PrefsHelper.getBoolean2(playbackService.context, "pref_playback_alt_controls"))
            playbackService.skipToNext();
        else
            playbackService.fastForward();

        WearCastsUtils.vibrate(playbackService.context);
    }

    /**
     * The base class turns media button key events into the play, pause, skip and other callbacks
     * defined here.
     */
    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        return super.onMediaButtonEvent(mediaButtonEvent);
    }

    @Override
    public void onPause() {
        super.onPause();
        playbackService.duckedByFocus = false;
        playbackService.pause();
    }

    @Override
    public void onPlay() {
        super.onPlay();
        // Playback resumes without touching duckedByFocus, unlike pause and stop.
        playbackService.resumePlayback();
    }

    @Override
    public void onPlayFromMediaId(String query, Bundle extras) {
        // The player is stopped and the type flags and current episode are reset first, so a
        // failed match leaves nothing selected and shows the no-match toast.
        playbackService.stopPlayer();
        playbackService.isLocalFile = false;
        playbackService.isRadio = false;
        playbackService.isPlaceholder = false;
        playbackService.currentEpisode = null;

        // The extras pick the lookup mode in this order: a voice query matches the first title
        // containing query; local matches a title equal to local_file; radio_url matches an image
        // URL string; otherwise query is parsed as a numeric width.
        if (!TextUtils.isEmpty(extras.getString("android.intent.extra.user_query"))) {
            for (ItemInfo episode : playbackService.queue) {
                if (episode.getTitle().contains(query)) {
                    playbackService.currentEpisode = episode;
                    break;
                }
            }
        }
        else if (extras.getBoolean("local")) {
            playbackService.isLocalFile = true;

            for (ItemInfo episode : playbackService.queue) {
                // isLocalFile is already true at this point, so only the title comparison decides
                // the match.
                if (playbackService.isLocalFile && Objects.equals(episode.getTitle(), extras.getString("local_file"))) {
                    playbackService.currentEpisode = episode;
                    break;
                }
            }
        }
        else if (!TextUtils.isEmpty(extras.getString("radio_url"))) {
            String url = extras.getString("radio_url");

            for (ItemInfo episode : playbackService.queue) {
                if (Objects.equals(episode.getImageUrl().toString(), url)) {
                    playbackService.currentEpisode = episode;
                    playbackService.isRadio = true;
                    break;
                }
            }
        }
        else {
            // A non-numeric query makes Integer.parseInt throw NumberFormatException.
            int id = Integer.parseInt(query);

            for (ItemInfo episode : playbackService.queue) {
                if (episode.getWidth() == id) {
                    playbackService.currentEpisode = episode;
                    break;
                }
            }
        }

        if (playbackService.currentEpisode != null) {
            playbackService.preparePlaybackSource();
        }
        else {
            WearCastsUtils.getMainHandler().post(this::showNoEpisodeToast);
        }
    }

    @Override
    public void onPlayFromSearch(String id, Bundle extras) {
        // Search play and search prepare both pass the text to playFromSearch; extras are not
        // used.
        playbackService.playFromSearch(id);
    }

    @Override
    public void onPrepareFromSearch(String query, Bundle extras) {
        playbackService.playFromSearch(query);
    }

    @Override
    public void onRewind() {
        super.onRewind();

        if (playbackService.isRadio || PrefsHelper.getBoolean2(playbackService.context, "pref_playback_alt_controls"))
            playbackService.skipToPrevious();
        else
            playbackService.rewind();

        WearCastsUtils.vibrate(playbackService.context);
    }

    @Override
    public void onSeekTo(long seconds) {
        super.onSeekTo(seconds);

        // Seeks are ignored for radio.
        if (!playbackService.isRadio) {
            // The position is cast to int and stored as the episode's height before seeking.
            playbackService.currentEpisode.setHeight((int) seconds);

            // Both branches reset continuous skip and seek. The only difference is that an episode
            // that is neither a local file nor a successful download first reports CONNECTING.
            if (!playbackService.isRadio && (playbackService.isLocalFile || DownloadUtils.isSuccessful(playbackService.currentEpisode))) {
                playbackService.resetContinuousSkip();
                playbackService.seekTo((int) seconds);
            }
            else {
                playbackService.sendPlaybackState(PlaybackStateCompat.STATE_CONNECTING);
                playbackService.resetContinuousSkip();
                playbackService.seekTo((int) seconds);
            }
        }
    }

    @Override
    public void onSkipToNext() {
        super.onSkipToNext();

        // This uses the same mapping as onFastForward: radio or the alternate-controls preference
        // skips to the next track, and otherwise it fast-forwards.
        if (playbackService.isRadio || PrefsHelper.getBoolean2(playbackService.context, "pref_playback_alt_controls"))
            playbackService.skipToNext();
        else
            playbackService.fastForward();

        WearCastsUtils.vibrate(playbackService.context);
    }

    /**
     * Both detach helpers do the same thing: clear the episode's author reference.
     */
    private void detachEpisodeListener(ItemInfo episode) {
        episode.setAuthor(null);
    }

    private void detachEpisodeListenerBulk(ItemInfo episode) {
        episode.setAuthor(null);
    }

    /**
     * These toast helpers are posted through getMainHandler, and each shows a fixed string
     * resource.
     */
    private void showNoEpisodeToast() {
        WearCastsUtils.showToast(playbackService.context, playbackService.getString(R.string.loading_no_match), Toast.LENGTH_LONG);
    }

    private void showSleepTimerToast() {
        WearCastsUtils.showToast(playbackService.context, playbackService.getString(R.string.audio_sleep_stopped));
    }

    private void showPlaybackErrorToast() {
        WearCastsUtils.showToast(playbackService.context, playbackService.getString(R.string.playback_error));
    }

    /**
     * A false result shows an error only for non-TTS episodes. A TTS episode with a false result
     * still goes on to the optional auto sleep timer and preparePlaybackSource.
     */
    private void onPlaybackPrepared(Boolean result) {
        if (!result && playbackService.currentEpisode.getWidth() != playbackService.resources.getInteger(R.integer.media_type_tts)) {
            WearCastsUtils.getMainHandler().post(this::showPlaybackErrorToast);
        }
        else {
            if (WearCastsUtils.shouldAutoSleep(playbackService.context))
                playbackService.scheduleSleepTimer();

            playbackService.preparePlaybackSource();
        }
    }
}
