package tasks;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.FeedParser;

import data.PodcastQueries;

import java.util.concurrent.Callable;

import q8.Episode;

/**
 * Completes imported podcasts from their feeds: a podcast that came in by OPML or from the phone with only a title
 * and feed URL gets the feed's title, description, site and artwork URLs (FeedParser). With refreshAll every
 * podcast is read again (the nightly maintenance); else only those lacking a description or artwork.
 */
public class OpmlImportTask implements Callable<Void> {
    private final Context context;
    private final boolean refreshAll;

    public OpmlImportTask(Context context) {
        this(context, false);
    }

    public OpmlImportTask(Context context, boolean refreshAll) {
        this.context = context.getApplicationContext();
        this.refreshAll = refreshAll;
    }

    @Override
    public Void call() {
        for (Episode podcast : PodcastQueries.getPodcasts(context)) {
            Feed known = podcast.getChannel();
            if (known == null || known.getRssUrl() == null) {
                continue;
            }
            if (!refreshAll && known.getThumbnailUrl() != null && !TextUtils.isEmpty(known.getDescription())) {
                continue;
            }
            Feed feed;
            try {
                feed = FeedParser.parseFeedWithFallbackTitle(known.getTitle(), known.getRssUrl().toString());
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            ContentValues values = new ContentValues();
            if (!TextUtils.isEmpty(feed.getTitle())) {
                values.put("title", feed.getTitle());
            }
            if (!TextUtils.isEmpty(feed.getDescription())) {
                values.put("description", feed.getDescription());
            }
            if (feed.getLink() != null) {
                values.put("site_url", feed.getLink().toString());
            }
            if (feed.getImageUrl() != null) {
                values.put("thumbnail_url", feed.getImageUrl().toString());
            }
            if (values.size() > 0) {
                PodcastQueries.update(context, values, podcast.getPodcastId());
            }
        }
        return null;
    }
}
