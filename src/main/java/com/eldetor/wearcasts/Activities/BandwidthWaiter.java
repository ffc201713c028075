/*
 * Polls once a second on the given Handler for a high-bandwidth network, then continues the
 * episode download check through EpisodeActivity.checkDownloadNetworkStatic. The attempt count
 * lives in counter[0] of the array the caller passes in, so it survives each repost of this same
 * runnable. A miss increments the count and reposts; a hit, or a count past 10, clears the
 * handler's pending callbacks and runs the download check, after a failure toast when the count
 * also exceeds maxRetries.
 */
package com.eldetor.wearcasts.Activities;

import android.os.Handler;

import com.eldetor.wearcasts.R;

import utils.AppUtils;
import utils.HttpClient;

class BandwidthWaiter implements Runnable
{
    final int maxRetries;
    final Handler handler;
    final int[] counter;
    final EpisodeActivity activity;

    BandwidthWaiter(EpisodeActivity activity, int[] counter, Handler handler, int maxRetries)
    {
        this.activity = activity;
        this.counter = counter;
        this.handler = handler;
        this.maxRetries = maxRetries;
    }

    private void showDownloadStarted()
    {
        AppUtils.showToast(EpisodeActivity.getContext(activity), activity.getString(R.string.alert_episode_download_start));
    }

    @Override
    public void run()
    {
        // wait up to 10 seconds for a high-bandwidth connection
        if (HttpClient.hasHighBandwidthNetwork(EpisodeActivity.getContext(activity)) || counter[0] > 10)
        {
            // Clears every pending post on this handler, including any queued copy of this
            // runnable, so no later check fires after the download check.
            handler.removeCallbacksAndMessages(null);
            // Example: with maxRetries 10, the run that sees counter[0] at 11 stops the loop and
            // shows the failure toast, then the start toast 3 seconds later.
            if (counter[0] > maxRetries)
            {
                AppUtils.showToast(EpisodeActivity.getContext(activity), activity.getString(R.string.alert_failed_high_bandwidth));
                AppUtils.getMainHandler()
                        .postDelayed(
                                this::showDownloadStarted,
                                3_000);
            }
            EpisodeActivity.checkDownloadNetworkStatic(activity);
        }
        else
        {
            // Only the first miss shows the waiting toast, because the count is still 0 at that
            // point.
            if (counter[0] == 0)
            {
                AppUtils.showToast(EpisodeActivity.getContext(activity), activity.getString(R.string.alert_waiting_high_bandwidth));
            }
            counter[0]++;
            handler.postDelayed(this, 1_000);
        }
    }
}
