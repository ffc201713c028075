package tasks;

import com.eldetor.wearcastslibrary.EpisodeParser;

import java.util.concurrent.Callable;

import util.PodcastItem;

/**
 * Whether a podcast's feed holds an episode: 1 when it does, 0 when not.
 */
public class CheckEpisodesTask implements Callable<Integer> {
    private final PodcastItem podcast;

    public CheckEpisodesTask(PodcastItem podcast) {
        this.podcast = podcast;
    }

    @Override
    public Integer call() {
        return EpisodeParser.parseEpisodes(podcast.info, 1).size();
    }
}
