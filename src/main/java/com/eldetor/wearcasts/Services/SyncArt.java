/*
 * A WorkManager worker that waits for a network and then refreshes podcast art. doWork posts
 * creation of a SyncTimeoutTimer to the main thread, registers a network callback and returns
 * success at once; the sync itself starts later, either from the callback's onAvailable or from
 * the timer's onFinish when a connection is present. triggerSync makes sure the art directories
 * exist, then on a normal run deletes thumbnails, runs ArtSyncTask and continues in
 * onThumbnailTaskDone, while after an OPML import it starts one TimeFormatUtils task per episode.
 * The static accessors let SyncTimeoutTimer reach the worker's context, network callback, handler
 * and sync start.
 */
package com.eldetor.wearcasts.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.CountDownTimer;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.eldetor.wearcasts.Activities.MainActivity;
import com.eldetor.wearcasts.R;

import tasks.OpmlImportTask;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import o8.AppActions;
import data.EpisodeDao;
import data.PodcastQueries;

import q8.Episode;
import q8.Prefs;
import common.SystemServices;

import tasks.ArtSyncTask;
import o8.TimeFormatUtils;

import utils.AppUtils;
import app.media.util.NotificationHelper;
import utils.PrefKeys;

public class SyncArt extends Worker {
    /**
     * Main-thread handler used to post user messages from the network callback and the timer.
     */
    private final Handler handler = AppUtils.getMainHandler();
    private final Context context;
    /**
     * Assigned on the main thread by startTimeoutTimer and cancelled by onAvailable when a network
     * arrives first.
     */
    private CountDownTimer timeoutTimer;

    /**
     * Replaced on each doWork run; the previous callback is unregistered before the new one is
     * made.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    public SyncArt(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * Package-level accessors used by SyncTimeoutTimer, which holds this worker and calls them
     * from onFinish.
     */
    static Context getContext(SyncArt syncArt) {
        return syncArt.context;
    }

    static ConnectivityManager.NetworkCallback getNetworkCallback(SyncArt syncArt) {
        return syncArt.networkCallback;
    }

    static Handler getHandler(SyncArt syncArt) {
        return syncArt.handler;
    }

    static void startSync(SyncArt syncArt, boolean opmlImport) {
        syncArt.triggerSync(opmlImport);
    }

    private void startTimeoutTimer(boolean opmlImport) {
        // Duration is the network_connection_timout_seconds resource times 1000, ticking each
        // second; a value of 30 gives 30000 ms.
        timeoutTimer = new SyncTimeoutTimer(SyncArt.this, context.getResources().getInteger(R.integer.network_connection_timout_seconds) * 1000L, 1000, opmlImport).start();
    }


    @Override
    public Result doWork() {

        // True when the run follows an OPML import, which suppresses the user messages and changes
        // the sync path.
        boolean opmlImport = getInputData().getBoolean("opml_import", false);

        AppActions.unregisterNetworkCallback(SystemServices.getInstance().getConnectivityManager(context), networkCallback);
        // create the network-connection countdown timer on the main thread
        AppUtils.getMainHandler().post(() -> startTimeoutTimer(opmlImport));


        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {

                // Unregistered first so later network changes do not start the sync again.
                AppActions.unregisterNetworkCallback(SystemServices.getInstance().getConnectivityManager(context), networkCallback);

                if (!opmlImport) {
                    handler.post(this::showSyncStarted);
                }

                // cancel timeout timer
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }

                triggerSync(opmlImport);

            }

            private void showSyncStarted() {
                AppUtils.showMessage(context, context.getString(R.string.alert_sync_started));
            }
        };

        // wait for an available network
        SystemServices.getInstance().getConnectivityManager(context).requestNetwork(AppActions.buildNetworkRequest(), networkCallback);

        if (timeoutTimer != null)
            timeoutTimer.start();


        // Returns success without waiting; the sync runs later from the network callback or the
        // timer.
        return Result.success();


    }

    private void triggerSync(boolean opmlImport) {


        // When true, onThumbnailTaskDone skips the per-episode sync and the finished notification.
        boolean periodicSync = getInputData().getBoolean("periodic_sync", false);


        // This list drives the missing-art refresh on OPML import and sets the notification delay
        // later.
        List<Episode> playlists = PodcastQueries.getEpisodes(context, true);

        if (opmlImport) {
                for (Episode playlist : playlists) {
                    // Only entries whose channel has no thumbnail URL get their podcast info
                    // updated.
                    if (playlist.getChannel().getThumbnailUrl() == null) {
                        AppActions.updatePodcastInfo(context, playlist.getChannel(), playlist.getPodcastId(), 0);
                    }
                }
        }

        // make sure art directories exists
        File sourceArtPath = new File(PrefKeys.getSourceArtPath(context));
        File thumbArtPath = new File(PrefKeys.getThumbnailArtPath(context));

        if (!thumbArtPath.exists())
            thumbArtPath.mkdirs();

        if (!sourceArtPath.exists())
            sourceArtPath.mkdirs();

        // A normal run first sends the "_delete_thumbs" session command, then runs ArtSyncTask and
        // continues in onThumbnailTaskDone.
        if (!opmlImport) {

            // delete episode thumbnails
            HashMap<String, Object> session = new HashMap<>();
            session.put("_delete_thumbs", true);
            AppActions.sendCommand(context, session);

            AppUtils.executeAsync(new ArtSyncTask(context), _v -> onThumbnailTaskDone(periodicSync, playlists));

        } else {
            // The OPML branch queries the list again and starts one TimeFormatUtils task per
            // entry.
            for (Episode updateEpisode  : PodcastQueries.getEpisodes(context, true)) {
                AppUtils.executeAsync(new TimeFormatUtils(context, updateEpisode), v -> onThumbnailUpdated());
            }
        }


    }

    private void onPrimaryTaskDone() { }

    private void onThumbnailTaskDone(boolean periodicSync, List<Episode> playlists) {

        // OpmlImportTask runs after ArtSyncTask on every normal run, periodic or not.
        AppUtils.executeAsync(new OpmlImportTask(context), _v -> onPrimaryTaskDone());

        if (!periodicSync) {


            for (Episode playlist : EpisodeDao.getAllEpisodes(context)) {

                // Entries whose channel has no thumbnail URL are skipped.
                if (playlist.getChannel().getThumbnailUrl() == null) continue;

                AppUtils.executeAsync(new TimeFormatUtils(context, playlist), v -> onThumbnailSynced());
            }

            final NotificationManagerCompat notificationManager = NotificationHelper.getNotificationManager(context);
            Intent mainActivityIntent = new Intent(context, MainActivity.class);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


            // The channel id, package name plus ".syncart", must match the id passed to the
            // notification builder below.
            NotificationChannel channel = new NotificationChannel(context.getPackageName() + ".syncart", context.getString(R.string.notification_channel_sync_art), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            final NotificationCompat.Builder notificationBuilder = NotificationHelper.getNotificationBuilder(context, context.getPackageName() + ".syncart")
                    .setContentIntent(PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .setLocalOnly(true)
                    .setContentTitle(context.getString(R.string.alert_sync_art_finished));

            // The notification is delayed 2000 ms per entry of the list from triggerSync; five
            // entries delay it 10000 ms. Its id is the sync_art_notification resource.
            AppUtils.getMainHandler().postDelayed(() -> notificationManager.notify(context.getResources().getInteger(R.integer.sync_art_notification), notificationBuilder.build()), playlists.size() * 2000L);

        }

        // Recorded on every call, periodic or not, as Date.toString().
        Prefs.putString(context, "last_thumbnail_sync_date", new Date().toString());

    }

    private void onThumbnailSynced() {

    }

    private void onThumbnailUpdated() {
    }


}
