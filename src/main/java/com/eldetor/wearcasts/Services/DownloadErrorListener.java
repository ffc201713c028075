package com.eldetor.wearcasts.Services;

import V.A_2;
import V.C_2;

import app.media.util.WearCastsUtils;
import app.download.DownloadHelper;

class DownloadErrorListener implements C_2.d_2 {

    final boolean isPremium;
    final boolean autoDownloadEnabled;
    final boolean wifiOnly;
    final boolean onWifi;
    final String episodeTitle;
    final String mediaUrl;
    final int episodeId;
    final SyncService syncService;

    DownloadErrorListener(
            SyncService syncService,
            boolean isPremium,
            boolean autoDownloadEnabled,
            boolean wifiOnly,
            boolean onWifi,
            String episodeTitle,
            String mediaUrl,
            int episodeId) {
        this.syncService = syncService;
        this.isPremium = isPremium;
        this.autoDownloadEnabled = autoDownloadEnabled;
        this.wifiOnly = wifiOnly;
        this.onWifi = onWifi;
        this.episodeTitle = episodeTitle;
        this.mediaUrl = mediaUrl;
        this.episodeId = episodeId;
    }

    @Override
    public void Q(A_2 error) {
        if (this.isPremium && this.autoDownloadEnabled && (!this.wifiOnly || this.onWifi)) {
            // log the player error details before queueing the download
            WearCastsUtils.logDebug(this.syncService.context, "player error title", this.episodeTitle);
            WearCastsUtils.logDebug(this.syncService.context, "player error message", error.getMessage());
            WearCastsUtils.logDebug(this.syncService.context, "player error code", error.f);

            DownloadHelper.enqueueDownload(this.syncService.context, this.episodeTitle, this.mediaUrl, this.episodeId);
        } else if (!this.isPremium && error.f != 2005) {
            DownloadHelper.enqueueDownload(this.syncService.context, this.episodeTitle, this.mediaUrl, this.episodeId);
        }
    }
}
