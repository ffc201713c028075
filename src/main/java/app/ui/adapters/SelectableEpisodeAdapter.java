/*
 * Shows episodes as checkboxes labeled with their callback title, truncated to 30, with every item
 * checked at first. selectedItems starts as a copy of the whole list. Each checkbox click adds or
 * removes that row's item based on the box's new checked state, and bindItem reads that membership
 * back so recycled rows show the current state.
 */
package app.ui.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.eldetor.wearcastslibrary.ItemInfo;

import java.util.ArrayList;
import java.util.List;

import app.media.util.TextHelper;
import app.media.util.WearCastsUtils;

public final class SelectableEpisodeAdapter extends RecyclerView.Adapter {
    final List items;
    public final List selectedItems;

    public SelectableEpisodeAdapter(List list) {
        this.selectedItems = new ArrayList();
        this.items = new ArrayList(list.size());
        this.items.addAll(list);
        this.selectedItems.clear();
        // Everything starts selected, so an untouched adapter reports the full list.
        this.selectedItems.addAll(list);
    }

    public void bindItem(SelectableEpisodeAdapter.CheckableViewHolder holder, int position) {
        ItemInfo item = (ItemInfo)this.items.get(position);
        holder.checkBox.setText(TextHelper.truncate(item.getCallback().getTitle(), 30));
        // contains matches by equals, so the check reflects membership rather than the holder's
        // previous state.
        holder.checkBox.setChecked(this.selectedItems.contains(item));
    }

    /**
     * A missing position (-1) only shows a snackbar. The checked state is read after the click has
     * toggled it.
     */
    private void onCheckChanged(SelectableEpisodeAdapter.CheckableViewHolder holder, View itemView, View clickedView) {
        int position = holder.getAdapterPosition();
        if(position > -1) {
            if(holder.checkBox.isChecked()) {
                this.selectedItems.add(this.items.get(position));
                return;
            }
            this.selectedItems.remove(this.items.get(position));
            return;
        }
        WearCastsUtils.showSnackbar(clickedView, itemView.getContext().getString(2131951977));
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public int getItemCount() {
        return this.items.size();
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindItem(((SelectableEpisodeAdapter.CheckableViewHolder)viewHolder), position);
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public SelectableEpisodeAdapter.CheckableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = WearCastsUtils.inflateViewInGroup(parent, 2131558548);
        SelectableEpisodeAdapter.CheckableViewHolder holder = new SelectableEpisodeAdapter.CheckableViewHolder(itemView);
        // An OnClickListener, unlike a checked-change listener, does not fire for bindItem's
        // setChecked, so binding cannot alter selectedItems.
        holder.checkBox.setOnClickListener(clickedView -> this.onCheckChanged(holder, itemView, clickedView));
        return holder;
    }

    static class CheckableViewHolder extends RecyclerView.ViewHolder {
        final MaterialCheckBox checkBox;

        CheckableViewHolder(View itemView) {
            super(itemView);
            this.checkBox = itemView.findViewById(2131362374);
        }
    }

}
