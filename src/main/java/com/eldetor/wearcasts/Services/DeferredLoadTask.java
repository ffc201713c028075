package com.eldetor.wearcasts.Services;

import com.eldetor.wearcasts.R;

import T.b_2;

/**
 * Waits in 100 ms steps for subscriptions, then builds the children for parentId. After more than
 * 50 retries, about 5 seconds, the callback gets null.
 */
class DeferredLoadTask implements Runnable {
    private final MediaPlayerService playbackService;
    private final b_2.l_2 callback;
    private final String parentId;

    DeferredLoadTask(MediaPlayerService playbackService, String parentId, b_2.l_2 callback) {
        this.playbackService = playbackService;
        this.parentId = parentId;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (playbackService.subscriptionsReceived) {
            playbackService.buildMediaChildren(parentId, callback);
            // Either outcome clears every pending message on loadHandler, including other tasks
            // posted there.
            playbackService.loadHandler.removeCallbacksAndMessages(null);
        }
        else {
            if (playbackService.loadCounter > 50) {
                playbackService.updatePlaybackState(playbackService.getString(R.string.song_load_timeout));
                callback.g(null);
                playbackService.loadHandler.removeCallbacksAndMessages(null);
            }
            else {
                playbackService.loadCounter++;
                playbackService.loadHandler.postDelayed(this, 100);
            }
        }
    }
}
