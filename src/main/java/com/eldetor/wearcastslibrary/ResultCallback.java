package com.eldetor.wearcastslibrary;

/**
 * Receives a single result as Object; the type is left to each caller.
 */
public interface ResultCallback
{
	void onResult(Object data);
}
