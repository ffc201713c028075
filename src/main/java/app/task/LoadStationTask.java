package app.task;

import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.FeedParser;

import java.util.concurrent.Callable;

/**
 * Hands on to FeedParser: reads a podcast's channel from its feed URL, with a title to use when the feed has none.
 */
public class LoadStationTask implements Callable<Feed> {
    private final String feedUrl;
    private String title;

    public LoadStationTask(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    public LoadStationTask(String title, String feedUrl) {
        this(feedUrl);
        this.title = title;
    }

    @Override
    public Feed call() {
        return FeedParser.parseFeedWithFallbackTitle(title, feedUrl);
    }
}
