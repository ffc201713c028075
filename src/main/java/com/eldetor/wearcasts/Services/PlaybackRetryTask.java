/*
 * Waits for the service's subscriptions by reposting itself on loadHandler every 100 ms, then
 * picks one queued item and hands it to preparePlaybackSource. Failures set a playback-state
 * message and show a toast on the main thread. Once subscriptions have arrived, the run clears the
 * queue after its pick, so each run consumes it.
 */
package com.eldetor.wearcasts.Services;

import android.widget.Toast;

import com.eldetor.wearcasts.R;

import app.media.util.WearCastsUtils;

class PlaybackRetryTask implements Runnable {
    private final MediaPlayerService playbackService;

    PlaybackRetryTask(MediaPlayerService playbackService) {
        this.playbackService = playbackService;
    }

    @Override
    public void run() {
        try {
            if (!playbackService.subscriptionsReceived) {
                // Starting from a loadCounter of 0, this gives up on the 62nd run, about 6.1 s
                // after the first; unlike DeferredLoadTask, the timeout does not clear
                // loadHandler.
                if (playbackService.loadCounter > 60) {
                    playbackService.updatePlaybackState(playbackService.getString(R.string.song_load_timeout));
                    WearCastsUtils.getMainHandler().post(this::showTimeoutToast);
                }
                else {
                    playbackService.loadCounter++;
                    playbackService.loadHandler.postDelayed(this, 100);
                }
            }
            else {
                if (!playbackService.queue.isEmpty()) {
                    // With several items, one is chosen through randomIntInRange with the queue
                    // size as the upper bound; a single item is taken directly.
                    if (playbackService.queue.size() > 1) {
                        playbackService.currentEpisode = playbackService.queue.get(WearCastsUtils.randomIntInRange(0, playbackService.queue.size())); //pick a random item if more than one
                    }
                    else {
                        playbackService.currentEpisode = playbackService.queue.get(0);
                    }

                    if (playbackService.currentEpisode != null) {
                        // isLocalFile comes from the item's width matching media_type_transcript
                        // and is set before preparePlaybackSource is called.
                        playbackService.isLocalFile = (playbackService.currentEpisode.getWidth() == playbackService.resources.getInteger(R.integer.media_type_transcript));
                        playbackService.preparePlaybackSource();
                    }
                    else {
                        playbackService.updatePlaybackState(playbackService.getString(R.string.song_load_error));
                        WearCastsUtils.getMainHandler().post(this::showLoadingFailedToast);
                    }

                    // The queue is cleared whether or not the pick was usable.
                    playbackService.queue.clear();
                }
                else {
                    playbackService.updatePlaybackState(playbackService.getString(R.string.song_load_error));
                    WearCastsUtils.getMainHandler().post(this::showLoadingFailedLongToast);
                }
            }
        }
        catch (Exception ex) {
            // Any exception above, including one from preparePlaybackSource, is reported as an
            // unexpected error instead of leaving run.
            ex.printStackTrace();
            playbackService.updatePlaybackState(playbackService.getString(R.string.unexpected_error));
            WearCastsUtils.getMainHandler().post(this::showUnexpectedErrorToast);
        }
    }

    private void showLoadingFailedToast() {
        WearCastsUtils.showToast(playbackService.context, playbackService.getString(R.string.song_load_error));
    }

    private void showLoadingFailedLongToast() {
        WearCastsUtils.showToast(playbackService.context, playbackService.getString(R.string.song_load_error), Toast.LENGTH_LONG);
    }

    private void showTimeoutToast() {
        WearCastsUtils.showToast(playbackService.context, playbackService.getString(R.string.song_load_timeout));
    }

    private void showUnexpectedErrorToast() {
        WearCastsUtils.showToast(playbackService.context, playbackService.getString(R.string.unexpected_error));
    }
}
