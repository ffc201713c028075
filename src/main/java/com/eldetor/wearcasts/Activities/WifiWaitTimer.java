/*
 * Polls Wi-Fi after the Bluetooth settings screen returns and, unlike WifiSettingsTimer, goes
 * straight to the download instead of the Bluetooth step.
 */
package com.eldetor.wearcasts.Activities;

import android.os.CountDownTimer;

import com.eldetor.wearcasts.R;

import app.ui.binding.UiHelper;

import utils.AppUtils;
import utils.NetworkUtils;

class WifiWaitTimer extends CountDownTimer {
    final DownloadWiFiConnect owner;

    WifiWaitTimer(DownloadWiFiConnect owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    /**
     * The first tick that sees Wi-Fi enabled starts the download and stops further ticks.
     */
    public void onTick(long l) {
        if (NetworkUtils.isWifiEnabled(owner.activity)) {
            owner.startDownload();
            cancel();

        } else {
            AppUtils.showToast(owner.activity, owner.activity.getString(R.string.still_waiting_for_wifi));
            AppUtils.clearStatus(owner.activity);
            UiHelper.showWifiWaiting(owner.activity);
        }
    }

    /**
     * No episodes are saved for later on failure here, and scheduleFinish runs on both branches.
     */
    public void onFinish() {
        if (NetworkUtils.isWifiConnected(owner.activity)) {
            AppUtils.showToast(owner.activity, owner.getString(R.string.wifi_connected));
            owner.startDownload();

        } else {
            AppUtils.clearStatus(owner.activity);
            AppUtils.showToast(owner.activity, owner.getString(R.string.wifi_disabled1));
        }

        owner.scheduleFinish();
    }
}
