/*
 * Polls Wi-Fi every tick after the Wi-Fi settings screen returns, reaching into the owning
 * DownloadWiFiConnect for its activity, episodes and next steps.
 */
package com.eldetor.wearcasts.Activities;

import android.os.CountDownTimer;

import com.eldetor.wearcasts.R;

import app.ui.binding.UiHelper;

import utils.AppUtils;
import utils.NetworkUtils;

class WifiSettingsTimer extends CountDownTimer {
    final DownloadWiFiConnect owner;

    WifiSettingsTimer(DownloadWiFiConnect owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    /**
     * Wi-Fi being enabled, not yet connected, is enough to stop both this timer and the owner's
     * wifiTimer and go on to the Bluetooth step; otherwise the waiting status is shown again.
     */
    public void onTick(long l) {
        if (NetworkUtils.isWifiEnabled(owner.activity)) {
            owner.wifiTimer.cancel();
            owner.requestBluetooth();
            cancel();

        } else {
            AppUtils.showToast(owner.activity, owner.activity.getString(R.string.still_waiting_for_wifi));
            AppUtils.clearStatus(owner.activity);
            UiHelper.showWifiWaiting(owner.activity);
        }
    }

    /**
     * At timeout the test is stricter: a connection is required, or the episodes are saved for
     * later and the screen closes.
     */
    public void onFinish() {
        if (NetworkUtils.isWifiConnected(owner.activity)) {
            AppUtils.showToast(owner.activity, owner.getString(R.string.wifi_connected));
            owner.startDownload();

        } else {
            AppUtils.showToast(owner.activity, owner.activity.getString(R.string.wifi_disabled1));
            UiHelper.saveForLater(owner.activity, owner.episodes);
            AppUtils.clearStatus(owner.activity);
            owner.scheduleFinish();
        }
    }
}
