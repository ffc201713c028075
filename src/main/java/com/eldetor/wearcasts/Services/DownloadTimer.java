/*
 * Acts as the timeout half of a wait for a network: a countdown whose only work is in onFinish,
 * which drops the pending network request and sends the episode list on. Either ImportService or
 * Maintenance owns it, and each path reads its context and network callback from that owner.
 */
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
import utils.HttpClient;

/**
 * When time runs out, episodes go to DownloadActivity with phone_download set. If starting it
 * throws, episodes download here when HttpClient.canDownload allows; otherwise
 * AppActions.sendEpisodes handles them.
 * Made by Maintenance instead, the activity gets no_bluetooth set, and if starting it throws the
 * episodes are downloaded directly.
 */
class DownloadTimer extends CountDownTimer {
    final ImportService importService;
    final List episodes;
    /** Set (and importService null) when Maintenance made the timer. */
    Maintenance maintenance;

    /**
     * The tick interval only matters to CountDownTimer; onTick does nothing, so just
     * millisInFuture decides when onFinish runs.
     */
    DownloadTimer(ImportService importService, long millisInFuture, long countDownInterval, List episodes) {
        super(millisInFuture, countDownInterval);

        this.importService = importService;
        this.episodes = episodes;
    }

    /**
     * Chains to the ImportService constructor with null, so importService stays null for the whole
     * life of a timer made by Maintenance.
     */
    DownloadTimer(Maintenance maintenance, long countDownTotal, long countDownInterval, List<Episode> episodes) {
        this((ImportService) null, countDownTotal, countDownInterval, episodes);
        this.maintenance = maintenance;
    }

    @Override
    public void onTick(long l) {

    }

    @Override
    public void onFinish() {
        // This check must stay first: on the Maintenance path importService is null, and every
        // line below reads its context or callback.
        if (maintenance != null) {
            onMaintenanceFinish();
            return;
        }
        // The network is released before any fallback runs, since the wait for it has ended either
        // way.
        AppActions.releaseNetwork(SystemServices.getInstance().getConnectivityManager(ImportService.getContext(importService)), ImportService.getNetworkCallback(importService));

        try {
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("episodes", episodes);
            extras.put("phone_download", true);

            importService.startActivity(
                    AppUtils.buildIntent(
                            ImportService.getContext(importService),
                            DownloadActivity.class,
                            Intent.FLAG_ACTIVITY_NEW_TASK,
                            extras
                    )
            );
        }
        catch(Exception ex) {
            if(HttpClient.canDownload(ImportService.getContext(importService))) {
                ImportService.downloadEpisodes(importService, episodes);
            }
            else {
                AppActions.sendEpisodes(ImportService.getContext(importService), episodes);
            }
        }
    }

    private void onMaintenanceFinish() {
        // Uses the callback that Maintenance holds, not the ImportService one, since this timer
        // was paired with that request.
        AppActions.releaseNetwork(SystemServices.getInstance().getConnectivityManager(Maintenance.getContext(this.maintenance)), Maintenance.getDownloadCallback(this.maintenance));

        try {
            HashMap<String, Object> data = new HashMap<>();
            data.put("episodes", episodes);
            data.put("no_bluetooth", true);
            Maintenance.getContext(this.maintenance).startActivity(AppUtils.getIntent(Maintenance.getContext(this.maintenance), DownloadActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK, data));
        } catch(Exception e) {
            // Unlike the ImportService path, no connectivity check is made here before
            // downloading.
            AppActions.downloadEpisodes(Maintenance.getContext(this.maintenance), episodes);
        }
    }
}
