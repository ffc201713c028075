/*
 * Loads watchlist rows by joining podcasts with their episodes and turns each row into an ItemInfo
 * with an attached Feed. Without a title filter, the order comes from the sort-order preference,
 * and rows can be limited to new episodes. With a filter, podcasts whose title contains the text
 * are listed by title. When auto-update is off, the feed URLs seen are saved to the watchlist
 * preferences. Sort order 0 adds an in-memory sort by tagline date.
 */
package podcast.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import app.database.DatabaseHelper;
import app.download.SubscriptionStore;

public final class WatchlistLoader implements Callable<List<ItemInfo>> {
    private final Context context;
    /**
     * Null or empty means no title filter.
     */
    private final String filterTitle;

    public WatchlistLoader(Context context) {
        this.context = context;
        filterTitle = null;
    }

    public WatchlistLoader(Context context, String filterTitle) {
        this.context = context;
        this.filterTitle = filterTitle;
    }

    @Override
    public List<ItemInfo> call() {
        String subscribedSort = "ORDER BY tbl_podcasts.sort_order";
        String startupOrder = context.getString(R.string.pref_watchlist_sort_order_def);
        // The stored order falls back to the number held in the pref_watchlist_sort_order_def
        // string resource.
        int sortOrder = PrefsHelper.getIntLenient(context, "pref_watchlist_sort_order", Integer.parseInt(startupOrder));
        Cursor cursor;
        List<ItemInfo> items;

        if (TextUtils.isEmpty(filterTitle)) {
            String query = "SELECT tbl_podcasts.id,tbl_podcasts.title,tbl_podcasts.url,tbl_podcasts.thumbnail_url,tbl_podcast_episodes.id,tbl_podcast_episodes.new,tbl_podcasts.site_url "
                    .concat("FROM tbl_podcasts ")
                    .concat("JOIN tbl_podcast_episodes ")
                    .concat("ON tbl_podcasts.id = tbl_podcast_episodes.pid ")
                    .concat(PrefsHelper.getBoolean2(context, "pref_watchlist_show_new") ? "WHERE tbl_podcast_episodes.new = 1 " : "");

            // Values 2 to 6 choose a fixed ORDER BY. Any other value, including 0 and 1, puts new
            // episodes first and then sorts by publication date, newest first.
            switch (sortOrder) {
                case 2: query = query.concat("ORDER BY tbl_podcasts.title ASC"); break;
                case 3: query = query.concat(subscribedSort); break;
                case 4: query = query.concat("ORDER BY tbl_podcasts.title DESC"); break;
                case 5: query = query.concat("ORDER BY tbl_podcasts.dateAdded ASC"); break;
                case 6: query = query.concat("ORDER BY tbl_podcasts.dateAdded DESC"); break;
                default: query = query.concat("ORDER BY tbl_podcast_episodes.new DESC, tbl_podcast_episodes.pubDate DESC"); break;
            }

            cursor = DatabaseHelper.open(context).getDatabase().rawQuery(query, null);
        } else {
            String query = "SELECT tbl_podcasts.id,tbl_podcasts.title,tbl_podcasts.url,tbl_podcasts.thumbnail_url,tbl_podcast_episodes.id,tbl_podcast_episodes.new,tbl_podcasts.site_url "
                    .concat("FROM tbl_podcasts ")
                    .concat("JOIN tbl_podcast_episodes ")
                    .concat("ON tbl_podcasts.id = tbl_podcast_episodes.pid ")
                    .concat("WHERE tbl_podcasts.title LIKE ? ")
                    .concat("ORDER BY tbl_podcasts.title ASC");
            // The filter is bound as a parameter wrapped in percent signs, so "tech" matches any
            // title containing it. A % or _ inside the filter still acts as a LIKE wildcard.
            cursor = DatabaseHelper.open(context).getDatabase().rawQuery(query, new String[]{"%".concat(filterTitle).concat("%")});
        }

        if (cursor.moveToFirst()) {
            items = new ArrayList<>(cursor.getCount());
            List<String> subscribedRssUrls = new ArrayList<>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                ItemInfo itemInfo = new ItemInfo();
                // Column positions follow the SELECT list: the podcast id at 0 goes into setPages,
                // the episode id at 4 into setWidth and the new flag at 5 into setPurchased.
                // Columns 1, 2, 3 and 6 fill the Feed.
                itemInfo.setPages(cursor.getInt(0));
                Feed feed = new Feed();
                feed.setTitle(cursor.getString(1));
                feed.setFeedUrl(cursor.getString(2));
                feed.setLink(cursor.getString(6));
                feed.setImageUrl(cursor.getString(3));
                itemInfo.setCallback(feed);
                itemInfo.setWidth(cursor.getInt(4));
                itemInfo.setPurchased(cursor.getInt(5) == 1);
                subscribedRssUrls.add(cursor.getString(2));
                items.add(itemInfo);
                // The tagline is looked up by podcast id and set only when non-empty.
                String tagline = SubscriptionStore.getTagline(context, itemInfo.getPages());
                if (!TextUtils.isEmpty(tagline)) {
                    itemInfo.setTagline(tagline);
                }
                cursor.moveToNext();
            }

            // The URL set is stored only when auto-update is off, and duplicate URLs from several
            // episode rows collapse in the HashSet. With no rows, the stored set is left
            // unchanged.
            if (!PrefsHelper.getBoolean2(context, "pref_watchlist_auto_update")) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("watchlist", 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("watchlist_rss_urls");
                editor.putStringSet("watchlist_rss_urls", new HashSet<>(subscribedRssUrls));
                editor.apply();
            }
        } else {
            items = new ArrayList<>();
        }
        cursor.close();
        // Only order 0 sorts by tagline, newest first. An exception during the sort is swallowed
        // and the list is returned in whatever order it has then.
        if (sortOrder == 0 && !items.isEmpty()) {
            try {
                items.sort((item1, item2) -> compareByDate(item1, item2));
            } catch (Exception e) { }
        }
        return items;
    }

    private static int compareByDate(ItemInfo first, ItemInfo second) {
        return com.eldetor.wearcastslibrary.DateUtils.parseDateTime(second.getTagline()).compareTo(
                com.eldetor.wearcastslibrary.DateUtils.parseDateTime(first.getTagline()));
    }
}
