/*
 * Queues a download of one episode when the player it listens to reports an error. The choice
 * rests on premium status, auto-download, Wi-Fi-only and current Wi-Fi state, all read when the
 * listener is built rather than when the error arrives.
 */
package com.eldetor.wearcasts.Services;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import app.media.util.WearCastsUtils;
import app.download.DownloadHelper;

class DownloadErrorListener implements Player.Listener {

    /**
     * SyncService.queueDownloads reads these four flags once before its loop, so every listener
     * made in one call shares the same values.
     */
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
    public void onPlayerError(PlaybackException error) {
        // Premium case: with wifiOnly true and onWifi false this test fails, and the else branch
        // is skipped as well, so nothing is queued.
        if (this.isPremium && this.autoDownloadEnabled && (!this.wifiOnly || this.onWifi)) {
            // log the player error details before queueing the download
            WearCastsUtils.logDebug(this.syncService.context, "player error title", this.episodeTitle);
            WearCastsUtils.logDebug(this.syncService.context, "player error message", error.getMessage());
            WearCastsUtils.logDebug(this.syncService.context, "player error code", error.errorCode);

            DownloadHelper.enqueueDownload(this.syncService.context, this.episodeTitle, this.mediaUrl, this.episodeId);
        } else if (!this.isPremium && error.errorCode != 2005) {
            DownloadHelper.enqueueDownload(this.syncService.context, this.episodeTitle, this.mediaUrl, this.episodeId);
        }
    }
}
