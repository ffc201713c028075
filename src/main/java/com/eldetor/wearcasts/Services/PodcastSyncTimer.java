/*
 * Times out the wait for a network before syncing one podcast. When the countdown ends it releases
 * the pending network request. If HttpClient reports a connection, it queues a SyncWorker run for
 * podcastId; otherwise it opens UpdateActivity with that id. If that throws, it checks
 * connectivity again and either queues the run or tells the phone that no connection was
 * available.
 */
package com.eldetor.wearcasts.Services;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.work.Data;

import com.eldetor.wearcasts.Activities.UpdateActivity;
import com.eldetor.wearcasts.R;

import java.util.HashMap;

import o8.AppActions;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import common.SystemServices;

import utils.HttpClient;

class PodcastSyncTimer extends CountDownTimer {
    final ImportService importService;
    final int podcastId;

    /**
     * countDownInterval only paces onTick, which does nothing, so millisInFuture alone sets when
     * onFinish runs.
     */
    PodcastSyncTimer(ImportService importService, long millisInFuture, long countDownInterval, int podcastId) {
        super(millisInFuture, countDownInterval);

        this.importService = importService;
        this.podcastId = podcastId;
    }

    @Override
    public void onTick(long l) {

    }

    @Override
    public void onFinish() {
        // Released before acting, so the network request held by ImportService ends once the wait
        // is over.
        AppActions.releaseNetwork(SystemServices.getInstance().getConnectivityManager(ImportService.getContext(importService)), ImportService.getNetworkCallback(importService));

        Intent i;

        try {
            if(HttpClient.isConnected(ImportService.getContext(importService))) {
                Data sourceData;
                OneTimeWorkRequest syncRequest;
                Data.Builder dataBuilder = new Data.Builder();

                dataBuilder.putBoolean("phone_episodes_sync", true);
                dataBuilder.putInt("podcastid", podcastId);

                sourceData = dataBuilder.build();

                syncRequest  = new OneTimeWorkRequest.Builder(SyncWorker.class)
                        .setInputData(sourceData)
                        .build();

                // Uses the same unique name and APPEND policy as PodcastSyncNetworkCallback, so
                // both paths feed one ordered chain of sync work.
                WorkManager.getInstance(ImportService.getContext(importService))
                        .enqueueUniqueWork("manual_sync_podcasts", ExistingWorkPolicy.APPEND, syncRequest);
            }
            else {
                i = new Intent(ImportService.getContext(importService), UpdateActivity.class);
                Bundle extras = new Bundle();

                extras.putInt("podcastid", podcastId);

                i.putExtras(extras);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                importService.startActivity(i);
            }
        }
        catch(Exception ex) {
            // The exception may come from either the enqueue or the activity start, so
            // connectivity is tested again rather than assumed.
            if(HttpClient.isConnected(ImportService.getContext(importService))) {
                Data sourceData;
                OneTimeWorkRequest syncRequest;
                Data.Builder dataBuilder = new Data.Builder();

                dataBuilder.putBoolean("phone_episodes_sync", true);
                dataBuilder.putInt("podcastid", podcastId);

                sourceData = dataBuilder.build();

                syncRequest  = new OneTimeWorkRequest.Builder(SyncWorker.class)
                        .setInputData(sourceData)
                        .build();

                WorkManager.getInstance(ImportService.getContext(importService))
                        .enqueueUniqueWork("manual_sync_podcasts", ExistingWorkPolicy.APPEND, syncRequest);
            }
            else {
                // The phone gets an alert flag, the no-connection text and podcast_update_complete
                // set to true in one message.
                HashMap<String, Object> messageData = new HashMap<>();

                messageData.put("_alert_from_watch", true);
                messageData.put("message", importService.getString(R.string.notification_updates_no_connection));
                messageData.put("podcast_update_complete", true);

                AppActions.sendToPhone(ImportService.getContext(importService), messageData);
            }
        }
    }
}
