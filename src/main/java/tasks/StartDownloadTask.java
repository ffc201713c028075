package tasks;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import app.media.util.AppFiles;

import data.EpisodeDao;

import java.io.File;
import java.util.concurrent.Callable;

import q8.Episode;

/**
 * Starts (or starts again) the download of an episode on the watch: DownloadManager fetches its media URL into the
 * episode's file (AppFiles.getEpisodeFilePath), and the episode's row keeps the download's id and pending status.
 */
public class StartDownloadTask implements Callable<Void> {
    private final Context context;
    private final Episode episode;

    public StartDownloadTask(Context context, Episode episode) {
        this.context = context.getApplicationContext();
        this.episode = episode;
    }

    @Override
    public Void call() {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (episode.getMediaUrl() == null || downloadManager == null) {
            return null;
        }
        // An earlier download of the episode and what it left are dropped first.
        if (episode.getDownloadId() > 0) {
            downloadManager.remove(episode.getDownloadId());
        }
        File file = AppFiles.getEpisodeFile(context, episode);
        if (file.exists()) {
            file.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(episode.getMediaUrl().toString()));
        request.setTitle(episode.getTitle());
        if (episode.getPodcast() != null) {
            request.setDescription(episode.getPodcast().getTitle());
        }
        request.setDestinationInExternalFilesDir(context, null, AppFiles.getEpisodeFilePath(context, episode.getEpisodeId()));
        long downloadId = downloadManager.enqueue(request);

        episode.setDownloadId((int) downloadId);
        episode.setDownloadStatus(DownloadManager.STATUS_PENDING);
        ContentValues values = new ContentValues();
        values.put("download_id", downloadId);
        values.put("download_status", DownloadManager.STATUS_PENDING);
        EpisodeDao.update(context, episode, values);
        return null;
    }
}
