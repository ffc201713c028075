/*
 * Answers download questions about episode items by passing each item, or a whole list, unchanged
 * to the matching DownloadUtils check and returning its result; nothing is kept between calls.
 */
package utils;

import app.media.util.DownloadUtils;

import com.eldetor.wearcastslibrary.ItemInfo;

import java.util.List;

/**
 * Hands on to DownloadUtils under the names the older episode list calls.
 */
public abstract class EpisodeStatus {
    public static boolean isDownloaded(ItemInfo item) {
        return DownloadUtils.isSuccessful(item);
    }

    public static boolean isDownloading(ItemInfo item) {
        return DownloadUtils.isInProgress(item);
    }

    public static boolean isDownloadFailed(ItemInfo item) {
        return DownloadUtils.isFailed(item);
    }

    public static boolean needsFullRefresh(List items) {
        return DownloadUtils.anyNotSuccessful(items);
    }
}
