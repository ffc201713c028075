package core;

import com.eldetor.wearcastslibrary.FeedGroup;

import java.util.List;

/** A category of the podcast directory on the watch: hands on to the library's FeedGroup. */
public final class DirectoryGroup {
    private final FeedGroup group;

    public DirectoryGroup(FeedGroup group) {
        this.group = group;
    }

    /** The category's podcasts (ItemInfo rows whose callback is the Feed). */
    public List getData() {
        return group.getItems();
    }
}
