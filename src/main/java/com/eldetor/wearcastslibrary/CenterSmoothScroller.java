/*
 * A smooth scroller that ignores the snap preference and scrolls until the target view's center
 * meets the box's center.
 */
package com.eldetor.wearcastslibrary;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class CenterSmoothScroller extends LinearSmoothScroller
{
	public CenterSmoothScroller(Context context)
	{
		super(context);
	}
	
	@Override
	public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference)
	{
		// Box center minus view center: a box 0..200 and a view 300..400 give 100 - 350 = -250.
		return (boxStart + (boxEnd - boxStart)/2) - (viewStart + (viewEnd - viewStart)/2);
	}
}
