package data;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eldetor.wearcastslibrary.Feed;

import java.util.ArrayList;
import java.util.List;

import database.DatabaseHelper;
import q8.Episode;

/**
 * Reads and writes the watch's episodes (tbl_podcast_episodes, with their podcast from tbl_podcasts).
 */
public abstract class EpisodeDao {
    private static final String TABLE = "tbl_podcast_episodes";

    /** The columns an Episode is read from; the podcast's own values win over those kept on the episode. */
    static final String SELECT = "SELECT e.id, e.pid, e.title, e.mediaurl, e.pubDate, e.duration, e.position, e.finished, "
            + "e.new, e.playing, e.download_status, e.download_id, e.volume_level, "
            + "COALESCE(p.title, e.podcast_title) AS podcast_title, COALESCE(p.url, e.url) AS podcast_url, "
            + "COALESCE(p.site_url, e.site_url) AS podcast_site_url, COALESCE(p.thumbnail_url, e.thumbnail_url) AS podcast_thumbnail_url "
            + "FROM tbl_podcast_episodes AS e LEFT JOIN tbl_podcasts AS p ON p.id = e.pid ";

    private static SQLiteDatabase db(Context context) {
        return DatabaseHelper.getInstance(context).getDatabase();
    }

    /** The episode at the cursor's row (a row of SELECT). */
    static Episode read(Cursor cursor) {
        Episode episode = new Episode();
        episode.setEpisodeId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        episode.setPodcastId(cursor.getInt(cursor.getColumnIndexOrThrow("pid")));
        episode.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        episode.setMediaUrl(cursor.getString(cursor.getColumnIndexOrThrow("mediaurl")));
        episode.setPubDate(cursor.getString(cursor.getColumnIndexOrThrow("pubDate")));
        episode.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow("duration")));
        episode.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("position")));
        episode.setFinished(cursor.getInt(cursor.getColumnIndexOrThrow("finished")) == 1);
        episode.setPurchased(cursor.getInt(cursor.getColumnIndexOrThrow("new")) == 1);
        episode.setActive(cursor.getInt(cursor.getColumnIndexOrThrow("playing")) == 1);
        episode.setDownloadStatus(cursor.getInt(cursor.getColumnIndexOrThrow("download_status")));
        episode.setDownloadId(cursor.getInt(cursor.getColumnIndexOrThrow("download_id")));
        episode.setBonus(cursor.getInt(cursor.getColumnIndexOrThrow("volume_level")));
        Feed feed = new Feed();
        feed.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("podcast_title")));
        feed.setRssUrl(cursor.getString(cursor.getColumnIndexOrThrow("podcast_url")));
        feed.setSiteUrl(cursor.getString(cursor.getColumnIndexOrThrow("podcast_site_url")));
        feed.setThumbnailUrl(cursor.getString(cursor.getColumnIndexOrThrow("podcast_thumbnail_url")));
        episode.setChannel(feed);
        return episode;
    }

    /** The episodes that the SQL after SELECT picks, in its order. */
    static List<Episode> query(Context context, String where, String... args) {
        List<Episode> episodes = new ArrayList<>();
        try (Cursor cursor = db(context).rawQuery(SELECT + where, args)) {
            while (cursor.moveToNext()) {
                Episode episode = read(cursor);
                // the speed the player plays it at: the episode's, its podcast's or the app's setting
                episode.setPlaybackSpeed(Float.parseFloat(o8.AppActions.getPlaybackSpeed(context, episode)));
                episodes.add(episode);
            }
        }
        return episodes;
    }

    /** The episode with its description, or null when no episode has the id. */
    public static Episode getEpisode(Context context, int episodeId) {
        List<Episode> episodes = query(context, "WHERE e.id = ?", String.valueOf(episodeId));
        if (episodes.isEmpty()) {
            return null;
        }
        Episode episode = episodes.get(0);
        episode.setDescription(getDescription(context, episodeId));
        return episode;
    }

    /**
     * The latest episode whose title, or else whose podcast's title, contains the query (a spoken request); an
     * empty episode (no media URL) when none does.
     */
    public static Episode findEpisode(Context context, String query) {
        String like = "%" + (query != null ? query.trim() : "") + "%";
        List<Episode> episodes = query(context, "WHERE e.title LIKE ? OR p.title LIKE ? ORDER BY (e.title LIKE ?) DESC, e.id DESC LIMIT 1",
                like, like, like);
        return episodes.isEmpty() ? new Episode() : episodes.get(0);
    }

    public static boolean exists(Context context, int episodeId) {
        try (Cursor cursor = db(context).rawQuery("SELECT 1 FROM tbl_podcast_episodes WHERE id = ?", new String[]{String.valueOf(episodeId)})) {
            return cursor.moveToFirst();
        }
    }

    /** The episode's integer column, or -1 when no episode has the id. */
    public static int getColumnInt(Context context, int episodeId, String column) {
        try (Cursor cursor = db(context).rawQuery("SELECT [" + column + "] FROM tbl_podcast_episodes WHERE id = ?", new String[]{String.valueOf(episodeId)})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    public static String getDescription(Context context, int episodeId) {
        try (Cursor cursor = db(context).rawQuery("SELECT description FROM tbl_podcast_episodes WHERE id = ?", new String[]{String.valueOf(episodeId)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The podcast's episodes in its sort order. */
    public static List<Episode> getPodcastEpisodes(Context context, int podcastId) {
        return getPodcastEpisodes(context, podcastId, -1);
    }

    /** The podcast's first episodes in its sort order (a limit below 0 gives all). */
    public static List<Episode> getPodcastEpisodes(Context context, int podcastId, int limit) {
        return query(context, "WHERE e.pid = ? ORDER BY e." + getSortOrder(context, podcastId) + " LIMIT " + limit, String.valueOf(podcastId));
    }

    /** Every episode, the latest published first. */
    public static List<Episode> getAllEpisodes(Context context) {
        return query(context, "ORDER BY e.pubDate DESC");
    }

    public static List<Episode> getNewEpisodes(Context context) {
        return query(context, "WHERE e.new = 1 ORDER BY e.id DESC");
    }

    /** The downloaded episodes, newest first. */
    public static List<Episode> getDownloadedEpisodes(Context context) {
        return query(context, "WHERE e.download_status = ? ORDER BY e.id DESC", String.valueOf(DownloadManager.STATUS_SUCCESSFUL));
    }

    /** The episodes begun and not finished, newest first. */
    public static List<Episode> getInProgressEpisodes(Context context) {
        return query(context, "WHERE e.position > 0 AND e.finished = 0 ORDER BY e.id DESC");
    }

    /** The download queue: episodes whose download is pending, running, paused or failed, in the order queued. */
    public static List<Episode> getDownloadQueue(Context context) {
        return query(context, "WHERE e.download_status IN (?, ?, ?, ?) ORDER BY e.id",
                String.valueOf(DownloadManager.STATUS_PENDING), String.valueOf(DownloadManager.STATUS_RUNNING),
                String.valueOf(DownloadManager.STATUS_PAUSED), String.valueOf(DownloadManager.STATUS_FAILED));
    }

    public static boolean hasNewEpisodes(Context context) {
        try (Cursor cursor = db(context).rawQuery("SELECT 1 FROM tbl_podcast_episodes WHERE new = 1 LIMIT 1", null)) {
            return cursor.moveToFirst();
        }
    }

    public static Episode getByMediaUrl(Context context, String mediaUrl) {
        List<Episode> episodes = query(context, "WHERE e.mediaurl = ? LIMIT 1", mediaUrl);
        return episodes.isEmpty() ? null : episodes.get(0);
    }

    public static void updateField(Context context, Episode episode, String column, int value) {
        updateValue(context, episode.getEpisodeId(), column, value);
    }

    public static void updateValue(Context context, int episodeId, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        updateEpisode(context, episodeId, values);
    }

    public static void update(Context context, Episode episode, ContentValues values) {
        updateEpisode(context, episode.getEpisodeId(), values);
    }

    public static void updateEpisode(Context context, int episodeId, ContentValues values) {
        db(context).update(TABLE, values, "id = ?", new String[]{String.valueOf(episodeId)});
    }

    /** Writes the values into every episode. */
    public static void updateAll(Context context, ContentValues values) {
        db(context).update(TABLE, values, null, null);
    }

    public static void updateAllEpisodes(Context context, ContentValues values) {
        updateAll(context, values);
    }

    /**
     * Writes the episode's download status (set by the caller) and forgets its download; a download the user
     * cancelled is also removed from the DownloadManager.
     */
    public static void cancelDownload(Context context, Episode episode, boolean cancelled) {
        if (cancelled && episode.getDownloadId() > 0) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                downloadManager.remove(episode.getDownloadId());
            }
        }
        ContentValues values = new ContentValues();
        values.put("download_status", episode.getDownloadStatus());
        values.put("download_id", 0);
        update(context, episode, values);
        episode.setDownloadId(0);
    }

    /**
     * The system reports a download complete: the episode holding its download_id keeps its final status, successful
     * or failed. False when no episode holds it, its status is kept already, or the DownloadManager no longer knows it
     * (a removed download).
     */
    public static boolean recordDownload(Context context, long downloadId) {
        int status = utils.EpisodeStateUtils.getDownloadStatus(context, downloadId);
        if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("download_status", status);
        return db(context).update(TABLE, values, "download_id = ? AND download_status NOT IN (?, ?)", new String[]{String.valueOf(downloadId),
                String.valueOf(DownloadManager.STATUS_SUCCESSFUL), String.valueOf(DownloadManager.STATUS_FAILED)}) > 0;
    }

    /** The episodes holding the downloads (given by their download ids). */
    public static List<Episode> getEpisodesByDownloadIds(Context context, List<Integer> downloadIds) {
        return query(context, "WHERE e.download_id IN (" + marks(downloadIds.size()) + ") ORDER BY e.id", texts(downloadIds));
    }

    /** Marks the episode played (back at the start, no longer new) or unplayed. */
    public static void markPlayed(Context context, Episode episode, boolean played) {
        ContentValues values = new ContentValues();
        values.put("finished", played ? 1 : 0);
        values.put("position", 0);
        values.put("new", 0);
        update(context, episode, values);
        episode.setFinished(played);
        episode.setPosition(0);
        episode.setPurchased(false);
    }

    /* Members the watch's background work calls (ImportService, Maintenance, SyncWorker, the tiles, the receivers). */

    /** "?, ?, ?" for n parameters. */
    private static String marks(int n) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < n; i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        return marks.toString();
    }

    private static String[] texts(List<Integer> ids) {
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i));
        }
        return args;
    }

    /** The episodes with the ids, newest first. */
    public static List<Episode> getEpisodes(Context context, ArrayList<Integer> episodeIds) {
        if (episodeIds == null || episodeIds.isEmpty()) {
            return new ArrayList<>();
        }
        return query(context, "WHERE e.id IN (" + marks(episodeIds.size()) + ") ORDER BY e.id DESC", texts(episodeIds));
    }

    /** The download queue of the podcast (-1: of every podcast), at most limit episodes (-1: all). */
    public static List<Episode> getQueuedEpisodes(Context context, int podcastId, int limit) {
        String statuses = "e.download_status IN (" + DownloadManager.STATUS_PENDING + ", " + DownloadManager.STATUS_RUNNING + ", "
                + DownloadManager.STATUS_PAUSED + ", " + DownloadManager.STATUS_FAILED + ")";
        if (podcastId < 0) {
            return query(context, "WHERE " + statuses + " ORDER BY e.id LIMIT ?", String.valueOf(limit));
        }
        return query(context, "WHERE " + statuses + " AND e.pid = ? ORDER BY e.id LIMIT ?", String.valueOf(podcastId), String.valueOf(limit));
    }

    /** The queued episodes: the same as getQueuedEpisodes. */
    public static List<Episode> getEpisodes(Context context, int podcastId, int limit) {
        return getQueuedEpisodes(context, podcastId, limit);
    }

    public static List<Episode> getEpisodesForPodcasts(Context context, ArrayList<Integer> podcastIds) {
        if (podcastIds == null || podcastIds.isEmpty()) {
            return new ArrayList<>();
        }
        return query(context, "WHERE e.pid IN (" + marks(podcastIds.size()) + ") ORDER BY e.id DESC", texts(podcastIds));
    }

    public static ArrayList<Integer> getEpisodeIdsForPodcasts(Context context, ArrayList<Integer> podcastIds) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Episode episode : getEpisodesForPodcasts(context, podcastIds)) {
            ids.add(episode.getEpisodeId());
        }
        return ids;
    }

    public static ArrayList<Integer> getAllEpisodeIds(Context context) {
        return readIds(context, "SELECT id FROM tbl_podcast_episodes ORDER BY id DESC");
    }

    /** The podcast's episode ids, newest first. */
    public static ArrayList<Integer> getEpisodeIds(Context context, int podcastId) {
        return readIds(context, "SELECT id FROM tbl_podcast_episodes WHERE pid = ? ORDER BY id DESC", String.valueOf(podcastId));
    }

    private static ArrayList<Integer> readIds(Context context, String sql, String... args) {
        ArrayList<Integer> ids = new ArrayList<>();
        try (Cursor cursor = db(context).rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        }
        return ids;
    }

    /** Writes the value into the column of each episode. */
    public static void updateEpisodes(Context context, List<Episode> episodes, String column, int value) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Episode episode : episodes) {
            if (episode != null) {
                ids.add(episode.getEpisodeId());
            }
        }
        updateEpisodeIds(context, ids, column, value);
    }

    public static void updateEpisodeIds(Context context, ArrayList<Integer> episodeIds, String column, int value) {
        if (episodeIds != null) {
            DatabaseHelper.getInstance(context).updateEpisodeIds(episodeIds, column, value);
        }
    }

    /** A flag column (finished, new, ...) as 1 or 0. */
    public static void updateFlag(Context context, int episodeId, String column, boolean value) {
        updateValue(context, episodeId, column, value ? 1 : 0);
    }

    /** Writes the value into the column of every episode. */
    public static void updateAll(Context context, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        updateAll(context, values);
    }

    /** Removes the episode and its places in the playlists. */
    public static void delete(Context context, Episode episode) {
        if (episode == null) {
            return;
        }
        String[] args = {String.valueOf(episode.getEpisodeId())};
        db(context).delete("tbl_playlists_xref", "episode_id = ?", args);
        db(context).delete(TABLE, "id = ?", args);
    }

    /** No episode is playing or buffering any more (the player stopped elsewhere). */
    public static void resetPlayStatus(Context context) {
        ContentValues values = new ContentValues();
        values.put("playing", 0);
        values.put("buffering", 0);
        updateAll(context, values);
    }

    public static boolean isInPlaylist(Context context, int playlistId, int episodeId) {
        try (Cursor cursor = db(context).rawQuery("SELECT 1 FROM tbl_playlists_xref WHERE playlist_id = ? AND episode_id = ?",
                new String[]{String.valueOf(playlistId), String.valueOf(episodeId)})) {
            return cursor.moveToFirst();
        }
    }

    public static boolean podcastHasNewEpisodes(Context context, int podcastId) {
        try (Cursor cursor = db(context).rawQuery("SELECT 1 FROM tbl_podcast_episodes WHERE pid = ? AND new = 1 LIMIT 1",
                new String[]{String.valueOf(podcastId)})) {
            return cursor.moveToFirst();
        }
    }

    public static boolean hasEpisodes(Context context, int podcastId) {
        try (Cursor cursor = db(context).rawQuery("SELECT 1 FROM tbl_podcast_episodes WHERE pid = ? LIMIT 1",
                new String[]{String.valueOf(podcastId)})) {
            return cursor.moveToFirst();
        }
    }

    public static boolean episodeExists(Context context, int episodeId) {
        return exists(context, episodeId);
    }

    public static int getIntValue(Context context, int episodeId, String column) {
        return getColumnInt(context, episodeId, column);
    }

    /**
     * How many episodes the podcast keeps: its own setting (pref_<id>_episode_limit), else the app's
     * (pref_episode_limit); 0 when neither is set.
     */
    public static int getEpisodeLimit(Context context, int podcastId) {
        int limit = q8.Prefs.getStringAsInt(context, "pref_" + podcastId + "_episode_limit", 0);
        return limit > 0 ? limit : q8.Prefs.getStringAsInt(context, "pref_episode_limit", 0);
    }

    /**
     * The podcast's episode sort order: its own setting (pref_<id>_sort_order), else the app's
     * (pref_display_episodes_sort_order); 1 is newest first, 2 oldest first.
     */
    public static int getEpisodeSortOrder(Context context, int podcastId) {
        int order = q8.Prefs.getStringAsInt(context, "pref_" + podcastId + "_sort_order", 0);
        return order > 0 ? order : q8.Prefs.getStringAsInt(context, "pref_display_episodes_sort_order",
                context.getResources().getInteger(com.eldetor.wearcasts.R.integer.default_episodes_sort_order_global));
    }

    /** The podcast's episode sort order as an ORDER BY expression of tbl_podcast_episodes: by the episodes' dates. */
    public static String getSortOrder(Context context, int podcastId) {
        return getEpisodeSortOrder(context, podcastId) == 2 ? "[pubDate] ASC" : "[pubDate] DESC";
    }

    /** The podcast's downloaded episodes: those the auto-delete setting may remove, oldest first. */
    public static List<Episode> getEpisodesForAutoDelete(Context context, int podcastId) {
        return query(context, "WHERE e.pid = ? AND e.download_status = ? ORDER BY e.id",
                String.valueOf(podcastId), String.valueOf(DownloadManager.STATUS_SUCCESSFUL));
    }

    /** The episodes that can be played: a media URL and not finished, newest first. */
    public static List<Episode> getPlayableEpisodes(Context context) {
        return query(context, "WHERE e.mediaurl IS NOT NULL AND e.mediaurl != '' AND e.finished = 0 ORDER BY e.id DESC");
    }
}
