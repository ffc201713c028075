/*
 * Network callback that, once a network becomes available, stops Maintenance's timeout timer,
 * downloads the given episodes with NetworkSyncTask, then releases the network request.
 */
package com.eldetor.wearcasts.Services;

import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;

import tasks.NetworkSyncTask;

import java.util.List;

import o8.AppActions;

import q8.Episode;
import common.SystemServices;

import utils.AppUtils;

class WifiDownloadCallback extends ConnectivityManager.NetworkCallback {
    final Maintenance maintenance;
    final List<Episode> episodes;

    WifiDownloadCallback(Maintenance maintenance, List<Episode> episodes) {
        this.maintenance = maintenance;
        this.episodes = episodes;
    }

    @Override
    public void onAvailable(@NonNull Network network) {
        // The timer is cancelled first so that its timeout cannot act while the download is
        // running.
        if(Maintenance.getDownloadTimer(this.maintenance) != null)
            Maintenance.getDownloadTimer(this.maintenance).cancel();
        AppUtils.executeAsync(new NetworkSyncTask(Maintenance.getContext(this.maintenance), this.episodes), (aVoid) -> onRequestComplete());
    }

    private void onRequestComplete() {
        // Releases whatever callback Maintenance currently holds, which is this instance when
        // queueUndownloadedEpisodes created it.
        AppActions.releaseNetwork(SystemServices.getInstance().getConnectivityManager(Maintenance.getContext(this.maintenance)), Maintenance.getDownloadCallback(this.maintenance));
    }
}
