package g8;

import android.app.DownloadManager;
import android.content.Context;

import app.media.util.AppFiles;

import data.EpisodeDao;

import java.io.File;
import java.util.concurrent.Callable;

import q8.Episode;

/**
 * Empties the download queue: with cancelActive the pending, running and paused downloads are cancelled, with
 * clearFailed the failed ones are cleared; each leaves the DownloadManager, its partial file is deleted and its
 * episode is no longer downloaded (status 0). Made with the context alone (the periodic sync), it clears the failed
 * downloads, so the sync queues them again.
 */
public class PeriodicSyncTask implements Callable<Boolean> {
    private final Context context;
    private final boolean cancelActive;
    private final boolean clearFailed;

    public PeriodicSyncTask(Context context) {
        this(context, false, true);
    }

    public PeriodicSyncTask(Context context, boolean cancelActive, boolean clearFailed) {
        this.context = context.getApplicationContext();
        this.cancelActive = cancelActive;
        this.clearFailed = clearFailed;
    }

    @Override
    public Boolean call() {
        for (Episode episode : EpisodeDao.getAllEpisodes(context)) {
            int status = episode.getDownloadStatus();
            boolean active = status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PAUSED;
            if ((cancelActive && active) || (clearFailed && status == DownloadManager.STATUS_FAILED)) {
                episode.setDownloadStatus(0);
                EpisodeDao.cancelDownload(context, episode, true);
                File file = AppFiles.getEpisodeFile(context, episode);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        return true;
    }
}
