package listeners;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told by the episode and podcast lists when their selection changes or a row is picked up to be dragged; each
 * screen answers what it needs.
 */
public interface DragStartListener {
    default void onSelectionChanged() {
    }

    default void onStartDrag() {
    }

    default void onStartDrag(RecyclerView.ViewHolder viewHolder) {
    }
}
