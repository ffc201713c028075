/*
 * Times out the wait for a network before a full update. On finish it releases the network
 * request. It then queues a phone_update SyncWorker run if HttpClient reports a connection, or
 * opens UpdateActivity otherwise. If either throws, it rechecks the connection and either queues
 * the run or sends the phone a no-connection alert.
 */
package com.eldetor.wearcasts.Services;

import android.content.Intent;
import android.os.CountDownTimer;

import androidx.work.Data;

import com.eldetor.wearcasts.Activities.UpdateActivity;
import com.eldetor.wearcasts.R;

import java.util.HashMap;

import o8.AppActions;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import common.SystemServices;

import utils.HttpClient;

class UpdateTimer extends CountDownTimer {
    final ImportService importService;

    /**
     * Only millisInFuture matters in practice, since onTick is empty.
     */
    UpdateTimer(ImportService importService, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.importService = importService;
    }

    @Override
    public void onTick(long l) {

    }

    @Override
    public void onFinish() {
        AppActions.releaseNetwork(SystemServices.getInstance().getConnectivityManager(ImportService.getContext(importService)), ImportService.getNetworkCallback(importService));

        Intent i;

        try {
            if(HttpClient.isConnected(ImportService.getContext(importService))) {
                OneTimeWorkRequest syncRequest  = new OneTimeWorkRequest.Builder(SyncWorker.class)
                        .setInputData(new Data.Builder().putBoolean("phone_update", true).build())
                        .build();

                WorkManager.getInstance(ImportService.getContext(importService)).enqueue(syncRequest);
            }
            else {
                i = new Intent(ImportService.getContext(importService), UpdateActivity.class);
                // No extras are added, unlike the per-podcast timer, so UpdateActivity receives no
                // podcastid.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NEW_TASK is needed because the start comes from a service context.
                importService.startActivity(i);
            }
        }
        catch(Exception ex) {
            // The connection is tested again because the exception may have come from either the
            // enqueue or the activity start.
            if(HttpClient.isConnected(ImportService.getContext(importService))) {
                OneTimeWorkRequest syncRequest  = new OneTimeWorkRequest.Builder(SyncWorker.class)
                        .setInputData(new Data.Builder().putBoolean("phone_update", true).build())
                        .build();

                WorkManager.getInstance(ImportService.getContext(importService)).enqueue(syncRequest);
            }
            else {
                HashMap<String, Object> messageData = new HashMap<>();

                // Same three keys as the per-podcast timer's phone alert, with
                // podcast_update_complete set to true.
                messageData.put("_alert_from_watch", true);
                messageData.put("message", importService.getString(R.string.notification_updates_no_connection));
                messageData.put("podcast_update_complete", true);

                AppActions.sendToPhone(ImportService.getContext(importService), messageData);
            }
        }
    }
}
