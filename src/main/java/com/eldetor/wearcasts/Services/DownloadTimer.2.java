package com.eldetor.wearcasts.Services;

import android.content.Intent;
import android.os.CountDownTimer;

import com.eldetor.wearcasts.Activities.DownloadActivity;

import java.util.HashMap;
import java.util.List;

import o8.AppActions;

import q8.Episode;
import common.SystemServices;

import utils.AppUtils;

class DownloadTimer extends CountDownTimer {
    final Maintenance maintenance;
    final List<Episode> episodes;

    DownloadTimer(Maintenance maintenance, long countDownTotal, long countDownInterval, List<Episode> episodes) {
        super(countDownTotal, countDownInterval);
        this.maintenance = maintenance;
        this.episodes = episodes;
    }

    /**
     * Only the end of the countdown matters.
     */
    @Override
    public void onTick(long millisUntilFinished) {}

    @Override
    public void onFinish() {
        // The timeout passed without a network, so the pending request is released before falling
        // back.
        AppActions.releaseNetwork(SystemServices.getInstance().getConnectivityManager(Maintenance.getContext(this.maintenance)), Maintenance.getDownloadCallback(this.maintenance));

        try {
            HashMap<String, Object> data = new HashMap<>();
            data.put("episodes", episodes);
            data.put("no_bluetooth", true);
            Maintenance.getContext(this.maintenance).startActivity(AppUtils.getIntent(Maintenance.getContext(this.maintenance), DownloadActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK, data));
        } catch(Exception e) {
            // If the activity cannot be started, the episodes are downloaded directly instead.
            AppActions.downloadEpisodes(Maintenance.getContext(this.maintenance), episodes);
        }
    }
}
