package com.eldetor.wearcasts.Services;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.CountDownTimer;

import androidx.work.Data;

import database.AppActions;

import p3.d_2;
import p3.k_2;
import p3.t_2;

import common.SystemServices;

/**
 * Whichever fires first releases the network. Cancelling the timer here keeps its onFinish from
 * also queuing a sync.
 */
class PodcastSyncNetworkCallback extends ConnectivityManager.NetworkCallback {
    final ImportService importService;
    final CountDownTimer timer;
    final int podcastId;

    PodcastSyncNetworkCallback(ImportService importService, CountDownTimer timer, int podcastId) {
        this.importService = importService;
        this.timer = timer;
        this.podcastId = podcastId;
    }

    @Override
    public void onAvailable(Network network) {
        AppActions.releaseNetwork(SystemServices.getInstance().getConnectivityManager(ImportService.getContext(importService)), ImportService.getNetworkCallback(importService));
        timer.cancel();

        Data sourceData;
        k_2 syncRequest;
        Data.Builder dataBuilder = new Data.Builder();

        dataBuilder.putBoolean("phone_episodes_sync", true);
        dataBuilder.putInt("podcastid", podcastId);

        sourceData = dataBuilder.build();

        syncRequest  = new k_2.a_2(SyncWorker.class)
                .l(sourceData)
                .b();

        // Same work name and input keys as PodcastSyncTimer, so either path queues an identical
        // request.
        t_2.i(ImportService.getContext(importService)).h("manual_sync_podcasts", d_2.APPEND, syncRequest);
    }
}
