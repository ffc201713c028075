package com.eldetor.wearcasts.Services;

import android.content.Intent;
import android.os.CountDownTimer;

import com.eldetor.wearcasts.Activities.DownloadActivity;

import java.util.HashMap;
import java.util.List;

import o8.AppActions;

import common.SystemServices;

import utils.AppUtils;
import utils.HttpClient;

/**
 * When time runs out, episodes go to DownloadActivity with phone_download set. If starting it
 * throws, episodes download here when HttpClient.canDownload allows; otherwise
 * AppActions.sendEpisodes handles them.
 */
class DownloadTimer extends CountDownTimer {
    final ImportService importService;
    /**
     * Raw List, passed unchanged to the activity extras and to both fallbacks.
     */
    final List episodes;

    DownloadTimer(ImportService importService, long millisInFuture, long countDownInterval, List episodes) {
        super(millisInFuture, countDownInterval);

        this.importService = importService;
        this.episodes = episodes;
    }

    @Override
    public void onTick(long l) {

    }

    @Override
    public void onFinish() {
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
}
