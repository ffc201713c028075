package data;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import app.media.util.WearCastsUtils;

import com.eldetor.wearcastslibrary.EpisodeParser;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;

import database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import q8.Episode;
import q8.Prefs;

/**
 * The podcast feed sync (SyncWorker): reads each podcast's feed (EpisodeParser), stores the episodes the watch does
 * not have yet (by media URL) and collects what the run found: newEpisodeCount (episodes marked new; on a podcast's
 * first sync only its newest), episodes (those to download: of podcasts set to auto-download, and keyword matches
 * when keyword downloads are on) and keywordMatches (new episodes matching the keywords the phone sent, which are
 * also put in the keywords playlist).
 */
public class NewEpisodeCollector {
    public final List<Episode> keywordMatches = new ArrayList<>();
    public final List<Episode> episodes = new ArrayList<>();
    public int newEpisodeCount;

    private final Context context;

    public NewEpisodeCollector(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Syncs one podcast (a row of PodcastQueries) with its feed. */
    public void process(Episode podcast) {
        if (podcast == null || podcast.getChannel() == null || podcast.getChannel().getRssUrl() == null) {
            return;
        }
        int podcastId = podcast.getPodcastId();
        boolean firstSync = EpisodeDao.getPodcastEpisodes(context, podcastId, 1).isEmpty();
        int limit = Prefs.getStringAsInt(context, "pref_" + podcastId + "_episode_limit");

        ItemInfo source = new ItemInfo();
        source.setPages(podcastId);
        source.setCallback(podcast.getChannel());
        List<?> parsed = EpisodeParser.parseEpisodes(source, Math.max(limit, 0));

        boolean autoDownload = Prefs.getBoolean(context, "pref_" + podcastId + "_auto_download");
        int assignPlaylist = Prefs.getStringAsInt(context, "pref_" + podcastId + "_auto_assign_playlist");
        boolean first = true;
        for (Object object : parsed) {
            ItemInfo item = (ItemInfo) object;
            if (item.getImageUrl() == null) {
                continue;
            }
            String mediaUrl = item.getImageUrl().toString();
            if (EpisodeDao.getByMediaUrl(context, mediaUrl) != null) {
                first = false;
                continue;
            }
            boolean isNew = !firstSync || first;
            first = false;
            Episode episode = store(podcast, item, isNew);
            if (episode == null) {
                continue;
            }
            if (isNew) {
                newEpisodeCount++;
                if (autoDownload) {
                    episodes.add(episode);
                }
                if (assignPlaylist > 0) {
                    PlaylistStore.addEpisode(context, assignPlaylist, episode);
                }
                matchKeywords(episode, item.getAuthor());
            }
        }
    }

    /** Adds the feed item as an episode of the podcast; gives it with its new id (null when the insert failed). */
    private Episode store(Episode podcast, ItemInfo item, boolean isNew) {
        Feed feed = podcast.getChannel();
        ContentValues values = new ContentValues();
        values.put("pid", podcast.getPodcastId());
        values.put("title", item.getTitle());
        values.put("description", item.getAuthor());
        values.put("mediaurl", item.getImageUrl().toString());
        values.put("url", feed.getRssUrl().toString());
        values.put("site_url", item.getPageUrl() != null ? item.getPageUrl().toString() : null);
        values.put("podcast_title", feed.getTitle());
        values.put("pubDate", item.getImageName());
        values.put("duration", item.getDuration());
        values.put("new", isNew ? 1 : 0);
        long id = DatabaseHelper.getInstance(context).insert(values);
        if (id < 0) {
            return null;
        }
        Episode episode = new Episode();
        episode.setEpisodeId((int) id);
        episode.setPodcastId(podcast.getPodcastId());
        episode.setTitle(item.getTitle());
        episode.setDescription(item.getAuthor());
        episode.setMediaUrl(item.getImageUrl().toString());
        episode.setPubDate(item.getImageName());
        episode.setDuration(item.getDuration());
        episode.setPurchased(isNew);
        episode.setChannel(feed);
        return episode;
    }

    /** The keyword settings the phone sends ("_phone_settings"): comma-separated, lower case. */
    private void matchKeywords(Episode episode, String description) {
        String keywords = Prefs.getString(context, "pref_keywords");
        if (!Prefs.getBoolean(context, "pref_keywords_enable") || TextUtils.isEmpty(keywords)) {
            return;
        }
        String text = episode.getTitle() != null ? episode.getTitle() : "";
        if (!Prefs.getBoolean(context, "pref_keywords_titles_only") && description != null) {
            text = text.concat(" ").concat(description);
        }
        if (!WearCastsUtils.containsAny(keywords.toLowerCase().split(","), text.toLowerCase(),
                Prefs.getBoolean(context, "pref_keywords_whole_worlds"))) {
            return;
        }
        keywordMatches.add(episode);
        int playlistId = Prefs.getInt(context, "pref_keywords_playlist_id", 0);
        if (playlistId > 0) {
            PlaylistStore.addEpisode(context, playlistId, episode);
        }
        if (Prefs.getBoolean(context, "pref_keywords_auto_download") && !episodes.contains(episode)) {
            episodes.add(episode);
        }
    }
}
