/*
 * Resumes podcast playback when a chosen Bluetooth device connects. onReceive filters for ACL
 * connections, the auto-start preference and a saved device address list, then connects a
 * MediaBrowserCompat to MediaPlayerService. Once connected, a controller is built and
 * resumePlayback runs 2.5 s later, choosing what to play from preferences saved by earlier
 * playback. The browser and controller are kept in fields so a later onReceive on the same
 * instance can reuse them.
 */
package com.eldetor.wearcasts.Receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaPlayerService;

import media.EpisodeListLoader;

import binding.LocalEpisodeLoader;
import app.ui.binding.RecyclerListBinding;

import q8.Episode;
import store.PrefsStore;

import java.util.List;
import java.util.Objects;

import utils.AppUtils;
import utils.PlaybackUtils;

public final class BluetoothReceiver extends BroadcastReceiver {
    /**
     * Saved by onReceive so the delayed callbacks can still reach preferences and resources.
     */
    Context context;
    MediaControllerCompat mediaController;
    MediaBrowserCompat mediaBrowser;

    /**
     * Plays only the first episode whose media URI string equals the saved last URL; with no match
     * nothing is sent.
     */
    private void playLastEpisodeFromList(List<Episode> episodes) {
        for (Episode episode : episodes) {
            if (!Objects.equals(episode.getMediaUri().toString(), PrefsStore.getString(context, "last_mediaurl_played")))
                continue;

            Bundle bundle = new Bundle();
            bundle.putSerializable("play_episode", episode);
            bundle.putInt("playlistid", context.getResources().getInteger(R.integer.my_queue));
            mediaController.getTransportControls().sendCustomAction("start_playback", bundle);
            break;
        }
    }

    /**
     * Returns early if the browser was dropped or disconnected before this callback ran.
     */
    final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        private void resumeAfterDelay() {
            resumePlayback();
        }

        public void onConnected() {
            super.onConnected();

            if (mediaBrowser == null || !mediaBrowser.isConnected())
                return;

            mediaController = new MediaControllerCompat(context, mediaBrowser.getSessionToken());

            // Playback is resumed 2500 ms after connecting rather than at once.
            AppUtils.mainHandler().postDelayed(this::resumeAfterDelay, 2500);
        }
    };

    /**
     * Does nothing when hasSession is true and pauses when already playing. Otherwise it sends
     * play, then picks a target in order: a saved local file, then the last queue entry by URL,
     * then a saved episode ID.
     */
    void resumePlayback() {
        if (PlaybackUtils.hasSession(mediaController)) {
            return;

        } else if (PlaybackUtils.isPlaying(mediaController)) {
            mediaController.getTransportControls().pause();

        } else {
            mediaController.getTransportControls().play();

            // Falls back to the newest-unplayed playlist ID when none was saved.
            int playlistID = PrefsStore.getInt(context, "last_playlist_played", context.getResources().getInteger(R.integer.newest_unplayed));
            int episodeID = PrefsStore.getInt(context, "last_episode_played");
            String localFile = PrefsStore.getString(context, "last_local_file_played");

            // A saved local file wins even when a playlist or episode ID is also saved.
            if (!TextUtils.isEmpty(localFile)) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("play_episode", LocalEpisodeLoader.load(context, localFile));
                bundle.putInt("playlistid", context.getResources().getInteger(R.integer.local_file));
                mediaController.getTransportControls().sendCustomAction("start_playback", bundle);

            } else if (playlistID == context.getResources().getInteger(R.integer.my_queue)
                    && PrefsStore.hasValue(context, "last_mediaurl_played")) {
                // The episode list loads asynchronously and the match is played from its callback.
                AppUtils.runTask(new EpisodeListLoader(context), this::playLastEpisodeFromList);

            } else if (episodeID > 0) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("play_episode", RecyclerListBinding.loadEpisode(context, episodeID));
                bundle.putInt("playlistid", playlistID);
                mediaController.getTransportControls().sendCustomAction("start_playback", bundle);
            }
        }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        context = c;

        if (!Objects.equals(intent.getAction(), BluetoothDevice.ACTION_ACL_CONNECTED)
                || !PrefsStore.getBoolean(context, "pref_playback_bluetooth_auto_start"))
            return;

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // The saved preference is one string searched for the address; its empty default matches
        // no device.
        if (!PrefsStore.getString(context, "auto_start_bluetooth_devices", "").contains(device.getAddress()))
            return;

        // Four states: no browser builds and connects one, a disconnected browser reconnects, a
        // connected one with a controller resumes after 2500 ms, and a connected one without a
        // controller is torn down for the next broadcast to rebuild.
        try {
            if (mediaBrowser == null) {
                mediaBrowser = new MediaBrowserCompat(context.getApplicationContext(),
                        new ComponentName(context, MediaPlayerService.class),
                        connectionCallback,
                        null);
                mediaBrowser.connect();

            } else if (!mediaBrowser.isConnected()) {
                mediaBrowser.connect();

            } else if (mediaController != null) {
                AppUtils.mainHandler().postDelayed(this::resumePlayback, 2500);

            } else {
                if (mediaBrowser.isConnected())
                    mediaBrowser.disconnect();

                mediaBrowser = null;
            }

        } catch (Exception e) {
            // Any failure drops the browser so the next broadcast starts over.
            mediaBrowser = null;
        }
    }

}
