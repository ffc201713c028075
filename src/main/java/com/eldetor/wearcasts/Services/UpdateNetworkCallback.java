package com.eldetor.wearcasts.Services;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.CountDownTimer;

import androidx.work.Data;

import database.AppActions;

import p3.k_2;
import p3.t_2;

import common.SystemServices;

/**
 * On onAvailable it releases the network and cancels the timer it was given, so only this path
 * queues the phone_update sync.
 */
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
        timer.cancel();

        k_2 syncRequest  = new k_2.a_2(SyncWorker.class)
                .l(
                        new Data.Builder()
                                .putBoolean("phone_update", true)
                                .build()
                )
                .b();

        t_2.i(ImportService.getContext(importService)).e(syncRequest);
    }
}
