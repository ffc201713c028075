package loaders;

import android.content.Context;
import android.text.TextUtils;

import app.media.util.AppFiles;
import app.task.DownloadImageTask;
import app.task.LoadStationTask;

import com.eldetor.wearcastslibrary.Feed;

import java.util.concurrent.Callable;

import q8.Episode;

/**
 * Fetches what the episode screen shows of the podcast of an episode that belongs to no subscribed podcast: the
 * podcast's artwork into the episode's logo file and, when the podcast has no title yet, the title and description
 * read from its feed.
 */
public class PodcastFetcher implements Callable<Void> {
    private final Context context;
    private final Episode episode;

    public PodcastFetcher(Context context, Episode episode) {
        this.context = context.getApplicationContext();
        this.episode = episode;
    }

    @Override
    public Void call() throws Exception {
        Feed podcast = episode.getPodcast();
        if (podcast == null) {
            return null;
        }
        if (TextUtils.isEmpty(podcast.getTitle()) && podcast.getRssUrl() != null) {
            Feed channel = new LoadStationTask(podcast.getRssUrl().toString()).call();
            if (channel != null) {
                podcast.setTitle(channel.getTitle());
                podcast.setDescription(channel.getDescription());
            }
        }
        new DownloadImageTask(podcast.getThumbnailUrl(), AppFiles.getLogoPathFor(context, episode)).call();
        return null;
    }
}
