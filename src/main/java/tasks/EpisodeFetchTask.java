/*
 * Builds an episode list on the watch and sends it to the phone as one map through
 * AppActions.sendToPhone. The call method takes one of two paths. With an episode, it sends only
 * that episode's resume data and stops. Otherwise it loads a podcast's episodes, a playlist
 * through loadPlaylist, or all episodes, after refreshing the feed if asked. It then filters them,
 * cuts out a page and flattens the result with toData into parallel lists before adding the
 * request flags. All fields are final and set by the private constructor that every public
 * constructor delegates to, so one task describes exactly one request.
 */
package tasks;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.Feed;

import data.EpisodeDao;
import data.NewEpisodeCollector;
import data.PlaylistStore;
import data.PodcastQueries;
import database.DatabaseHelper;
import database.LocalFileQueries;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import o8.AppActions;
import q8.Episode;
import q8.Prefs;
import r8.RadioEpisodesTask;

/**
 * Answers the phone's requests for a list of episodes: a podcast's episodes (podcastId above 0; its feed read first
 * when refresh is asked), a playlist's (the user's playlists and the special lists: new, in progress, latest,
 * downloads, local files, radio) or a search over all episodes (query with neither id). The episodes are sent as
 * the "_sendsubscriptionepisodes" (podcast or search) or "_sendplaylistepisodes" (playlist) item, with "_auto"
 * after it for the phone player's own requests, in the lists DownloadHelper.episodesFromState reads. Played
 * episodes are left out with the hide-played setting; a paging request sends end episodes from start. Made with
 * an episode, it sends that episode as the "_syncepisode_to_phone" item the phone's SyncService resumes from.
 */
public class EpisodeFetchTask implements Callable<Void> {
    /**
     * Holds the application context (see the constructor), never the context object the caller
     * passed in.
     */
    private final Context context;
    /**
     * When not null, call sends only this episode and ignores podcastId, query, paging, start, end
     * and refresh. playlistId is still used as the playlist to resume in.
     */
    private final Episode episode;
    /**
     * A value above 0 selects the podcast path and takes precedence over playlistId.
     */
    private final int podcastId;
    /**
     * 0 means no playlist. With podcastId not above 0 and playlistId 0, call runs the search path
     * instead.
     */
    private final int playlistId;
    /**
     * Null or empty means no text filter. On the search path, an empty query yields an empty list
     * rather than every episode.
     */
    private final String query;
    private final boolean paging;
    /**
     * Offset into the filtered list. It is clamped to the list bounds before use.
     */
    private final int start;
    /**
     * A count of episodes, not an end index. 0 means everything from start onward.
     */
    private final int end;
    /**
     * Adds "_auto" to the key that marks the item's kind.
     */
    private final boolean auto;
    /**
     * Only has an effect together with podcastId above 0.
     */
    private final boolean refresh;

    /** A podcast's, a playlist's or a search's episodes; with refresh the podcast's feed is read first. */
    public EpisodeFetchTask(Context context, Episode episode, int podcastId, int playlistId, String query, boolean refresh) {
        // Full-list request: no paging and auto false.
        this(context, episode, podcastId, playlistId, query, false, 0, 0, false, refresh);
    }

    /** A page of a podcast's or playlist's episodes. */
    public EpisodeFetchTask(Context context, int podcastId, int playlistId, String query, boolean paging, int start, int end, boolean auto) {
        this(context, null, podcastId, playlistId, query, paging, start, end, auto, false);
    }

    /**
     * Full list of a podcast or playlist, with no search text and no feed refresh.
     */
    public EpisodeFetchTask(Context context, int podcastId, int playlistId, boolean auto) {
        this(context, null, podcastId, playlistId, null, false, 0, 0, auto, false);
    }

    /** The episode to resume from, for the playlist it was played in. */
    public EpisodeFetchTask(Context context, Episode episode, int playlistId, boolean auto) {
        this(context, episode, 0, playlistId, null, false, 0, 0, auto, false);
    }

    private EpisodeFetchTask(Context context, Episode episode, int podcastId, int playlistId, String query,
                             boolean paging, int start, int end, boolean auto, boolean refresh) {
        // Keeps the application context so a long-running task does not hold the caller's context.
        this.context = context.getApplicationContext();
        this.episode = episode;
        this.podcastId = podcastId;
        this.playlistId = playlistId;
        this.query = query;
        this.paging = paging;
        this.start = start;
        this.end = end;
        this.auto = auto;
        this.refresh = refresh;
    }

    @Override
    public Void call() throws Exception {
        // The resume path returns before any feed refresh or list loading.
        if (episode != null) {
            sendEpisode();
            return null;
        }
        // The feed is processed before the episodes are read, so newly found episodes are in the
        // list sent.
        if (refresh && podcastId > 0) {
            new NewEpisodeCollector(context).process(PodcastQueries.getPodcast(context, podcastId));
        }
        // True for both the podcast path and the search path. It picks the
        // "_sendsubscriptionepisodes" key even when a playlistId is also given alongside a
        // podcastId.
        boolean podcastList = podcastId > 0 || playlistId == 0;
        List<Episode> episodes;
        // Stays 0 for playlists and searches; only the podcast path reads a stored sort order.
        int sortOrder = 0;
        if (podcastId > 0) {
            episodes = EpisodeDao.getPodcastEpisodes(context, podcastId);
            sortOrder = EpisodeDao.getEpisodeSortOrder(context, podcastId);
        } else if (playlistId != 0) {
            episodes = loadPlaylist(context, playlistId);
        } else {
            // Without search text, nothing is sent. With it, every episode is loaded and filter
            // narrows them down.
            episodes = TextUtils.isEmpty(query) ? new ArrayList<>() : EpisodeDao.getAllEpisodes(context);
        }
        // Filtering happens before paging, so start and end count only the episodes that remain
        // visible.
        episodes = filter(episodes);
        if (paging || end > 0) {
            // Example: 30 kept episodes, start 20 and end 15 give from 20 and to min(35, 30) = 30,
            // so 10 episodes. A start of -5 becomes 0, and a start of 40 becomes 30, which yields
            // an empty page.
            int from = Math.min(Math.max(start, 0), episodes.size());
            int to = end > 0 ? Math.min(from + end, episodes.size()) : episodes.size();
            // Copied because subList is only a view of the filtered list.
            episodes = new ArrayList<>(episodes.subList(from, to));
        }

        HashMap<String, Object> data = toData(context, episodes);
        // Example: a playlist request from the player with auto set gets the key
        // "_sendplaylistepisodes_auto" set to true.
        data.put((podcastList ? "_sendsubscriptionepisodes" : "_sendplaylistepisodes") + (auto ? "_auto" : ""), true);
        data.put("podcastid", podcastId);
        data.put("playlistid", playlistId);
        data.put("paging_request", paging);
        data.put("sort_order", sortOrder);
        if (!TextUtils.isEmpty(query)) {
            data.put("query", query);
        }
        AppActions.sendToPhone(context, data);
        return null;
    }

    /** The episodes of a playlist: a user playlist in its order, or one of the watch's special lists. */
    public static List<Episode> loadPlaylist(Context context, int playlistId) throws Exception {
        // The special lists are resource integers checked in this order; the first match wins and
        // any other id is read as a user playlist. The radio list runs RadioEpisodesTask on the
        // calling thread, which is why this method declares Exception.
        Resources resources = context.getResources();
        if (playlistId == resources.getInteger(R.integer.playlist_radio))
            return new RadioEpisodesTask(context).call();
        if (playlistId == resources.getInteger(R.integer.playlist_local))
            return LocalFileQueries.getFiles(context, false);
        if (playlistId == resources.getInteger(R.integer.playlist_downloads))
            return EpisodeDao.getDownloadedEpisodes(context);
        if (playlistId == resources.getInteger(R.integer.playlist_new_episodes))
            return EpisodeDao.getNewEpisodes(context);
        if (playlistId == resources.getInteger(R.integer.playlist_inprogress))
            return EpisodeDao.getInProgressEpisodes(context);
        // Both ids return every episode, unfiltered at this point.
        if (playlistId == resources.getInteger(R.integer.playlist_latest_episodes) || playlistId == resources.getInteger(R.integer.playlist_episodes))
            return EpisodeDao.getAllEpisodes(context);
        return PlaylistStore.getEpisodes(context, playlistId, false);
    }

    /** Leaves out played episodes (hide-played setting) and those not matching the search query. */
    private List<Episode> filter(List<Episode> episodes) {
        // Read once per call rather than once per episode.
        boolean hidePlayed = Prefs.getBoolean(context, "pref_episodes_hide_played");
        // Lowercased once with Locale.ROOT so each episode only has to lowercase its own titles. A
        // null needle turns text matching off.
        String needle = TextUtils.isEmpty(query) ? null : query.toLowerCase(Locale.ROOT);
        // Builds a new list in the original order and leaves the input list untouched.
        List<Episode> kept = new ArrayList<>(episodes.size());
        for (Episode item : episodes) {
            if (hidePlayed && item.isFinished()) {
                continue;
            }
            if (needle != null && !matches(item, needle)) {
                continue;
            }
            kept.add(item);
        }
        return kept;
    }

    /**
     * Case-insensitive substring match on the episode title or its feed's title, with missing
     * titles treated as "". Example: the needle "news" matches a feed titled "Morning News".
     */
    private static boolean matches(Episode item, String needle) {
        String title = item.getTitle() != null ? item.getTitle().toLowerCase(Locale.ROOT) : "";
        Feed feed = item.getChannel();
        String podcastTitle = feed != null && feed.getTitle() != null ? feed.getTitle().toLowerCase(Locale.ROOT) : "";
        return title.contains(needle) || podcastTitle.contains(needle);
    }

    /** The episodes as the parallel lists the phone's DownloadHelper.episodesFromState reads. */
    static HashMap<String, Object> toData(Context context, List<Episode> episodes) {
        // Every list and array gets exactly one entry per episode, so index i refers to the same
        // episode everywhere. Speeds and percentages go out as float arrays, and the other fields
        // as lists.
        int size = episodes.size();
        ArrayList<Integer> ids = new ArrayList<>(size), podcastIds = new ArrayList<>(size), positions = new ArrayList<>(size),
                durations = new ArrayList<>(size), finished = new ArrayList<>(size), expanded = new ArrayList<>(size),
                isNew = new ArrayList<>(size), playlistCounts = new ArrayList<>(size), downloadStatus = new ArrayList<>(size),
                volumes = new ArrayList<>(size);
        ArrayList<String> descriptions = new ArrayList<>(size), dates = new ArrayList<>(size), thumbs = new ArrayList<>(size),
                titles = new ArrayList<>(size), siteUrls = new ArrayList<>(size), mediaUrls = new ArrayList<>(size),
                rssUrls = new ArrayList<>(size), podcastTitles = new ArrayList<>(size), filePaths = new ArrayList<>(size),
                displayTitles = new ArrayList<>(size);
        float[] speeds = new float[size];
        float[] played = new float[size];
        int i = 0;
        for (Episode item : episodes) {
            int id = item.getEpisodeId();
            // Only episodes without a local file and with a positive id get the extra database
            // reads for expanded state, playlist count and description; the others get 0 and their
            // own description.
            boolean stored = TextUtils.isEmpty(item.getLocalFile()) && id > 0;
            ids.add(id);
            podcastIds.add(item.getPodcastId());
            positions.add(item.getPosition());
            durations.add(item.getDuration());
            finished.add(item.isFinished() ? 1 : 0);
            // 1 only when the stored column equals 1; any other value sends 0.
            expanded.add(stored && EpisodeDao.getColumnInt(context, id, "expanded") == 1 ? 1 : 0);
            // A null value counts as 0, since Boolean.TRUE.equals is false for null.
            isNew.add(Boolean.TRUE.equals(item.getPurchased()) ? 1 : 0);
            playlistCounts.add(stored ? countPlaylists(context, id) : 0);
            downloadStatus.add(item.getDownloadStatus());
            volumes.add(item.getBonus());
            String description = stored ? EpisodeDao.getDescription(context, id) : item.getDescription();
            descriptions.add(text(description));
            dates.add(text(item.getPubDate()));
            titles.add(text(item.getTitle()));
            displayTitles.add(text(item.getFormattedTitle()));
            mediaUrls.add(url(item.getMediaUrl()));
            filePaths.add(text(item.getLocalFile()));
            Feed feed = item.getChannel();
            // Without a feed, empty strings are still added so every list stays the same length.
            thumbs.add(feed != null ? url(feed.getThumbnailUrl()) : "");
            siteUrls.add(feed != null ? url(feed.getLink()) : "");
            rssUrls.add(feed != null ? url(feed.getRssUrl()) : "");
            podcastTitles.add(feed != null ? text(feed.getTitle()) : "");
            // The speed arrives as a string. A value that is not a number throws
            // NumberFormatException out of call.
            speeds[i] = Float.parseFloat(AppActions.getPlaybackSpeed(context, item));
            // Played fraction, clamped to 0 through 1. Example: position 1800 with duration 3600
            // gives 0.5, position 4000 gives 1, and duration 0 gives 0.
            played[i] = item.getDuration() > 0 ? Math.min(1f, Math.max(0f, item.getPosition() / (float) item.getDuration())) : 0f;
            i++;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("episodes_ids", ids);
        data.put("podcast_ids", podcastIds);
        data.put("episodes_positions", positions);
        data.put("episodes_durations", durations);
        data.put("episodes_finished", finished);
        data.put("episodes_expanded", expanded);
        data.put("episodes_new", isNew);
        data.put("episodes_playlist_count", playlistCounts);
        data.put("episodes_download_status", downloadStatus);
        data.put("episodes_volume_levels", volumes);
        data.put("episodes_playback_speeds", speeds);
        data.put("episodes_percentage_played", played);
        data.put("episodes_descriptions", descriptions);
        data.put("episodes_dates", dates);
        data.put("episodes_thumbs", thumbs);
        data.put("episodes_titles", titles);
        data.put("podcast_site_urls", siteUrls);
        data.put("episodes_mediaurls", mediaUrls);
        data.put("episodes_rss_urls", rssUrls);
        data.put("podcast_titles", podcastTitles);
        data.put("episodes_file_paths", filePaths);
        data.put("episodes_display_titles", displayTitles);
        return data;
    }

    /** How many playlists hold the episode. */
    private static int countPlaylists(Context context, int episodeId) {
        // Counts the episode's rows in the playlist cross-reference table; try-with-resources
        // closes the cursor. If no row comes back, the count is 0.
        try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT COUNT(*) FROM tbl_playlists_xref WHERE episode_id = ?", new String[]{String.valueOf(episodeId)})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** Sends the episode for the phone's player to resume from (not to start playing). */
    private void sendEpisode() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("_syncepisode_to_phone", true);
        // With clear and auto_play both false, the phone only positions its player on the episode.
        data.put("clear", false);
        data.put("auto_play", false);
        // When no playlist was given, it falls back to the last played playlist stored in
        // preferences.
        data.put("playlistid", playlistId != 0 ? playlistId : Prefs.getInt(context, "last_playlist_played"));
        data.put("title", text(episode.getTitle()));
        data.put("display_title", text(episode.getFormattedTitle()));
        data.put("position", episode.getPosition());
        data.put("duration", episode.getDuration());
        // Per-podcast key. Example: podcast 12 reads "pref_12_skip_start_time".
        data.put("start_position", Prefs.getStringAsInt(context, "pref_" + episode.getPodcastId() + "_skip_start_time"));
        data.put("episodeid", episode.getEpisodeId());
        data.put("podcastid", episode.getPodcastId());
        data.put("volume_level", episode.getBonus());
        data.put("playback_speed", Float.parseFloat(AppActions.getPlaybackSpeed(context, episode)));
        // Capped at 1. Example: position 3000 with duration 2400 gives 1.
        data.put("percentage_played", episode.getDuration() > 0 ? Math.min(1f, episode.getPosition() / (float) episode.getDuration()) : 0f);
        data.put("url", url(episode.getMediaUrl()));
        data.put("download_status", episode.getDownloadStatus());
        data.put("file_path", text(episode.getLocalFile()));
        Feed feed = episode.getChannel();
        // Without a feed, these three keys are left out of the map instead of being sent as empty
        // strings.
        if (feed != null) {
            data.put("podcast_title", text(feed.getTitle()));
            data.put("site_url", url(feed.getLink()));
            data.put("thumb", url(feed.getThumbnailUrl()));
        }
        AppActions.sendToPhone(context, data);
    }

    /**
     * Turns null into "" so no null values go into the maps.
     */
    private static String text(String value) {
        return value != null ? value : "";
    }

    /**
     * Sends the URL's string form, or "" when it is null.
     */
    private static String url(URL value) {
        return value != null ? value.toString() : "";
    }
}
