/*
 * Runs one episode search against whichever engine SearchPodcastsTask2.isNovelEngine picks. Each
 * JSON result becomes an ItemInfo built by SearchPodcastsTask2.podcast, and the episode fields are
 * then filled in. Both branches put the audio URL in imageUrl, the description in author and the
 * publish date string in imageName, so readers must take those fields with these meanings.
 */
package app.task;

import android.content.Context;

import app.media.util.HttpUtils;
import app.media.util.WearCastsUtils;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.DateUtils;
import com.eldetor.wearcastslibrary.ItemInfo;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches episodes by words with the chosen engine (see SearchPodcastsTask2): each result is an episode whose
 * callback Feed is its podcast.
 */
public class SearchPodcastsTask implements Callable<List<ItemInfo>> {
    private final Context context;
    private final String query;

    public SearchPodcastsTask(Context context, String query) {
        this.context = context;
        this.query = query;
    }

    @Override
    public List<ItemInfo> call() throws Exception {
        List<ItemInfo> episodes = new ArrayList<>();
        if (SearchPodcastsTask2.isNovelEngine(context)) {
            // The novel engine lists episodes under "items". getString throws for a missing
            // required key, which ends the whole search rather than skipping that entry.
            String json = WearCastsUtils.fetchFromApi(context, context.getString(R.string.url_search_novel_episodes, SearchPodcastsTask2.encode(query)));
            JSONArray items = new JSONObject(json).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject e = items.getJSONObject(i);
                ItemInfo episode = SearchPodcastsTask2.podcast(e.getString("feedTitle"), e.getString("feedUrl"), e.optString("feedImage", null), null, null);
                episode.setTitle(e.getString("title"));
                episode.setImageUrl(e.getString("enclosureUrl"));
                episode.setAuthor(e.optString("description", null));
                // duration arrives in seconds, so 90 becomes 90000 ms; a missing duration gives 0.
                episode.setDuration(e.optInt("duration") * 1000);
                // datePublished is epoch seconds turned into the device's local time. A missing
                // value reads as 0, which formats as the epoch itself rather than leaving the date
                // empty.
                episode.setImageName(DateUtils.formatDateTime(Instant.ofEpochSecond(e.optLong("datePublished")).atZone(ZoneId.systemDefault()).toLocalDateTime(), "yyyy-MM-dd HH:mm:ss"));
                episodes.add(episode);
            }
        } else {
            // The mega URL takes the result size resource, the encoded query and the default
            // locale lower-cased, for example en_us.
            String json = HttpUtils.fetchText(context.getString(R.string.url_podcast_search, context.getResources().getInteger(R.integer.api_query_size),
                    SearchPodcastsTask2.encode(query), Locale.getDefault().toString().toLowerCase(Locale.ROOT)));
            JSONArray results = new JSONObject(json).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject r = results.getJSONObject(i);
                ItemInfo episode = SearchPodcastsTask2.podcast(r.getString("collectionName"), r.getString("feedUrl"), r.optString("artworkUrl60", null), r.optString("collectionViewUrl", null), null);
                episode.setTitle(r.getString("trackName"));
                episode.setImageUrl(r.getString("episodeUrl"));
                episode.setAuthor(r.optString("description", null));
                // trackTimeMillis is already in milliseconds, unlike the novel engine's seconds,
                // so it is not scaled. Without releaseDate the date stays null.
                episode.setDuration(r.optInt("trackTimeMillis"));
                episode.setImageName(r.has("releaseDate") ? DateUtils.normalizeIsoDate(r.getString("releaseDate")) : null);
                episodes.add(episode);
            }
        }
        return episodes;
    }
}
