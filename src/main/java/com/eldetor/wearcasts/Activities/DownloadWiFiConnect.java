/*
 * Screen that takes a list of episodes from its launch extras, gets the watch onto Wi-Fi (and,
 * unless told not to, through the Bluetooth settings screen), then hands the episodes to a
 * DownloadTask. onCreate either goes straight to the Bluetooth step or opens the Wi-Fi settings
 * screen while wifiTimer counts down. Returning from a settings screen starts a WifiSettingsTimer
 * or WifiWaitTimer, which poll Wi-Fi and call back into requestBluetooth, startDownload or
 * scheduleFinish. Most paths end in scheduleFinish, while finishTimer separately closes the screen
 * after a fixed number of minutes in the foreground.
 */
package com.eldetor.wearcasts.Activities;

import podcast.tasks.AutoDownloadTask;

import downloads.DownloadTask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.eldetor.wearcasts.R;

import app.ui.binding.UiHelper;

import store.Episode;
import store.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import utils.AppUtils;
import utils.NetworkUtils;

public final class DownloadWiFiConnect extends AutoDownloadTask {
    /**
     * Alias for this, which the timer classes read as owner.activity.
     */
    final Activity activity = this;
    /**
     * Filled once in onCreate from the "episodes" extra and shared with both timer classes, which
     * hand it to saveForLater when Wi-Fi never connects.
     */
    final List<Episode> episodes = new ArrayList<>();

    ActivityResultLauncher bluetoothLauncher;
    /**
     * Set from the "no_bluetooth" extra; makes requestBluetooth skip the settings screen and
     * download at once.
     */
    boolean noBluetooth = false;
    /**
     * Set from the "bluetooth_only" extra; skips the Wi-Fi step in onCreate and keeps the status
     * when the Bluetooth screen opens.
     */
    boolean bluetoothOnly = false;

    CountDownTimer wifiTimer;
    CountDownTimer finishTimer;

    /**
     * Runs when the Bluetooth settings screen returns. scheduleFinish is called straight away, so
     * the screen closes about a second later while this WifiWaitTimer, which is not held in
     * wifiTimer, keeps polling.
     */
    private void onBluetoothResult(ActivityResult result) {
        new WifiWaitTimer(this,
                activity.getResources().getInteger(R.integer.download_wifi_timeout) * 1000L,
                5000L).start();
        scheduleFinish();
    }

    /**
     * Runs when the Wi-Fi settings screen returns; the WifiSettingsTimer moves on to
     * requestBluetooth as soon as Wi-Fi is enabled.
     */
    private void onWifiSettingsResult(ActivityResult result) {
        new WifiSettingsTimer(this,
                activity.getResources().getInteger(R.integer.download_wifi_timeout) * 1000L,
                5000L).start();
    }

    /**
     * Completion callback for DownloadTask; its result is ignored. The manager opens only when it
     * is not already active and the preference (default true) allows it; with the preference off a
     * toast is shown instead.
     */
    private void openDownloadManager(Void result) {
        if (!PrefsStore.getBoolean(activity, "download_manager_active")
                && PrefsStore.getBoolean(activity, "pref_download_show_manager_phone_download", true)) {
            Intent intent = new Intent(activity, DownloadManagerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else if (!PrefsStore.getBoolean(activity, "pref_download_show_manager_phone_download", true)) {
            AppUtils.showToast(activity, getString(R.string.manager_is_disabled));

        }

        // The 100 ms post plus the 1000 ms in finishWithDelay closes the screen about 1.1 s after
        // the download task returns.
        AppUtils.mainHandler().postDelayed(this::scheduleFinish, 100);
    }

    /**
     * Cancelling wifiTimer keeps its onFinish from running handleWifiCheck after the screen has
     * gone; the wake lock is released before the delayed finish.
     */
    private void finishWithDelay() {
        if (wifiTimer != null)
            wifiTimer.cancel();

        UiHelper.setWakeLock(activity, false);
        AppUtils.mainHandler().postDelayed(this::finish, 1000);
    }

    /**
     * Goes to the Bluetooth settings screen only when Bluetooth is on, the launcher is still
     * registered and noBluetooth is false; every other case downloads at once.
     */
    void requestBluetooth() {
        if (noBluetooth) {
            startDownload();

        } else if (UiHelper.isBluetoothEnabled(activity)
                && bluetoothLauncher != null) {
            bluetoothLauncher.launch(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));

            if (!bluetoothOnly)
                AppUtils.clearStatus(activity);

        } else {
            startDownload();
        }
    }

    /**
     * Timer and task callbacks call this, so the finish sequence is moved onto the UI thread.
     */
    void scheduleFinish() {
        runOnUiThread(this::finishWithDelay);
    }

    /**
     * Cancelling wifiTimer first stops its expiry check from also saving the episodes for later or
     * starting a second download.
     */
    void startDownload() {
        if (episodes == null) {
            AppUtils.showNoDownloads(activity);
            scheduleFinish();
            return;
        }

        if (wifiTimer != null)
            wifiTimer.cancel();

        AppUtils.clearStatus(activity);
        AppUtils.runTask(new DownloadTask(activity, episodes), this::openDownloadManager);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_download_wifi_connect);

        // Minutes from the resource: a value of 5 gives 300000 ms with one-minute ticks that do
        // nothing. onResume starts it and onPause cancels it, so it counts from the full length
        // after each resume.
        finishTimer = new CountDownTimer(
                activity.getResources().getInteger(R.integer.download_wifi_auto_finish_timer) * 60 * 1000L,
                60 * 1000) {
            public void onFinish() { finish(); }
            public void onTick(long l) { }
        };

        // Registered here because activity result launchers must be registered before the activity
        // is started.
        bluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onBluetoothResult);

        Bundle b = getIntent().getExtras();
        // Without the extra, episodes stays empty and the screen finishes at once below.
        if (b != null && b.getSerializable("episodes") != null) {
            episodes.clear();
            episodes.addAll((List<Episode>)b.getSerializable("episodes"));
            noBluetooth = b.getBoolean("no_bluetooth");
            bluetoothOnly = b.getBoolean("bluetooth_only");
        }

        if (!episodes.isEmpty()) {
            UiHelper.showWifiWaiting(activity);

            if (bluetoothOnly) {
                requestBluetooth();

            } else {
                // Registered only when the Wi-Fi step is used.
                ActivityResultLauncher wifiLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onWifiSettingsResult);

                // Ticks are ignored; Wi-Fi is checked once, when the timeout runs out, unless
                // startDownload or finishWithDelay cancels it earlier.
                wifiTimer = new CountDownTimer(
                        activity.getResources().getInteger(R.integer.download_wifi_timeout) * 1000L,
                        1000) {

                    private void handleWifiCheck() {
                        if (NetworkUtils.isWifiConnected(activity)) {
                            AppUtils.showToast(activity, getString(R.string.wifi_connected));
                            startDownload();

                        } else {
                            AppUtils.showToast(activity, activity.getString(R.string.wifi_disabled1));
                            UiHelper.saveForLater(activity, episodes);
                            AppUtils.clearStatus(activity);
                            scheduleFinish();
                        }
                    }

                    public void onFinish() {
                        runOnUiThread(this::handleWifiCheck);
                    }

                    public void onTick(long l) {}
                };

                // Opens the system Wi-Fi screen; its result comes back to onWifiSettingsResult.
                wifiLauncher.launch(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
                AppUtils.waitForWifi(activity, 100);
                wifiTimer.start();
            }

        } else {
            finish();
        }
    }

    /**
     * Dropping the launcher makes a later requestBluetooth fall through to startDownload.
     */
    public void onDestroy() {
        super.onDestroy();
        bluetoothLauncher = null;
        UiHelper.setWakeLock(activity, false);
    }

    public void onPause() {
        super.onPause();

        if (finishTimer != null)
            finishTimer.cancel();
    }

    public void onResume() {
        super.onResume();

        if (finishTimer != null)
            finishTimer.start();
    }

    /**
     * Only wifiTimer is cancelled; timers started from the result callbacks keep running.
     */
    public void onStop() {
        super.onStop();

        if (wifiTimer != null)
            wifiTimer.cancel();
    }
}
