package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eldetor.wearcastslibrary.Feed;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseHelper;
import q8.Episode;

/**
 * The podcasts the watch is subscribed to (tbl_podcasts), each given as an Episode: its podcast id, title,
 * description, Feed (title, RSS, site and thumbnail URLs) and count of new episodes.
 */
public abstract class PodcastQueries {
    private static final String SELECT = "SELECT p.id, p.title, p.url, p.site_url, p.thumbnail_url, p.description, "
            + "(SELECT COUNT(*) FROM tbl_podcast_episodes AS e WHERE e.pid = p.id AND e.new = 1) AS new_count "
            + "FROM tbl_podcasts AS p ";

    private static SQLiteDatabase db(Context context) {
        return DatabaseHelper.getInstance(context).getDatabase();
    }

    private static List<Episode> query(Context context, String where, String... args) {
        List<Episode> podcasts = new ArrayList<>();
        try (Cursor cursor = db(context).rawQuery(SELECT + where, args)) {
            while (cursor.moveToNext()) {
                Episode podcast = new Episode();
                podcast.setPodcastId(cursor.getInt(0));
                podcast.setTitle(cursor.getString(1));
                podcast.setDescription(cursor.getString(5));
                podcast.setEpisodeCount(cursor.getInt(6));
                Feed feed = new Feed();
                feed.setTitle(cursor.getString(1));
                feed.setRssUrl(cursor.getString(2));
                feed.setSiteUrl(cursor.getString(3));
                feed.setThumbnailUrl(cursor.getString(4));
                feed.setDescription(cursor.getString(5));
                podcast.setChannel(feed);
                podcasts.add(podcast);
            }
        }
        return podcasts;
    }

    /**
     * The ORDER BY of the chosen podcasts sort order (pref_display_podcasts_sort_order, as sort_order_podcasts_values):
     * title A to Z 1 or Z to A 2, latest episode first 3, most new episodes first 4, else the manual order, then by title.
     */
    private static String orderBy(Context context) {
        switch (q8.Prefs.getInt(context, "pref_display_podcasts_sort_order",
                context.getResources().getInteger(com.eldetor.wearcasts.R.integer.default_podcasts_sort_by))) {
            case 1: return "ORDER BY p.title COLLATE NOCASE";
            case 2: return "ORDER BY p.title COLLATE NOCASE DESC";
            case 3: return "ORDER BY (SELECT MAX(e.pubDate) FROM tbl_podcast_episodes AS e WHERE e.pid = p.id) DESC, p.title COLLATE NOCASE";
            case 4: return "ORDER BY new_count DESC, p.title COLLATE NOCASE";
            default: return "ORDER BY p.sort_order, p.title COLLATE NOCASE";
        }
    }

    /** All podcasts, in the chosen sort order. */
    public static List<Episode> getPodcasts(Context context) {
        return query(context, orderBy(context));
    }

    /** The podcasts the watch's list shows: all, or while "hide empty podcasts" is on only those with episodes. */
    public static List<Episode> getListedPodcasts(Context context) {
        return !q8.Prefs.getBoolean(context, "pref_hide_empty", false) ? getPodcasts(context)
                : query(context, "WHERE EXISTS (SELECT 1 FROM tbl_podcast_episodes AS e WHERE e.pid = p.id) " + orderBy(context));
    }

    /** The podcast, or null when no podcast has the id. */
    public static Episode getPodcast(Context context, int podcastId) {
        List<Episode> podcasts = query(context, "WHERE p.id = ?", String.valueOf(podcastId));
        return podcasts.isEmpty() ? null : podcasts.get(0);
    }

    public static void updateField(Context context, int podcastId, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        update(context, values, podcastId);
    }

    public static void updateValue(Context context, int podcastId, String column, int value) {
        updateField(context, podcastId, column, value);
    }

    public static void update(Context context, ContentValues values, int podcastId) {
        db(context).update("tbl_podcasts", values, "id = ?", new String[]{String.valueOf(podcastId)});
    }

    public static void updatePodcast(Context context, ContentValues values, int podcastId) {
        update(context, values, podcastId);
    }

    /** Adds the podcasts (each given by its Feed) whose RSS URL no podcast has yet. */
    public static void insertPodcasts(Context context, List<Episode> podcasts) {
        SQLiteDatabase db = db(context);
        db.beginTransaction();
        try {
            for (Episode podcast : podcasts) {
                Feed feed = podcast.getChannel();
                if (feed == null || feed.getRssUrl() == null) {
                    continue;
                }
                String url = feed.getRssUrl().toString();
                try (Cursor cursor = db.rawQuery("SELECT 1 FROM tbl_podcasts WHERE url = ?", new String[]{url})) {
                    if (cursor.moveToFirst()) {
                        continue;
                    }
                }
                ContentValues values = new ContentValues();
                values.put("title", feed.getTitle());
                values.put("url", url);
                values.put("site_url", toText(feed.getLink()));
                values.put("thumbnail_url", toText(feed.getThumbnailUrl()));
                values.put("description", feed.getDescription());
                db.insert("tbl_podcasts", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Gives each podcast its manual order (the episode's rank). */
    public static void updateOrders(Context context, List<Episode> podcasts) {
        SQLiteDatabase db = db(context);
        db.beginTransaction();
        try {
            for (Episode podcast : podcasts) {
                ContentValues values = new ContentValues();
                values.put("sort_order", podcast.getRank());
                db.update("tbl_podcasts", values, "id = ?", new String[]{String.valueOf(podcast.getPodcastId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String toText(URL url) {
        return url != null ? url.toString() : null;
    }

    /** All podcasts in the chosen sort order (the flag the callers pass, true, asks for that order). */
    public static List<Episode> getPodcasts(Context context, boolean sorted) {
        return sorted ? getPodcasts(context) : query(context, "ORDER BY p.id");
    }

    /** The podcasts, as getPodcasts. */
    public static List<Episode> getEpisodes(Context context, boolean sorted) {
        return getPodcasts(context, sorted);
    }
}
