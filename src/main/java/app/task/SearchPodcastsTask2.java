/*
 * Runs one podcast search against the engine named in preferences and returns each hit as an
 * ItemInfo wrapping a Feed. The static helpers isNovelEngine, encode and podcast are
 * package-visible and are also used by SearchPodcastsTask, so changing them changes the episode
 * search too.
 */
package app.task;

import android.content.Context;

import app.media.util.HttpUtils;
import app.media.util.WearCastsUtils;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches podcasts by name with the chosen engine ("podcast_search_engine"): the novel engine is a Podcast Index
 * style API (signed with WearCastsUtils.fetchFromApi, answers {"feeds": [...]}), the mega engine an iTunes style
 * search (answers {"results": [...]}).
 */
public class SearchPodcastsTask2 implements Callable<List<ItemInfo>> {
    private final Context context;
    private final String query;

    public SearchPodcastsTask2(Context context, String query) {
        this.context = context;
        this.query = query;
    }

    /**
     * The preference defaults to the novel engine's own string, so an unset preference picks the
     * novel engine. Any other stored value picks the mega engine.
     */
    static boolean isNovelEngine(Context context) {
        String novel = context.getString(R.string.search_engine_novel);
        return novel.equals(PrefsHelper.getStringWithDefault(context, "podcast_search_engine", novel));
    }

    /**
     * Form-encodes in UTF-8, so spaces become '+'; for example, "tech news" gives tech+news.
     */
    static String encode(String query) throws Exception {
        return URLEncoder.encode(query, StandardCharsets.UTF_8.name());
    }

    /**
     * Null image, link or description values are stored as given. The title is set on both the
     * Feed and the ItemInfo.
     */
    static ItemInfo podcast(String title, String feedUrl, String image, String link, String description) {
        Feed feed = new Feed();
        feed.setTitle(title);
        feed.setFeedUrl(feedUrl);
        feed.setImageUrl(image);
        feed.setLink(link);
        feed.setDescription(description);
        ItemInfo item = new ItemInfo();
        item.setCallback(feed);
        item.setTitle(title);
        return item;
    }

    @Override
    public List<ItemInfo> call() throws Exception {
        List<ItemInfo> podcasts = new ArrayList<>();
        if (isNovelEngine(context)) {
            String json = WearCastsUtils.fetchFromApi(context, context.getString(R.string.url_search_novel_podcasts, encode(query)));
            JSONArray feeds = new JSONObject(json).getJSONArray("feeds");
            for (int i = 0; i < feeds.length(); i++) {
                JSONObject f = feeds.getJSONObject(i);
                // title and url are required and throw if absent, ending the search. image, link
                // and description become null when missing.
                podcasts.add(podcast(f.getString("title"), f.getString("url"), f.optString("image", null), f.optString("link", null), f.optString("description", null)));
            }
        } else {
            // Takes the same URL arguments as the episode search: the result size resource, the
            // encoded query and the lower-cased default locale.
            String json = HttpUtils.fetchText(context.getString(R.string.url_search_mega_podcasts, context.getResources().getInteger(R.integer.api_query_size),
                    encode(query), Locale.getDefault().toString().toLowerCase(Locale.ROOT)));
            JSONArray results = new JSONObject(json).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject r = results.getJSONObject(i);
                // Artwork comes from artworkUrl600 here, while the episode search reads
                // artworkUrl60.
                podcasts.add(podcast(r.getString("collectionName"), r.getString("feedUrl"), r.optString("artworkUrl600", null), r.optString("collectionViewUrl", null), r.optString("description", null)));
            }
        }
        return podcasts;
    }
}
