/*
 * Counts seconds on episodeHandler through pendingSeekPosition. Once ten have passed, it sets the
 * skip_to_start preference and clears every pending episodeHandler callback.
 */
package com.eldetor.wearcasts.Services;

import com.eldetor.wearcastslibrary.PrefsHelper;

class SkipToStartTask implements Runnable {
    private final MediaPlayerService playbackService;

    SkipToStartTask(MediaPlayerService playbackService) {
        this.playbackService = playbackService;
    }

    @Override
    public void run() {
        // Starting from 0, the counter reaches 10 after ten one-second reposts, so the flag is
        // written on the eleventh run, about 10 s after the first.
        if (playbackService.pendingSeekPosition < 10) {
            playbackService.pendingSeekPosition++;
            playbackService.episodeHandler.postDelayed(this, 1000);
        }
        else {
            playbackService.pendingSeekPosition = 0;
            PrefsHelper.putValue(playbackService.context, "skip_to_start", Boolean.TRUE);
            playbackService.episodeHandler.removeCallbacksAndMessages(null);
        }
    }
}
