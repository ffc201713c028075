package app.task;

import android.text.TextUtils;

import com.eldetor.wearcastslibrary.EpisodeParser;
import com.eldetor.wearcastslibrary.ItemInfo;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * A podcast's episodes, read from its feed by EpisodeParser (every filter state lists them all); with a limit and a
 * search, the first episodes up to the limit whose titles hold the search.
 */
public class FilterListTask implements Callable<List<ItemInfo>> {
    private final ItemInfo podcast;
    private final int filterState;
    private int limit;
    private String query;

    public FilterListTask(ItemInfo podcast, int filterState) {
        this.podcast = podcast;
        this.filterState = filterState;
    }

    public FilterListTask(ItemInfo podcast, int limit, String query) {
        this(podcast, 0);
        this.limit = limit;
        this.query = query;
    }

    @Override
    public List<ItemInfo> call() {
        List<ItemInfo> items = EpisodeParser.parseEpisodes(podcast, TextUtils.isEmpty(query) ? limit : 0);
        if (!TextUtils.isEmpty(query)) {
            String search = query.toLowerCase(Locale.ROOT);
            items.removeIf(item -> item.getTitle() == null || !item.getTitle().toLowerCase(Locale.ROOT).contains(search));
            if (limit > 0 && items.size() > limit) {
                items = items.subList(0, limit);
            }
        }
        return items;
    }
}
