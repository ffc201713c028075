/*
 * Handles the network arriving while ImportService waits to sync one podcast. It releases the
 * network request, cancels the fallback timer and queues a SyncWorker run flagged
 * phone_episodes_sync for that podcast id.
 */
package com.eldetor.wearcasts.Services;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.CountDownTimer;

import androidx.work.Data;

import o8.AppActions;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import common.SystemServices;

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
        // Cancelling keeps the paired timer's onFinish from also acting on the same sync.
        timer.cancel();

        Data sourceData;
        OneTimeWorkRequest syncRequest;
        Data.Builder dataBuilder = new Data.Builder();

        dataBuilder.putBoolean("phone_episodes_sync", true);
        dataBuilder.putInt("podcastid", podcastId);

        sourceData = dataBuilder.build();

        syncRequest  = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setInputData(sourceData)
                .build();

        // APPEND under the shared name manual_sync_podcasts chains this run after any pending work
        // with that name rather than replacing it, so several podcast syncs run one after another.
        WorkManager.getInstance(ImportService.getContext(importService)).enqueueUniqueWork("manual_sync_podcasts", ExistingWorkPolicy.APPEND, syncRequest);
    }
}
