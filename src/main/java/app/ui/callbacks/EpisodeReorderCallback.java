package app.ui.callbacks;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapters.EpisodeListAdapter;
import app.ui.adapters.SubscriptionsAdapter;

/**
 * Lets the user drag rows of an episode list or the subscriptions list to reorder them. Each move
 * is passed to the adapter at once; when the row is dropped after a move, the adapter sends the new
 * order.
 */
public class EpisodeReorderCallback extends ItemTouchHelper.Callback {
    private final RecyclerView.Adapter adapter;
    private final boolean grid;
    private boolean moved;

    public EpisodeReorderCallback(RecyclerView.Adapter adapter) {
        this(adapter, false);
    }

    /** grid: the list is laid out as a grid, so rows may also be dragged sideways. */
    public EpisodeReorderCallback(RecyclerView.Adapter adapter, boolean grid) {
        this.adapter = adapter;
        this.grid = grid;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // The lists start drags themselves (drag handle or long press via ItemTouchHelper.startDrag).
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        boolean sideways = grid || recyclerView.getLayoutManager() instanceof GridLayoutManager;
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | (sideways ? ItemTouchHelper.START | ItemTouchHelper.END : 0);
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        int from = source.getBindingAdapterPosition();
        int to = target.getBindingAdapterPosition();
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return false;
        }
        if (adapter instanceof EpisodeListAdapter) {
            ((EpisodeListAdapter) adapter).swapItems(from, to);
        } else if (adapter instanceof SubscriptionsAdapter) {
            ((SubscriptionsAdapter) adapter).moveItem(from, to);
        } else {
            adapter.notifyItemMoved(from, to);
        }
        moved = true;
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (!moved) {
            return;
        }
        moved = false;
        if (adapter instanceof EpisodeListAdapter) {
            ((EpisodeListAdapter) adapter).saveOrder(viewHolder.getBindingAdapterPosition());
        } else if (adapter instanceof SubscriptionsAdapter) {
            ((SubscriptionsAdapter) adapter).saveOrder(0);
        }
    }
}
