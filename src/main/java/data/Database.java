/*
 * Opens app.database.DatabaseHelper and writes rows of tbl_podcast_episodes for the watchlist.
 * insertEpisode adds a row, and updateEpisode rewrites rows by podcast id.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;

/**
 * Hands on to the phone's DatabaseHelper under the name SyncWatchlist calls; stores a watchlist podcast's latest
 * episode.
 */
public class Database {
    private final DatabaseHelper helper;

    private Database(DatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Each call opens a new wrapper around DatabaseHelper.open; nothing is cached here.
     */
    public static Database getInstance(Context context) {
        return new Database(DatabaseHelper.open(context));
    }

    public SQLiteDatabase getDatabase() {
        return helper.getDatabase();
    }

    public void insertEpisode(ContentValues values) {
        getDatabase().insert("tbl_podcast_episodes", null, values);
    }

    public void updateEpisode(ContentValues values, int podcastId) {
        // Matches on pid, so every episode row of that podcast gets the values, not just a single
        // episode.
        getDatabase().update("tbl_podcast_episodes", values, "pid = ?", new String[]{String.valueOf(podcastId)});
    }
}
