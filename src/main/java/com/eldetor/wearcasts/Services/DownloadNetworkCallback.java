/*
 * Reacts when a requested network becomes usable: it releases the request that ImportService
 * holds, stops the paired fallback timer and then downloads the stored episodes through
 * ImportService.
 */
package com.eldetor.wearcasts.Services;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.CountDownTimer;

import java.util.List;

import o8.AppActions;

import common.SystemServices;

class DownloadNetworkCallback extends ConnectivityManager.NetworkCallback {
    final ImportService importService;
    final CountDownTimer timer;
    final List episodes;

    DownloadNetworkCallback(ImportService importService, CountDownTimer timer, List episodes) {
        this.importService = importService;
        this.timer = timer;
        this.episodes = episodes;
    }

    @Override
    public void onAvailable(Network network) {
        AppActions.releaseNetwork(SystemServices.getInstance().getConnectivityManager(ImportService.getContext(importService)), ImportService.getNetworkCallback(importService));
        // Cancelling stops the timer's onFinish fallback, so the episodes are not also routed
        // elsewhere once the network has arrived.
        timer.cancel();
        ImportService.downloadEpisodes(importService, episodes);
    }
}
