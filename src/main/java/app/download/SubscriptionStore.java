/*
 * Reads and writes the phone's followed podcasts through the shared DatabaseHelper connection.
 * Each feed URL has one row in tbl_podcasts, and its episodes in tbl_podcast_episodes point to it
 * through pid. Some methods just delegate to another: addToWatchlist, deletePodcast and
 * getThumbnailPath. Picture paths join an AppFiles directory with an image file name derived
 * either from an item's pages value or from a numeric id. Of these, only getArtworkSource checks
 * whether a file exists.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;
import app.media.util.AppFiles;

import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;

/**
 * The phone's watchlist: the podcasts followed on the phone (tbl_podcasts) with their latest episode
 * (tbl_podcast_episodes), and where their pictures are kept.
 */
public abstract class SubscriptionStore {
    /**
     * Each call fetches the singleton's writable database, which is shared and so is not closed
     * here.
     */
    private static SQLiteDatabase db(Context context) {
        return DatabaseHelper.open(context).getDatabase();
    }

    /**
     * Turns URL-typed feed fields into strings for storage, keeping null as a NULL column.
     */
    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    public static boolean isSubscribed(Context context, String feedUrl) {
        // Matches the stored URL string exactly, so a URL differing only in case or a trailing
        // slash counts as another podcast.
        return DatabaseUtils.queryNumEntries(db(context), "tbl_podcasts", "url = ?", new String[]{feedUrl}) > 0;
    }

    public static int getSubscriptionCount(Context context) {
        return (int) DatabaseUtils.queryNumEntries(db(context), "tbl_podcasts");
    }

    public static void subscribe(Context context, ItemInfo podcast) {
        Feed feed = podcast.getCallback();
        ContentValues values = new ContentValues();
        values.put("title", feed.getTitle());
        values.put("url", text(feed.getFeedUrl()));
        values.put("thumbnail_url", text(feed.getImageUrl()));
        values.put("site_url", text(feed.getLink()));
        // With the UNIQUE url column, CONFLICT_IGNORE makes a repeat subscribe do nothing. The
        // existing row keeps its old title and image URLs.
        db(context).insertWithOnConflict("tbl_podcasts", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public static void addToWatchlist(Context context, ItemInfo podcast) {
        subscribe(context, podcast);
    }

    public static void unsubscribe(Context context, ItemInfo podcast) {
        String[] url = {text(podcast.getCallback().getFeedUrl())};
        // Episodes go first because the subquery finds their podcast by its url; once the podcast
        // row is deleted, their pid can no longer be matched.
        db(context).delete("tbl_podcast_episodes", "pid IN (SELECT id FROM tbl_podcasts WHERE url = ?)", url);
        db(context).delete("tbl_podcasts", "url = ?", url);
    }

    public static void deletePodcast(Context context, ItemInfo podcast) {
        unsubscribe(context, podcast);
    }

    public static boolean episodeExists(Context context, String mediaUrl) {
        return DatabaseUtils.queryNumEntries(db(context), "tbl_podcast_episodes", "mediaurl = ?", new String[]{mediaUrl}) > 0;
    }

    public static int getPodcastIntField(Context context, int podcastId, String column) {
        try (Cursor c = db(context).query("tbl_podcasts", new String[]{column}, "id = ?", new String[]{String.valueOf(podcastId)}, null, null, null)) {
            // A missing podcast and a NULL value both give 0, so callers cannot tell them apart.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * The column name goes into the statement as given, so it must name a column of
     * tbl_podcast_episodes.
     */
    public static void putEpisodeValue(Context context, int episodeId, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db(context).update("tbl_podcast_episodes", values, "id = ?", new String[]{String.valueOf(episodeId)});
    }

    /** The date of the podcast's latest episode, as stored. */
    public static String getTagline(Context context, int podcastId) {
        // MAX compares the TEXT values as strings, so the latest date comes out only if pubDate
        // sorts that way. A podcast with no episodes yields NULL, returned as null.
        try (Cursor c = db(context).rawQuery("SELECT MAX(pubDate) FROM tbl_podcast_episodes WHERE pid = ?", new String[]{String.valueOf(podcastId)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public static String getLogoPath(Context context, ItemInfo podcast) {
        // concat adds no separator, so the directory path must already end with one.
        return AppFiles.getPodcastThumbDirPath(context).concat(AppFiles.getImageFileName(podcast.getPages()));
    }

    public static String getThumbnailPath(Context context, ItemInfo podcast) {
        return getLogoPath(context, podcast);
    }

    public static String getDownloadedFilePath(Context context, ItemInfo podcast) {
        // Uses the same file name as getLogoPath, but under the podcast logo directory instead of
        // the thumb directory.
        return AppFiles.getPodcastLogoDirPath(context).concat(AppFiles.getImageFileName(podcast.getPages()));
    }

    public static String getThumbnailFilePath(Context context, int episodeId) {
        return AppFiles.getEpisodeLogoDirPath(context).concat(AppFiles.getImageFileName(episodeId));
    }
    /** Sets one text column of the podcast row with the given id. */
    public static void updateField(Context context, int podcastId, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db(context).update("tbl_podcasts", values, "id = ?", new String[]{String.valueOf(podcastId)});
    }

    /** Sets one integer column of the episode row with the given id. */
    public static void updateEpisodeValue(Context context, int episodeId, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db(context).update("tbl_podcast_episodes", values, "id = ?", new String[]{String.valueOf(episodeId)});
    }

    /** The stored thumb of the podcast with the given id. */
    /** The item whose picture shows for an episode: the episode's own, else its podcast's. */
    public static ItemInfo getArtworkSource(Context context, ItemInfo episode) {
        if (AppFiles.isExistingFile(AppFiles.getLogoPathFor(context, episode))) {
            return episode;
        }
        // The fallback item carries only the podcast id, so the caller finds the picture through
        // that id; its other fields keep ItemInfo's defaults.
        ItemInfo podcast = new ItemInfo();
        podcast.setPodcastId(episode.getPodcastId());
        return podcast;
    }

    public static String getPodcastLogoPath(Context context, int podcastId) {
        // Names the file by the numeric id rather than the pages value getLogoPath uses, so the
        // two can point to different files in the same directory.
        return AppFiles.getPodcastThumbDirPath(context).concat(AppFiles.getImageFileName(podcastId));
    }
}
