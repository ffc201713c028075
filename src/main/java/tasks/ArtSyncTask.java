package tasks;

import android.content.Context;

import app.media.util.ArtworkLoader;

import data.PodcastQueries;

import java.util.concurrent.Callable;

import o8.TimeFormatUtils;
import q8.Episode;

/**
 * The artwork sync (SyncArt): each subscribed podcast's thumbnail is deleted and downloaded again from its feed's
 * artwork URL. Gives true when every podcast with an artwork URL got its file.
 */
public class ArtSyncTask implements Callable<Boolean> {
    private final Context context;

    public ArtSyncTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Boolean call() {
        boolean complete = true;
        for (Episode podcast : PodcastQueries.getPodcasts(context)) {
            if (podcast.getChannel() == null || podcast.getChannel().getThumbnailUrl() == null) {
                continue;
            }
            ArtworkLoader.deleteLogoFile(context, podcast.getPodcastId(), 0);
            complete &= new TimeFormatUtils(context, podcast).call();
        }
        return complete;
    }
}
