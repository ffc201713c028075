/*
 * Handles the network arriving while ImportService waits for a full update. It releases the
 * network request, cancels the fallback timer and queues a SyncWorker run flagged phone_update.
 */
package com.eldetor.wearcasts.Services;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.CountDownTimer;

import androidx.work.Data;

import o8.AppActions;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import common.SystemServices;

class UpdateNetworkCallback extends ConnectivityManager.NetworkCallback {
    final ImportService importService;
    final CountDownTimer timer;

    UpdateNetworkCallback(ImportService importService, CountDownTimer timer) {
        this.importService = importService;
        this.timer = timer;
    }

    @Override
    public void onAvailable(Network network) {
        AppActions.releaseNetwork(SystemServices.getInstance().getConnectivityManager(ImportService.getContext(importService)), ImportService.getNetworkCallback(importService));
        // Cancelling keeps the timer's onFinish from also queueing the update or opening
        // UpdateActivity.
        timer.cancel();

        OneTimeWorkRequest syncRequest  = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setInputData(
                        new Data.Builder()
                                .putBoolean("phone_update", true)
                                .build()
                )
                .build();

        // This is a plain enqueue, unlike the per-podcast sync, so the request is not chained
        // under a unique work name.
        WorkManager.getInstance(ImportService.getContext(importService)).enqueue(syncRequest);
    }
}
