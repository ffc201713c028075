/*
 * Fetches the directory JSON from the URL held in the app's resources the first time it is
 * requested. readCategories parses it through WearCastsUtils.runAsync into FeedGroups of ItemInfo
 * entries, and the result is set on a LiveData that later calls return unchanged.
 */
package viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.media.util.HttpUtils;
import app.media.util.WearCastsUtils;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.FeedGroup;
import com.eldetor.wearcastslibrary.ItemInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The categories of the podcast directory (R.string.url_directory: a JSON array of {"name", "podcasts": [{"title",
 * "url", "image", "description", "link"}]}), loaded once.
 */
public class PlaylistsViewModel extends AndroidViewModel {
    private MutableLiveData<List<FeedGroup>> playlists;

    public PlaylistsViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<List<FeedGroup>> getPlaylists() {
        // The fetch starts only while playlists is null, so it runs once for each view model, and
        // later observers get the stored value.
        if (playlists == null) {
            playlists = new MutableLiveData<>();
            String url = getApplication().getString(R.string.url_directory);
            // Until runAsync delivers a value, the LiveData holds none, so observers are not
            // called at all rather than being given an empty list.
            WearCastsUtils.runAsync(() -> readCategories(HttpUtils.fetchText(url)), playlists::setValue);
        }
        return playlists;
    }

    static List<FeedGroup> readCategories(String json) throws Exception {
        List<FeedGroup> groups = new ArrayList<>();
        // A null body parses as an empty array, which yields an empty list instead of an
        // exception.
        JSONArray categories = new JSONArray(json == null ? "[]" : json);
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            // getJSONArray and getString throw when "podcasts", "name", "title" or "url" is
            // missing, and that ends the whole parse. The three optString fields become null when
            // they are absent.
            JSONArray podcasts = category.getJSONArray("podcasts");
            List<ItemInfo> items = new ArrayList<>();
            for (int j = 0; j < podcasts.length(); j++) {
                JSONObject podcast = podcasts.getJSONObject(j);
                Feed feed = new Feed();
                feed.setTitle(podcast.getString("title"));
                feed.setFeedUrl(podcast.getString("url"));
                feed.setImageUrl(podcast.optString("image", null));
                feed.setLink(podcast.optString("link", null));
                feed.setDescription(podcast.optString("description", null));
                ItemInfo item = new ItemInfo();
                // The ItemInfo carries the Feed as its callback and a copy of the Feed's title.
                // For example, the category {"name":"News","podcasts":[{"title":"A","url":"u"}]}
                // gives one group "News" with one item "A", whose Feed has a null image, link and
                // description.
                item.setCallback(feed);
                item.setTitle(feed.getTitle());
                items.add(item);
            }
            FeedGroup group = new FeedGroup();
            group.setGroupName(category.getString("name"));
            group.setItems(items);
            groups.add(group);
        }
        return groups;
    }
}
