package app.task;

import com.eldetor.wearcastslibrary.EpisodeParser;
import com.eldetor.wearcastslibrary.ItemInfo;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * A podcast's episodes, read from its feed by EpisodeParser (every filter state lists them all).
 */
public class FilterListTask implements Callable<List<ItemInfo>> {
    private final ItemInfo podcast;
    private final int filterState;

    public FilterListTask(ItemInfo podcast, int filterState) {
        this.podcast = podcast;
        this.filterState = filterState;
    }

    @Override
    public List<ItemInfo> call() {
        return EpisodeParser.parseEpisodes(podcast, 0);
    }
}
