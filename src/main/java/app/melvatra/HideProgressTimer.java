/*
 * Counts down without acting on ticks and, when the time runs out, hides the progress bar it was
 * given; the dialog it receives is only stored.
 */
package app.melvatra;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;

class HideProgressTimer extends CountDownTimer {
    final PodcastDialog podcastDialog;
    final ProgressBar progressBar;

    HideProgressTimer(PodcastDialog podcastDialog, long millisInFuture, long countDownInterval, ProgressBar progressBar) {
        super(millisInFuture, countDownInterval);
        this.podcastDialog = podcastDialog;
        this.progressBar = progressBar;
    }

    @Override
    public void onTick(long millisUntilFinished) { }

    @Override
    public void onFinish() {
        // Runs only if the timer was not cancelled first, which showPodcastInfo does when the feed
        // info arrives in time.
        progressBar.setVisibility(View.GONE);
    }
}
