package com.eldetor.wearcastslibrary;

/**
 * Receives a single result, of the type its task returns.
 */
public interface ResultCallback<T>
{
	void onResult(T data);
}
