/*
 * After the Bluetooth settings screen returns, checks about once a second on the given handler for
 * a high-bandwidth connection, then starts downloads whether or not one arrived. The attempt count
 * lives in the shared array because record components cannot be reassigned.
 */
package com.eldetor.wearcasts.Activities;

import android.os.Handler;

import com.eldetor.wearcasts.R;

import utils.AppUtils;
import utils.HttpClient;

record HighBandwidthRetry(DownloadManagerActivity activity, int[] timeoutAttempts, Handler handler, int highBandwidthTimeoutAttempts) implements Runnable {
    private void showDownloadStarted() {
        AppUtils.showToast(activity.context, activity.getString(R.string.alert_episode_download_start));
    }

    @Override
    public void run() {
        boolean ready = HttpClient.isHighBandwidthConnected(activity.context);

        // Starting from 0, this allows eleven retries; a run that finds the count at 11 falls
        // through.
        if (!ready && timeoutAttempts[0] <= 10) {
            if (timeoutAttempts[0] == 0)
                AppUtils.showToast(activity.context, activity.getString(R.string.alert_waiting_high_bandwidth));

            timeoutAttempts[0]++;

            handler.postDelayed(this, 1000);
            return;
        }

        // This clears every pending callback on this handler, not only this retry.
        handler.removeCallbacksAndMessages(null);

        if (timeoutAttempts[0] > highBandwidthTimeoutAttempts) {
            AppUtils.showToast(activity.context, activity.getString(R.string.alert_failed_high_bandwidth));
            AppUtils.getMainHandler().postDelayed(this::showDownloadStarted, 3000);
        }

        activity.startDownloadsOnUiThread();
    }
}
