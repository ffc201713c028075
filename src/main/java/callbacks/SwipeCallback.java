/*
 * Reacts only to horizontal swipes on an episode list. onSwiped looks up the swiped row in the
 * list taken from the adapter, reads the swipe action preference, makes the matching
 * DownloadHelper call and rebinds the row. Each public constructor ends in the private one, which
 * stores the list object the adapter holds at that moment.
 */
package callbacks;

import android.content.Context;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.download.DownloadHelper;
import app.ui.adapters.EpisodeListAdapter2;
import app.ui.adapters.EpisodeListAdapter3;

import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

/**
 * Swiping an episode row does the swipe action the settings chose ("pref_episodes_swipe_action"): -1 downloads the
 * episode on the watch, a playlist id adds it to that playlist; the row then springs back.
 */
public class SwipeCallback extends ItemTouchHelper.SimpleCallback {
    private final Context context;
    private final RecyclerView.Adapter<?> adapter;
    /**
     * This is the adapter's own list object, so binding-adapter positions index straight into it.
     */
    private final java.util.List<?> episodes;
    /** The search the list shows, if any. */
    public String searchQuery;

    public SwipeCallback(Context context, int playlistId, EpisodeListAdapter2 adapter, String searchQuery) {
        this(context, adapter, adapter.episodes, searchQuery);
    }

    public SwipeCallback(Context context, int playlistId, EpisodeListAdapter3 adapter, String searchQuery) {
        this(context, adapter, adapter.items, searchQuery);
    }

    private SwipeCallback(Context context, RecyclerView.Adapter<?> adapter, java.util.List<?> episodes, String searchQuery) {
        // No drag directions, and swipes both left and right; onMove returns false to match.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.context = context;
        this.adapter = adapter;
        this.episodes = episodes;
        this.searchQuery = searchQuery;
    }

    public SwipeCallback(Context context, int playlistId, EpisodeListAdapter2 adapter, String searchQuery, android.view.View anchor) {
        this(context, playlistId, adapter, searchQuery);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getBindingAdapterPosition();
        ItemInfo episode = (ItemInfo) episodes.get(position);
        // With the default 0, or any value below -1, nothing happens beyond the rebind. A positive
        // value is a playlist id; for example, 4 adds the episode to playlist 4.
        int action = PrefsHelper.getIntLenient(context, "pref_episodes_swipe_action", 0);
        if (action == -1) {
            DownloadHelper.downloadEpisode(context, episode);
        } else if (action > 0) {
            DownloadHelper.addEpisodeToPlaylist(context, episode, action);
        }
        // Rebinding the row is what brings the swiped-out view back, since the item is never
        // removed from the list.
        adapter.notifyItemChanged(position);
    }
}
