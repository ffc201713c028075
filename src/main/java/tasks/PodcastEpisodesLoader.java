/*
 * Wraps a single limited EpisodeDao.getPodcastEpisodes call in a Callable, with context, podcast
 * and limit fixed at construction.
 */
package tasks;

import android.content.Context;

import data.EpisodeDao;

import java.util.List;
import java.util.concurrent.Callable;

import q8.Episode;

/**
 * Loads a podcast's newest episodes, at most limit of them.
 */
public class PodcastEpisodesLoader implements Callable<List<Episode>> {
    private final Context context;
    private final int podcastId;
    private final int limit;

    public PodcastEpisodesLoader(Context context, int podcastId, int limit) {
        this.context = context.getApplicationContext();
        this.podcastId = podcastId;
        this.limit = limit;
    }

    @Override
    public List<Episode> call() {
        // Ordering and the handling of limit are left to EpisodeDao.
        return EpisodeDao.getPodcastEpisodes(context, podcastId, limit);
    }
}
