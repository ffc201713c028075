/*
 * Polls every 100 ms on the service's loadHandler until the service reports subscriptionsReceived,
 * then fills the browser result; after too many tries it reports a timeout and sends a null
 * result.
 */
package com.eldetor.wearcasts.Services;

import com.eldetor.wearcasts.R;

import androidx.media.MediaBrowserServiceCompat;

class DeferredLoadTask implements Runnable {
    private final MediaPlayerService playbackService;
    private final MediaBrowserServiceCompat.Result callback;
    private final String parentId;

    DeferredLoadTask(MediaPlayerService playbackService, String parentId, MediaBrowserServiceCompat.Result callback) {
        this.playbackService = playbackService;
        this.parentId = parentId;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Both exits clear every pending callback on loadHandler, not just this task, so no
        // further retry fires after the result is sent.
        if (playbackService.subscriptionsReceived) {
            playbackService.buildMediaItems(parentId, callback);
            playbackService.loadHandler.removeCallbacksAndMessages(null);
        }
        else {
            // loadCounter is shared with the service and is not reset here; starting from 0, the
            // timeout hits on the 52nd run, about 5.1 s after the first.
            if (playbackService.loadCounter > 50) {
                playbackService.updatePlaybackState(playbackService.getString(R.string.song_load_timeout));
                callback.sendResult(null);
                playbackService.loadHandler.removeCallbacksAndMessages(null);
            }
            else {
                playbackService.loadCounter++;
                playbackService.loadHandler.postDelayed(this, 100);
            }
        }
    }
}
