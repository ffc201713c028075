package tasks;

import app.task.LoadStationTask;

import com.eldetor.wearcastslibrary.ItemInfo;

import java.util.concurrent.Callable;

import util.PodcastItem;

/**
 * Reads a podcast's channel from its feed (LoadStationTask), with the title given when the feed has none.
 */
public class FetchPodcastTask implements Callable<PodcastItem> {
    private final LoadStationTask task;

    public FetchPodcastTask(String title, String link) {
        this.task = new LoadStationTask(title, link);
    }

    @Override
    public PodcastItem call() {
        ItemInfo podcast = new ItemInfo();
        podcast.setCallback(task.call());
        return new PodcastItem(podcast);
    }
}
