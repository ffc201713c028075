package r8;

import android.content.Context;

import app.media.util.AppFiles;

import com.eldetor.wearcasts.R;

import java.util.concurrent.Callable;

import data.EpisodeDao;
import q8.Episode;

/**
 * Checks the downloads (Maintenance, before it queues the episodes not downloaded): an episode recorded as downloaded
 * whose file is gone is set back to not downloaded, so it is queued again.
 */
public class DownloadCheckTask implements Callable<Void> {
    private final Context context;

    public DownloadCheckTask(Context context) {
        this.context = context;
    }

    @Override
    public Void call() {
        int notDownloaded = context.getResources().getInteger(R.integer.download_status_not_downloaded);
        for (Episode episode : EpisodeDao.getDownloadedEpisodes(context)) {
            if (!AppFiles.hasEpisodeFile(context, episode))
                EpisodeDao.updateValue(context, episode.getEpisodeId(), "download_status", notDownloaded);
        }
        return null;
    }
}
