/*
 * A callback with a single no-argument method that signals some work has finished.
 */
package com.eldetor.wearcastslibrary;

public interface CompletionListener
{
	void onCompleted();
}
