package core;

/**
 * The callback ImportService hands to AppUtils.executeAsync: a ResultCallback under the name its callers use.
 */
public interface TaskCallback<T> extends com.eldetor.wearcastslibrary.ResultCallback<T> {}
