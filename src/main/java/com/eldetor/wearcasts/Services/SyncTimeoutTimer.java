/*
 * Counts down the wait for a network during a SyncArt run and acts only when it ends, since onTick
 * does nothing. onFinish unregisters the worker's network callback, then starts the sync anyway if
 * HttpClient reports a connection, and otherwise tells the user no network was found and finishes
 * the action; both messages are shown only when this is not an OPML import.
 */
package com.eldetor.wearcasts.Services;

import android.os.CountDownTimer;

import com.eldetor.wearcasts.R;

import o8.AppActions;

import common.SystemServices;

import utils.AppUtils;
import utils.HttpClient;

class SyncTimeoutTimer extends CountDownTimer {

    final SyncArt syncArt;
    final boolean opmlImport;

    SyncTimeoutTimer(SyncArt syncArt, long millisInFuture, long countDownInterval, boolean opmlImport) {
        super(millisInFuture, countDownInterval);
        this.syncArt = syncArt;
        this.opmlImport = opmlImport;
    }

    @Override
    public void onTick(long millisUntilFinished) {}

    @Override
    public void onFinish() {

        // Unregistered first so the worker's network callback stops firing once the timeout has
        // taken over.
        AppActions.unregisterNetworkCallback(SystemServices.getInstance().getConnectivityManager(SyncArt.getContext(syncArt)), SyncArt.getNetworkCallback(syncArt));

        if (HttpClient.isConnected(SyncArt.getContext(syncArt))) {
            if (!opmlImport) {
                SyncArt.getHandler(syncArt).post(this::showSyncStarted);
            }
            SyncArt.startSync(syncArt, opmlImport);
        } else {
            // During an OPML import a missing network is silent: no message is shown and
            // finishAction is not called.
            if (!opmlImport) {
                SyncArt.getHandler(syncArt).post(this::showNetworkNotFound);
                AppUtils.finishAction(SyncArt.getContext(syncArt));
            }
        }

    }

    private void showSyncStarted() {
        AppUtils.showMessage(SyncArt.getContext(syncArt), SyncArt.getContext(syncArt).getString(R.string.alert_sync_started));
    }

    private void showNetworkNotFound() {
        AppUtils.showMessage(SyncArt.getContext(syncArt), SyncArt.getContext(syncArt).getString(R.string.alert_episode_network_notfound3));
    }

}
