/*
 * Removes one playlist by id in a single database transaction, then clears its per-playlist
 * display preference.
 */
package tasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseHelper;

import java.util.concurrent.Callable;

import q8.Prefs;

/**
 * Deletes a user playlist: its episode links (tbl_playlists_xref), its row (tbl_playlists) and its display setting.
 * The episodes themselves stay.
 */
public class DeletePlaylistTask implements Callable<Void> {
    private final Context context;
    private final int playlistId;

    public DeletePlaylistTask(Context context, int playlistId) {
        this.context = context.getApplicationContext();
        this.playlistId = playlistId;
    }

    @Override
    public Void call() {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
        String[] args = {String.valueOf(playlistId)};
        // If either delete throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls both back, so the links and the row go together.
        db.beginTransaction();
        try {
            db.delete("tbl_playlists_xref", "playlist_id = ?", args);
            db.delete("tbl_playlists", "id = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Reached only when the deletes did not throw; the key is built from the id, e.g. 7 gives
        // playlists_display_7.
        Prefs.remove(context, "playlists_display_" + playlistId);
        return null;
    }
}
