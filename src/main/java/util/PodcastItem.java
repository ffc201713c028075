package util;

import com.eldetor.wearcastslibrary.ItemInfo;

/**
 * A podcast read from its feed for the older import screen: the ItemInfo that the phone's subscribe path takes.
 */
public final class PodcastItem {
    public final ItemInfo info;

    public PodcastItem(ItemInfo info) {
        this.info = info;
    }
}
