/*
 * Builds the station list in two passes, remote then custom, so remote stations always come first
 * in the result. Both passes go through station(), which packs a name and a stream URL into an
 * ItemInfo.
 */
package app.task;

import android.content.Context;
import android.text.TextUtils;

import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.OpmlParser;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.eldetor.wearcastslibrary.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The radio stations: those of the remote content (ContentSyncTask) and the custom ones (WearCastsUtils.addCustomRadio).
 * Each is an ItemInfo whose callback Feed holds the name and whose image URL is the stream.
 */
public class LoadRadioStationsTask implements Callable<List<ItemInfo>> {
    private final Context context;

    public LoadRadioStationsTask(Context context) {
        this.context = context;
    }

    @Override
    public List<ItemInfo> call() throws Exception {
        List<ItemInfo> stations = new ArrayList<>();
        File remote = new File(context.getFilesDir(), "remote_content");
        // A missing remote_content file in the app's files directory means no remote stations, not
        // an error. The stream is closed by try-with-resources even if parsing throws.
        if (remote.exists()) {
            try (InputStream in = new FileInputStream(remote)) {
                for (Object parsed : OpmlParser.parseOpml(in)) {
                    // Each OPML entry is cast to ItemInfo; its Feed's title and feed URL become
                    // the station's name and stream.
                    Feed feed = ((ItemInfo) parsed).getCallback();
                    stations.add(station(feed.getTitle(), feed.getFeedUrl().toString()));
                }
            }
        }
        String titles = PrefsHelper.getString2(context, "custom_radio_titles");
        String urls = PrefsHelper.getString2(context, "custom_radio_urls");
        // Titles and URLs live in two preferences, split by the same separator and paired by
        // index. Both must be non-empty, and the longer list's extra entries are dropped; for
        // example, 3 titles and 2 URLs give 2 stations.
        if (!TextUtils.isEmpty(titles) && !TextUtils.isEmpty(urls)) {
            String[] names = titles.split("O\\.o"), links = urls.split("O\\.o");
            for (int i = 0; i < Math.min(names.length, links.length); i++) {
                stations.add(station(names[i], links[i]));
            }
        }
        return stations;
    }

    private ItemInfo station(String title, String url) {
        Feed feed = new Feed();
        feed.setTitle(title);
        ItemInfo station = new ItemInfo();
        station.setCallback(feed);
        station.setTitle(title);
        station.setImageUrl(url);
        // Every station built here gets the radio_episode_id integer resource in its width field.
        station.setWidth(context.getResources().getInteger(R.integer.radio_episode_id));
        return station;
    }
}
