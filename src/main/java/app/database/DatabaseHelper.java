/*
 * Keeps one process-wide helper for the phone's SQLite file. open creates it lazily under a lock
 * and returns the same instance on every later call, and getDatabase hands out the writable
 * connection that stores such as SubscriptionStore query directly. onCreate builds the three
 * tables on first open, and insertKeywords appends search results one row at a time.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.eldetor.wearcastslibrary.ItemInfo;

import java.util.List;

/**
 * The phone's database: the watchlist podcasts with their latest episode, and the episodes found by the external
 * keyword search.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        // The application context is kept so the static instance holds no Activity. With version
        // 1, onUpgrade is not reached until this number is raised.
        super(context.getApplicationContext(), "wearcasts_phone.db", null, 1);
    }

    public static synchronized DatabaseHelper open(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url is UNIQUE, so a second row for the same feed fails or is ignored, depending on the
        // conflict mode the caller passes.
        db.execSQL("CREATE TABLE tbl_podcasts (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT UNIQUE, thumbnail_url TEXT, "
                + "site_url TEXT, tagline TEXT, sort_order INTEGER DEFAULT 0, new INTEGER DEFAULT 0, dateAdded TEXT DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE tbl_podcast_episodes (id INTEGER PRIMARY KEY AUTOINCREMENT, pid INTEGER, title TEXT, mediaurl TEXT, "
                + "pubDate TEXT, new INTEGER DEFAULT 0, thumbnail_url TEXT)");
        db.execSQL("CREATE TABLE tbl_keywords_external (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT, mediaurl TEXT, "
                + "pubDate TEXT, podcast_title TEXT, podcast_url TEXT)");
    }

    /**
     * Empty, so raising the version would leave the existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    public void insertKeywords(List<ItemInfo> episodes) {
        SQLiteDatabase db = getDatabase();
        // Each item is inserted on its own, and nothing here removes earlier rows, so results from
        // several searches accumulate in the table.
        for (ItemInfo episode : episodes) {
            ContentValues values = new ContentValues();
            values.put("title", episode.getTitle());
            // The columns take ItemInfo getters of other names: the author goes into description,
            // the image URL into mediaurl and the image name into pubDate.
            values.put("description", episode.getAuthor());
            values.put("mediaurl", episode.getImageUrl() != null ? episode.getImageUrl().toString() : null);
            values.put("pubDate", episode.getImageName());
            values.put("podcast_title", episode.getCallback() != null ? episode.getCallback().getTitle() : null);
            values.put("podcast_url", episode.getCallback() != null && episode.getCallback().getFeedUrl() != null ? episode.getCallback().getFeedUrl().toString() : null);
            db.insert("tbl_keywords_external", null, values);
        }
    }
}
