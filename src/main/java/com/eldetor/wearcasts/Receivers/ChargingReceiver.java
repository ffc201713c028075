/*
 * When power is connected, collects episodes to download and starts them once a network becomes
 * available. Episodes come from PlaylistStore when "pref_downloads_all_not_downloaded" is set. If
 * that yields none and auto-download is on, they come from EpisodeDao, minus those
 * PrefKeys.isExcluded rejects. A network request and a countdown then race. onAvailable cancels
 * the timer and runs NetworkSyncTask, while the timer releases the request and hands the list to
 * DownloadActivity. After the task, onDownloadsReady may open the download manager or post a
 * toast.
 */
package com.eldetor.wearcasts.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.eldetor.wearcasts.Activities.DownloadActivity;
import com.eldetor.wearcasts.Activities.DownloadManagerActivity;
import com.eldetor.wearcasts.R;

import tasks.NetworkSyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import o8.AppActions;
import data.EpisodeDao;
import data.PlaylistStore;

import q8.Episode;
import q8.Prefs;
import common.SystemServices;

import utils.AppUtils;
import utils.PrefKeys;

public class ChargingReceiver extends BroadcastReceiver {
    /**
     * Saved by onReceive so the later network, timer and task callbacks can use it.
     */
    private Context context;
    private ConnectivityManager.NetworkCallback networkCallback;
    private CountDownTimer timeoutTimer;
    /**
     * Set when the auto-download branch adds any episode; onDownloadsReady then does nothing.
     */
    private boolean autoDownloadQueued;

    private void startEpisodeDownload(List<Episode> episodes) {
        NetworkSyncTask task = new NetworkSyncTask(context, episodes);
        // When the task completes, its Void result is passed to onDownloadsReady.
        AppUtils.executeAsync(task, (unused) -> onDownloadsReady(unused));
    }

    private void showDownloadStartToast() {
        AppUtils.showToast(context, context.getString(R.string.alert_episode_download_start));
    }

    private void showDownloadStartToastLater() {
        AppUtils.showToast(context, context.getString(R.string.alert_episode_download_start));
    }

    private void onDownloadsReady(Void unused) {
        // Only lists without auto-queued episodes go past this check.
        if (!autoDownloadQueued) {
            try {
                // Opens the manager with auto_download if it is not already active and the
                // phone-download setting is on (default true). FLAG_ACTIVITY_NEW_TASK is needed
                // because a receiver context is not an activity.
                if (!Prefs.getBoolean(context, "download_manager_active") && Prefs.getBooleanOrDefault(context, "pref_download_show_manager_phone_download", true)) {
                    Intent intent = new Intent(context, DownloadManagerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("auto_download", true);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    // With the manager already active and the setting on, nothing more happens,
                    // not even the network-state update. Only with the setting off is a start
                    // toast posted.
                    if (Prefs.getBooleanOrDefault(context, "pref_download_show_manager_phone_download", true)) {
                        return;
                    }
                    // The toast is posted through the main handler so it runs on the UI thread.
                    AppUtils.getMainHandler().post(this::showDownloadStartToast);
                }

                AppUtils.updateNetworkState(context);
            } catch (Exception e) {
                // On any failure the start toast is still posted and the network state still
                // updated.
                AppUtils.getMainHandler().post(this::showDownloadStartToastLater);
                AppUtils.updateNetworkState(context);
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();
        // Every other action is ignored.
        if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            List<Episode> episodes = new ArrayList<>();

            if (Prefs.getBoolean(context, "pref_downloads_all_not_downloaded")) {
                episodes.addAll(PlaylistStore.getNotDownloaded(context));
            }

            // This path runs only when the first one found nothing and the preference, on by
            // default, allows it.
            if (episodes.size() == 0 && Prefs.getBooleanOrDefault(this.context, "pref_download_auto_download_missing", true)) {
                List<Episode> notDownloaded = EpisodeDao.getEpisodes(this.context, -1, 20);
                for (Episode episode : notDownloaded) {
                    // Each kept episode sets autoDownloadQueued and silent_downloads. A list where
                    // every episode is excluded sets neither.
                    if (!PrefKeys.isExcluded(this.context, episode)) {
                        episodes.add(episode);
                        autoDownloadQueued = true;
                        Prefs.putValue(this.context, "silent_downloads", true);
                    }
                }
            }

            // With nothing to download, no network is requested and no timer starts.
            if (episodes.size() > 0) {
                // Wait for a network; on timeout, hand the episodes to DownloadActivity
                timeoutTimer = new CountDownTimer(context.getResources().getInteger(R.integer.network_connection_timout_seconds_service) * 1000L, 1000) {
                    public void onTick(long millisUntilFinished) {}
                    public void onFinish() {
                        ConnectivityManager cm = SystemServices.getInstance().getConnectivityManager(context);
                        AppActions.releaseNetwork(cm, networkCallback);

                        try {
                            Map<String, Object> extras = new HashMap<>();
                            // Carries the same list that NetworkSyncTask would have received.
                            extras.put("episodes", episodes);
                            extras.put("phone_download", true);
                            extras.put("no_bluetooth", true);

                            context.startActivity(AppUtils.createIntent(ChargingReceiver.this.context, DownloadActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK, extras));
                        } catch (Exception e) {
                            // If DownloadActivity cannot be started, AppActions.downloadEpisodes
                            // takes the list directly.
                            AppActions.downloadEpisodes(context, episodes);
                        }
                    }
                };

                // onFinish reads this field when the timer fires, so the callback assigned here is
                // the one it releases.
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // Cancelling keeps the timeout from also sending the episodes to
                        // DownloadActivity.
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                        }

                        startEpisodeDownload(episodes);
                        // The request is released right after the download starts, which
                        // unregisters the callback after its first network.
                        AppActions.releaseNetwork(SystemServices.getInstance().getConnectivityManager(context), networkCallback);
                    }
                };

                // The request is made before the timer starts; if a network arrives first,
                // onAvailable cancels the timer.
                SystemServices.getInstance().getConnectivityManager(context).requestNetwork(AppActions.buildNetworkRequest(context), networkCallback);

                if (timeoutTimer != null) {
                    timeoutTimer.start();
                }

            }

        }
    }
}
