/*
 * Walks a watch through getting a fast connection before a list of episodes is downloaded. On
 * creation it opens the Wi-Fi add-network screen. A successful return starts a timer that polls
 * for Wi-Fi; once connected, the code may open Bluetooth settings and then poll for high bandwidth
 * before starting the sync task. A shared 20-second timeout timer finishes the activity if no step
 * cancels it, and each exit path closes the activity one second after it is taken.
 */
package com.eldetor.wearcasts.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;

import com.eldetor.wearcasts.R;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import base.BaseActivity;

import tasks.NetworkSyncTask;

import java.util.List;
import java.util.concurrent.TimeUnit;

import o8.AppActions;

import q8.Prefs;
import q8.Episode;

import utils.AppUtils;
import utils.HttpClient;

public final class DownloadActivity extends BaseActivity {

    private final Activity host = this;
    /**
     * Cancelled by each step that moves the flow on (Wi-Fi success, startDownload, finishDelayed)
     * and restarted at the end of onCreate; on expiry it finishes the activity.
     */
    private CountDownTimer timeoutTimer;
    private ActivityResultLauncher<Intent> settingsLauncher;
    private List<Episode> episodes;
    /**
     * Read from the launching intent's extras; both stay false when there are no extras.
     */
    private boolean fromPhone;
    private boolean noBluetooth;

    /**
     * Posts finishDelayed to the UI thread, so timer and async callbacks can end the activity
     * through it.
     */
    private void finishOnUiThread() {
        runOnUiThread(this::finishDelayed);
    }

    private void checkBluetooth() {
        // The download starts at once when the caller opted out of the Bluetooth step or Bluetooth
        // is already off; otherwise Bluetooth settings open and onBluetoothResult resumes the flow
        // on return.
        if (noBluetooth || !AppActions.isBluetoothEnabled(host)) {
            startDownload();
        } else {
            settingsLauncher.launch(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            AppUtils.showProgress(host);
        }
    }

    private void finishDelayed() {
        timeoutTimer.cancel();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The activity closes one second after the timeout is cancelled and the keep-screen-on
        // flag is cleared.
        AppUtils.getMainHandler().postDelayed(this::finish, 1000);
    }

    private void onWifiResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            timeoutTimer.cancel();
            // With a configured value of 30, for example, the timer runs 30000 ms and ticks each
            // second; the 20-second timeout is cancelled first so it cannot end the activity
            // during that wait.
            new HighBandwidthTimer(this, 1000L * getResources().getInteger(R.integer.downloads_high_bandwidth_check_seconds), 1000)
                    .start();
        } else {
            finishOnUiThread();
        }
    }

    private void onBluetoothResult(final ActivityResult result) {
        Handler handler = AppUtils.getMainHandler();
        // A single-element array lets every repost of the same poller share one attempt count; the
        // result code itself is not examined.
        final int[] counter = {0};
        int timeoutSeconds = host.getResources().getInteger(R.integer.high_bandwidth_timeout_seconds);
        handler.post(new BandwidthPoller(this, counter, handler, timeoutSeconds));
    }

    private void onDownloadQueued(final Void v) {
        // The preference defaults to true when unset. For example, a phone download with the
        // manager inactive and the preference unset opens the manager screen; with the preference
        // false a toast shows instead; with it true but not from the phone, nothing shows.
        if (fromPhone && !Prefs.getBoolean(host, "download_manager_active") && Prefs.getBoolean(host, "pref_download_show_manager_phone_download", true)) {
            Intent intent = new Intent(host, DownloadManagerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("phone_download", fromPhone);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (!Prefs.getBoolean(host, "pref_download_show_manager_phone_download", true)) {
            AppUtils.showToast(host, getString(R.string.alert_episode_download_start));
        }

        finishOnUiThread();
    }

    private void startDownload() {
        timeoutTimer.cancel();
        AppUtils.showProgress(host);
        // Runs the sync task with the episode list through runAsync and calls onDownloadQueued
        // when it completes.
        AppUtils.runAsync(new NetworkSyncTask(host, episodes), this::onDownloadQueued);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_download);

        if (getIntent().getExtras() != null) {
            fromPhone = getIntent().getExtras().getBoolean("phone_download");
            noBluetooth = getIntent().getExtras().getBoolean("no_bluetooth");
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The list arrives as a Serializable extra under "episodes", and the cast to List<Episode>
        // is unchecked.
        episodes = (List<Episode>) getIntent().getExtras().getSerializable("episodes");
        // Both launchers are registered inside onCreate, since the Activity Result API requires
        // registration before the activity is started.
        ActivityResultLauncher<Intent> wifiLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onWifiResult
        );
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onBluetoothResult
        );
        timeoutTimer = new CountDownTimer(20000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                finishOnUiThread();
            }
        };

        try {
            wifiLauncher.launch(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
            AppUtils.showProgress(host);
        } catch (Exception e) {
            // the Wi-Fi settings screen could not be opened
            if (HttpClient.isWifiConnected(host)) {
                checkBluetooth();
            } else {
                // Without Wi-Fi, the episodes go to queueDownloads instead of the sync task, and
                // the activity closes.
                AppActions.queueDownloads(host, episodes);
                finishOnUiThread();
            }
        }

        // Cancelling first resets any countdown already running, so the 20 seconds are counted
        // from here.
        timeoutTimer.cancel();
        timeoutTimer.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    static class HighBandwidthTimer extends CountDownTimer {
        final DownloadActivity outer;

        HighBandwidthTimer(DownloadActivity outer, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.outer = outer;
        }

        /**
         * Remaining seconds are truncated, so a tick at 8999 ms gives 8 and checks Wi-Fi, while
         * one at 7999 ms gives 7 and is skipped; on connection the Bluetooth step runs and this
         * timer stops.
         */
        public void onTick(long millisUntilFinished) {
            // Check the connection every other second
            if (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 2 == 0) {
                if (HttpClient.isWifiConnected(outer.host)) {
                    outer.checkBluetooth();
                    cancel();
                }
            }
        }

        public void onFinish() {
            // Running out of time without Wi-Fi falls back to queueing the downloads directly.
            AppActions.queueDownloads(outer.host, outer.episodes);
            outer.finishOnUiThread();
        }
    }

    static class BandwidthPoller implements Runnable {
        final DownloadActivity outer;
        final int[] counter;
        final Handler handler;
        final int timeoutSeconds;

        BandwidthPoller(DownloadActivity outer, int[] counter, Handler handler, int timeoutSeconds) {
            this.outer = outer;
            this.counter = counter;
            this.handler = handler;
            this.timeoutSeconds = timeoutSeconds;
        }

        private void showStartAlert() {
            AppUtils.showToast(outer.host, outer.getString(R.string.alert_episode_download_start));
        }

        @Override
        public void run() {
            // Retries once a second while bandwidth is low and shows the waiting toast only on the
            // first attempt. The count reaches 11 after eleven runs, so the twelfth run stops
            // retrying and falls through to start the download anyway.
            if (!HttpClient.isHighBandwidth(outer.host)) {
                if (counter[0] > 10) {
                    handler.removeCallbacksAndMessages(null);
                } else {
                    if (counter[0] == 0) {
                        AppUtils.showToast(outer.host, outer.getString(R.string.alert_waiting_high_bandwidth));
                    }

                    counter[0]++;
                    handler.postDelayed(this, 1000);
                    return;
                }
            } else {
                // With high bandwidth, every pending callback and message on this handler is
                // cleared before the download starts.
                handler.removeCallbacksAndMessages(null);
            }

            // For example, with timeoutSeconds 5 and a count of 11, the failure toast shows and
            // the start notice follows three seconds later; the download starts in either case.
            if (counter[0] > timeoutSeconds) {
                AppUtils.showToast(outer.host, outer.getString(R.string.alert_failed_high_bandwidth));
                AppUtils.getMainHandler().postDelayed(this::showStartAlert, 3000);
            }

            outer.startDownload();
        }
    }
}
