/*
 * Counts down a fallback wait for a SyncWorker's network request. If it expires before a network
 * arrives, it releases that request and passes the worker's episode list to the download screen.
 * If building or starting that activity throws, it starts the downloads directly instead. Ticks do
 * nothing, and the worker cancels the timer from its network callback once a network is granted.
 */
package com.eldetor.wearcasts.Services;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.CountDownTimer;

import com.eldetor.wearcasts.Activities.DownloadActivity;

import java.util.HashMap;

import o8.AppActions;

import common.SystemServices;

import utils.AppUtils;

class NetworkWaitTimer extends CountDownTimer
{
    final SyncWorker syncWorker;

    NetworkWaitTimer(SyncWorker syncWorker, long millisInFuture, long countDownInterval)
    {
        super(millisInFuture, countDownInterval);
        this.syncWorker = syncWorker;
    }

    @Override
    public void onTick(long millisUntilFinished)
    {}

    @Override
    public void onFinish()
    {
        ConnectivityManager _connectivity_manager = SystemServices.getInstance().getConnectivityManager(syncWorker.context);
        // The request is dropped first, so a network that shows up late no longer reaches the
        // worker's callback.
        AppActions.releaseNetwork(_connectivity_manager, syncWorker.networkCallback);

        try
        {
            HashMap<String, Object> _data = new HashMap<>();
            _data.put("episodes", syncWorker.episodes);
            Intent _download_intent = AppUtils.buildIntent(syncWorker.context, DownloadActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK, _data);
            syncWorker.context.startActivity(_download_intent);
        }
        catch (Exception e)
        {
            // Any exception from building or starting the activity lands here, so the same episode
            // list still gets processed without the screen.
            AppActions.startDownloads(syncWorker.context, syncWorker.episodes);
        }
    }
}
