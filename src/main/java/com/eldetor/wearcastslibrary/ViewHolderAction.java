/*
 * A callback that applies some action to a given RecyclerView view holder.
 */
package com.eldetor.wearcastslibrary;

import androidx.recyclerview.widget.RecyclerView;

public interface ViewHolderAction
{
	void apply(RecyclerView.ViewHolder holder);
}
