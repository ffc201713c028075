/*
 * Creates and upgrades the watch's SQLite database of podcasts, episodes, playlists,
 * playlist-episode links and reward payouts, and performs a few writes on the episodes table.
 * getInstance hands out one helper per process, and every write goes through getDatabase, which
 * opens the writable database. onCreate builds the whole version 2 schema. onUpgrade only adds the
 * rewards table to a database made at version 1, and both paths use createUsageRewards so the
 * table comes out the same.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The watch's database ("Episodes"): the subscribed podcasts, their episodes, the user's playlists and the episodes
 * in them, and the listen-rewards payouts made for the listening time (version 2). Separate from the phone's
 * app.database.DatabaseHelper.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "Episodes";
    /** One row per payout: the listening seconds it paid for, the amount and the date. */
    public static final String TABLE_USAGE_REWARDS = "tbl_usage_rewards";
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        // SQLiteOpenHelper compares this version with the stored one to choose onCreate or
        // onUpgrade. A schema change therefore needs a higher number and its own oldVersion check
        // in onUpgrade. The application context keeps the static instance from holding an
        // activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, 2);
    }

    /**
     * Synchronized so that two threads reaching the first call cannot each build a helper.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tbl_podcasts (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, site_url TEXT, "
                + "thumbnail_url TEXT, description TEXT, dateAdded TEXT DEFAULT CURRENT_TIMESTAMP, new INTEGER DEFAULT 0, "
                + "sort_order INTEGER DEFAULT 0, volume_level INTEGER DEFAULT 0, volume_level_phone INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE tbl_podcast_episodes (id INTEGER PRIMARY KEY AUTOINCREMENT, pid INTEGER, title TEXT, "
                + "description TEXT, mediaurl TEXT, url TEXT, site_url TEXT, podcast_title TEXT, thumbnail_url TEXT, pubDate TEXT, "
                + "dateAdded TEXT DEFAULT CURRENT_TIMESTAMP, duration INTEGER DEFAULT 0, position INTEGER DEFAULT 0, "
                + "finished INTEGER DEFAULT 0, new INTEGER DEFAULT 0, read INTEGER DEFAULT 0, playing INTEGER DEFAULT 0, "
                + "buffering INTEGER DEFAULT 0, expanded INTEGER DEFAULT 0, download_status INTEGER DEFAULT 0, "
                + "download_id INTEGER DEFAULT 0, volume_level INTEGER DEFAULT 0, volume_level_phone INTEGER DEFAULT 0)");
        // Serves lookups by podcast, such as the pid filter in updateByPodcast.
        db.execSQL("CREATE INDEX idx_episodes_pid ON tbl_podcast_episodes (pid)");
        db.execSQL("CREATE INDEX idx_episodes_mediaurl ON tbl_podcast_episodes (mediaurl)");
        db.execSQL("CREATE TABLE tbl_playlists (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, sort_order INTEGER DEFAULT 0, "
                + "dateAdded TEXT DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE tbl_playlists_xref (id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, episode_id INTEGER, "
                + "sort_order INTEGER DEFAULT 0, dateAdded TEXT DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE INDEX idx_xref_episode ON tbl_playlists_xref (episode_id)");
        createUsageRewards(db);
    }

    private static void createUsageRewards(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_USAGE_REWARDS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, seconds INTEGER, amount REAL, "
                + "dateAdded TEXT DEFAULT CURRENT_TIMESTAMP)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version 1 database lacks the rewards table, so upgrading from 1 to 2 creates it
        // once. A fresh install gets it in onCreate and never passes through here.
        if (oldVersion < 2) {
            createUsageRewards(db);
        }
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    /** Adds an episode; gives its id. */
    public long insert(ContentValues values) {
        return getDatabase().insert("tbl_podcast_episodes", null, values);
    }

    public void updateByPodcast(ContentValues values, int podcastId) {
        // Applies the values to every episode whose pid matches. When no episode matches, nothing
        // changes.
        getDatabase().update("tbl_podcast_episodes", values, "pid = ?", new String[]{String.valueOf(podcastId)});
    }

    /**
     * Sets one column to the same value on each listed episode. For example, ids [3, 5] with
     * column "new" and value 0 run two updates. An empty list commits an empty transaction.
     */
    public void updateEpisodeIds(List<Integer> episodeIds, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (Integer id : episodeIds) {
                db.update("tbl_podcast_episodes", values, "id = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            // Commits only if setTransactionSuccessful was reached. An exception in any update
            // rolls back every update made so far.
            db.endTransaction();
        }
    }
}
