package app.task;

import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.FeedParser;

import java.util.concurrent.Callable;

/**
 * Hands on to FeedParser: reads a podcast's channel from its feed URL.
 */
public class LoadStationTask implements Callable<Feed> {
    private final String feedUrl;

    public LoadStationTask(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    @Override
    public Feed call() {
        return FeedParser.parseFeed(feedUrl);
    }
}
