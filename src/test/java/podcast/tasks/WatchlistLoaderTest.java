/*
 * Checks the phone's watchlist loader against a small database that is rebuilt before each test:
 * three followed podcasts, each with one latest episode of known date and new flag, plus watchlist
 * preferences reset. follow() subscribes through the subscription store and then inserts the
 * episode row directly, so the rows look as the sync leaves them. titles() runs a loader and
 * reduces its result to podcast titles. The tests check order, per-item fields and the remembered
 * feed URL set, then vary the sort, new-only, title-filter and auto-update preferences.
 */
package podcast.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.DatabaseHelper;
import app.download.SubscriptionStore;
import data.Database;

/** The phone's watchlist, listed from rows written the way the watchlist sync writes them. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistLoaderTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Relies on the cleared tables and reset sqlite_sequence: right after subscribing, the
     * subscription count equals the new podcast's id, so the episode's pid points at it (the first
     * call gives 1, the third gives 3).
     */
    private void follow(String title, String pubDate, int isNew) {
        Feed feed = new Feed();
        feed.setTitle(title);
        feed.setFeedUrl("http://localhost:8765/" + title.toLowerCase() + ".xml");
        feed.setLink("http://localhost:8765/" + title.toLowerCase());
        feed.setImageUrl("http://localhost:8765/" + title.toLowerCase() + ".png");
        ItemInfo podcast = new ItemInfo();
        podcast.setCallback(feed);
        SubscriptionStore.subscribe(context, podcast);
        // Rewrites every row on each call, but a row's value depends only on its id (one day per
        // id past the base date), so repeating it is harmless; after all three calls Birds (id 1)
        // was added first and Cars (id 3) last.
        DatabaseHelper.open(context).getDatabase().execSQL("UPDATE tbl_podcasts SET dateAdded = datetime('2025-01-01', id || ' days')");
        ContentValues episode = new ContentValues();
        episode.put("pid", SubscriptionStore.getSubscriptionCount(context));
        episode.put("title", title + " latest");
        episode.put("mediaurl", "http://localhost:8765/" + title.toLowerCase() + ".mp3");
        episode.put("pubDate", pubDate);
        episode.put("new", isNew);
        Database.getInstance(context).insertEpisode(episode);
    }

    @Before
    public void rows() {
        SQLiteDatabase db = DatabaseHelper.open(context).getDatabase();
        db.delete("tbl_podcast_episodes", null, null);
        db.delete("tbl_podcasts", null, null);
        // Resets the autoincrement counters, so the podcasts get ids 1, 2 and 3 in follow order;
        // without this, the pid computed in follow() would miss.
        db.delete("sqlite_sequence", null, null);
        // Episode dates put Apples latest, then Birds, then Cars earliest, and only Cars is new,
        // so date order, title order and added order can be told apart in most cases.
        follow("Birds", "2025-06-01 08:00:00", 0);
        follow("Apples", "2025-06-10 08:00:00", 0);
        follow("Cars", "2025-05-01 08:00:00", 1);
        // Default sort, all podcasts shown, and auto update off so that the loader itself stores
        // the feed URL set the first test reads.
        PrefsHelper.remove(context, "pref_watchlist_sort_order");
        PrefsHelper.putValue(context, "pref_watchlist_show_new", false);
        PrefsHelper.putValue(context, "pref_watchlist_auto_update", false);
    }

    private List<String> titles(String filter) throws Exception {
        List<ItemInfo> items = PhoneTasksTest.runAsync(filter == null ? new WatchlistLoader(context) : new WatchlistLoader(context, filter));
        return items.stream().map(i -> i.getCallback().getTitle()).collect(Collectors.toList());
    }

    @Test
    public void watchlistIsListedNewestFirstAndItsFeedsRemembered() throws Exception {
        List<ItemInfo> items = PhoneTasksTest.runAsync(new WatchlistLoader(context));

        // Newest latest episode first: Apples' episode date beats Birds', and Cars' is the
        // earliest.
        assertEquals(List.of("Apples", "Birds", "Cars"), items.stream().map(i -> i.getCallback().getTitle()).collect(Collectors.toList()));
        ItemInfo apples = items.get(0);
        assertEquals(2, apples.getPages());
        assertEquals(2, apples.getWidth());
        assertEquals("http://localhost:8765/apples.xml", apples.getCallback().getFeedUrl().toString());
        assertEquals("http://localhost:8765/apples", apples.getCallback().getLink().toString());
        assertEquals("http://localhost:8765/apples.png", apples.getCallback().getImageUrl().toString());
        // The tagline carries the latest episode's pubDate string exactly as it was stored.
        assertEquals("2025-06-10 08:00:00", apples.getTagline());
        assertFalse(apples.getPurchased());
        // getPurchased follows the episode's new flag: Cars was followed with new = 1, the others
        // with 0.
        assertTrue(items.get(2).getPurchased());
        SharedPreferences watchlist = context.getSharedPreferences("watchlist", 0);
        assertEquals(Set.of("http://localhost:8765/apples.xml", "http://localhost:8765/birds.xml", "http://localhost:8765/cars.xml"),
                watchlist.getStringSet("watchlist_rss_urls", null));
    }

    @Test
    public void sortOrdersNewOnlyAndTitleFilter() throws Exception {
        PrefsHelper.putValue(context, "pref_watchlist_sort_order", "2");
        assertEquals(List.of("Apples", "Birds", "Cars"), titles(null));
        PrefsHelper.putValue(context, "pref_watchlist_sort_order", "4");
        assertEquals(List.of("Cars", "Birds", "Apples"), titles(null));
        PrefsHelper.putValue(context, "pref_watchlist_sort_order", "6");
        // Code 6 matches the added order, latest first (Cars id 3, Apples 2, Birds 1); with this
        // data, code 2's result fits both title order and newest-episode order, and code 4's fits
        // both reversed.
        assertEquals(List.of("Cars", "Apples", "Birds"), titles(null));
        // 1: new episodes first, then by date
        PrefsHelper.putValue(context, "pref_watchlist_sort_order", "1");
        // Cars is the only new podcast, so it leads; the other two fall back to date order, Apples
        // before Birds.
        assertEquals(List.of("Cars", "Apples", "Birds"), titles(null));

        PrefsHelper.putValue(context, "pref_watchlist_show_new", true);
        assertEquals(List.of("Cars"), titles(null));
        // a filter ignores the new-only setting and sorts by title
        assertEquals(List.of("Birds", "Cars"), titles("r"));
        // No title contains the text, so the result is empty; it does not fall back to the whole
        // list.
        assertEquals(List.of(), titles("zebra"));

        // with auto update on, the remembered feeds are the sync's business
        PrefsHelper.putValue(context, "pref_watchlist_auto_update", true);
        // commit() writes synchronously, so the load below starts with no remembered URLs.
        context.getSharedPreferences("watchlist", 0).edit().clear().commit();
        titles(null);
        // With auto update on, the loader leaves the set unwritten.
        assertFalse(context.getSharedPreferences("watchlist", 0).contains("watchlist_rss_urls"));
    }
}
