/*
 * A RecyclerView that turns on padding offsets. The top offset is minus the top padding and the
 * bottom offset is the bottom padding, so the offset region reaches into both paddings.
 */
package com.eldetor.wearcastslibrary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public final class CustomRecyclerView extends RecyclerView
{
	public CustomRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected boolean isPaddingOffsetRequired()
	{
		return true;
	}

	@Override
	protected int getTopPaddingOffset()
	{
		return -getPaddingTop();
	}
	
	@Override
	protected int getBottomPaddingOffset()
	{
		return getPaddingBottom();
	}
}
