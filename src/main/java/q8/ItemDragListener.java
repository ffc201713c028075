package q8;

import androidx.recyclerview.widget.RecyclerView;

/**
 * What a reorderable list's rows call to start dragging a row (the screen hands it to its ItemTouchHelper).
 */
public interface ItemDragListener {
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
