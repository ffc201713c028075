package data;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import com.eldetor.wearcasts.R;

import database.DatabaseHelper;
import q8.Episode;
import q8.Playlist;

/**
 * The user's playlists on the watch (tbl_playlists) and the episodes in them (tbl_playlists_xref, in their
 * sort order).
 */
public abstract class PlaylistStore {
    private static SQLiteDatabase db(Context context) {
        return DatabaseHelper.getInstance(context).getDatabase();
    }

    private static Playlist read(Cursor cursor) {
        Playlist playlist = new Playlist();
        playlist.setId(cursor.getInt(0));
        playlist.setName(cursor.getString(1));
        playlist.setSortOrder(cursor.getInt(2));
        return playlist;
    }

    /** The user's playlists in their sort order. */
    public static List<Playlist> getPlaylists(Context context) {
        List<Playlist> playlists = new ArrayList<>();
        try (Cursor cursor = db(context).rawQuery("SELECT id, name, sort_order FROM tbl_playlists ORDER BY sort_order, id", null)) {
            while (cursor.moveToNext()) {
                playlists.add(read(cursor));
            }
        }
        return playlists;
    }

    /**
     * The watch's pages after the podcasts page, as the phone's tabs: the user's playlists, then the watch's own lists in
     * the order and under the names of the home-screen setting, less those hidden ("playlists_display_<id>" false).
     */
    public static List<Playlist> getPages(Context context) {
        List<Playlist> pages = getPlaylists(context);
        int[][] lists = {{R.integer.playlist_new_episodes, R.string.settings_podcasts_home_screen_new_episodes},
                {R.integer.playlist_latest_episodes, R.string.settings_podcasts_home_screen_latest_episodes},
                {R.integer.playlist_local, R.string.settings_podcasts_home_screen_local},
                {R.integer.playlist_inprogress, R.string.settings_podcasts_home_screen_inprogress},
                {R.integer.playlist_downloads, R.string.settings_podcasts_home_screen_downloads},
                {R.integer.playlist_radio, R.string.settings_podcasts_home_screen_radio}};
        for (int[] list : lists) {
            int id = context.getResources().getInteger(list[0]);
            if (q8.Prefs.getBoolean(context, "playlists_display_" + id, true)) {
                Playlist page = new Playlist();
                page.setId(id);
                page.setName(context.getString(list[1]));
                pages.add(page);
            }
        }
        return pages;
    }

    /** The first playlist holding the episode, or a playlist with id 0 when none does. */
    public static Playlist getPlaylistForEpisode(Context context, int episodeId) {
        try (Cursor cursor = db(context).rawQuery("SELECT pl.id, pl.name, pl.sort_order FROM tbl_playlists AS pl "
                + "JOIN tbl_playlists_xref AS x ON x.playlist_id = pl.id WHERE x.episode_id = ? ORDER BY pl.sort_order, pl.id LIMIT 1",
                new String[]{String.valueOf(episodeId)})) {
            return cursor.moveToFirst() ? read(cursor) : new Playlist();
        }
    }

    private static String orderBy(Context context) {
        switch (q8.Prefs.getInt(context, "pref_playlist_custom_sort_order",
                context.getResources().getInteger(com.eldetor.wearcasts.R.integer.default_playlists_sort_by_custom))) {
            case 1: return "e.pubDate DESC, x.id";
            case 2: return "e.pubDate, x.id";
            case 3: return "e.duration, x.id";
            case 4: return "e.duration DESC, x.id";
            default: return "x.sort_order, x.id";
        }
    }

    /**
     * The playlist's episodes in the chosen playlists sort order (pref_playlist_custom_sort_order, as
     * sort_order_playlist_custom_values): newest first 1, oldest first 2, shortest first 3, longest first 4, else the
     * playlist's own order; only the downloaded ones when downloadedOnly.
     */
    public static List<Episode> getEpisodes(Context context, int playlistId, boolean downloadedOnly) {
        String where = "JOIN tbl_playlists_xref AS x ON x.episode_id = e.id WHERE x.playlist_id = ? "
                + (downloadedOnly ? "AND e.download_status = " + DownloadManager.STATUS_SUCCESSFUL + " " : "")
                + "ORDER BY " + orderBy(context);
        return EpisodeDao.query(context, where, String.valueOf(playlistId));
    }

    public static void addEpisode(Context context, int playlistId, Episode episode) {
        addEpisode(context, playlistId, episode.getEpisodeId());
    }

    /** Adds the episode at the end of the playlist, unless the playlist holds it already. */
    public static void addEpisode(Context context, int playlistId, int episodeId) {
        SQLiteDatabase db = db(context);
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM tbl_playlists_xref WHERE playlist_id = ? AND episode_id = ?",
                new String[]{String.valueOf(playlistId), String.valueOf(episodeId)})) {
            if (cursor.moveToFirst()) {
                return;
            }
        }
        int sortOrder = 0;
        try (Cursor cursor = db.rawQuery("SELECT MAX(sort_order) FROM tbl_playlists_xref WHERE playlist_id = ?",
                new String[]{String.valueOf(playlistId)})) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                sortOrder = cursor.getInt(0) + 1;
            }
        }
        ContentValues values = new ContentValues();
        values.put("playlist_id", playlistId);
        values.put("episode_id", episodeId);
        values.put("sort_order", sortOrder);
        db.insert("tbl_playlists_xref", null, values);
    }

    /** Takes the episode out of the playlist. */
    public static void removeEpisode(Context context, int playlistId, int episodeId) {
        db(context).delete("tbl_playlists_xref", "playlist_id = ? AND episode_id = ?",
                new String[]{String.valueOf(playlistId), String.valueOf(episodeId)});
    }

    public static void addEpisodeIds(Context context, int playlistId, List<Integer> episodeIds) {
        for (Integer episodeId : episodeIds) {
            addEpisode(context, playlistId, episodeId);
        }
    }

    public static void addEpisodes(Context context, int playlistId, List<Episode> episodes) {
        for (Episode episode : episodes) {
            addEpisode(context, playlistId, episode);
        }
    }

    /** Adds a playlist after the others; gives its id. */
    public static int add(Context context, String name) {
        SQLiteDatabase db = db(context);
        int sortOrder = 1;
        try (Cursor cursor = db.rawQuery("SELECT MAX(sort_order) FROM tbl_playlists", null)) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                sortOrder = cursor.getInt(0) + 1;
            }
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("sort_order", sortOrder);
        return (int) db.insert("tbl_playlists", null, values);
    }

    public static void rename(Context context, int playlistId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        db(context).update("tbl_playlists", values, "id = ?", new String[]{String.valueOf(playlistId)});
    }

    /** Gives each episode of the playlist its order (the episode's rank). */
    public static void updateOrders(Context context, int playlistId, List<Episode> episodes) {
        SQLiteDatabase db = db(context);
        db.beginTransaction();
        try {
            for (Episode episode : episodes) {
                ContentValues values = new ContentValues();
                values.put("sort_order", episode.getRank());
                db.update("tbl_playlists_xref", values, "playlist_id = ? AND episode_id = ?",
                        new String[]{String.valueOf(playlistId), String.valueOf(episode.getEpisodeId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The episodes in any playlist that are not downloaded, each once, in the order they were added. */
    public static List<Episode> getUndownloadedEpisodes(Context context) {
        return EpisodeDao.query(context, "WHERE e.id IN (SELECT episode_id FROM tbl_playlists_xref) AND e.download_status != ? ORDER BY e.id",
                String.valueOf(DownloadManager.STATUS_SUCCESSFUL));
    }

    public static List<Episode> getNotDownloaded(Context context) {
        return getUndownloadedEpisodes(context);
    }

    /** The playlists' episodes a periodic sync downloads: those not downloaded yet. */
    public static List<Episode> getPlaylistEpisodes(Context context) {
        return getUndownloadedEpisodes(context);
    }

    /**
     * The playlist's episodes from start to end (-1, -1: all); the new-episodes page gives the new episodes.
     * The three flags are those the phone's menu action passes (false, true, false): only downloadedOnly
     * narrows the list.
     */
    public static List<Episode> getEpisodes(Context context, int playlistId, int start, int end, boolean downloadedOnly,
                                            boolean withPodcast, boolean paging) {
        List<Episode> episodes = playlistId == context.getResources().getInteger(com.eldetor.wearcasts.R.integer.playlist_new_episodes)
                ? EpisodeDao.getNewEpisodes(context) : getEpisodes(context, playlistId, downloadedOnly);
        if (start >= 0 && start < episodes.size()) {
            int last = end < 0 ? episodes.size() : Math.min(end, episodes.size());
            episodes = new ArrayList<>(episodes.subList(start, Math.max(start, last)));
        } else if (start >= episodes.size()) {
            episodes = new ArrayList<>();
        }
        return episodes;
    }

    /* Members the watch's playlist settings call. */

    /** The user's playlists, in their sort order when inSortOrder (as the organizer lists them), else as made. */
    public static List<Playlist> getPlaylists(Context context, boolean inSortOrder) {
        if (inSortOrder)
            return getPlaylists(context);
        List<Playlist> playlists = new ArrayList<>();
        try (Cursor cursor = db(context).rawQuery("SELECT id, name, sort_order FROM tbl_playlists ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                playlists.add(read(cursor));
            }
        }
        return playlists;
    }

    public static List<Playlist> loadPlaylists(Context context) {
        return getPlaylists(context);
    }

    /** Adds an empty playlist at the position (1 for the first), named after it ("Playlist 4"); gives its id. */
    public static int addPlaylist(Context context, int position) {
        ContentValues values = new ContentValues();
        values.put("name", "Playlist " + position);
        values.put("sort_order", position);
        return (int) db(context).insert("tbl_playlists", null, values);
    }
}
