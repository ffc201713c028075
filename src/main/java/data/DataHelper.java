package data;

import android.app.Activity;

import app.download.DownloadHelper;

import com.eldetor.wearcastslibrary.ItemInfo;

import java.util.HashMap;

/**
 * Hands on to DownloadHelper under the names the older episode list calls.
 */
public abstract class DataHelper {
    public static void sendRequest(Activity activity, HashMap<String, Object> data) {
        DownloadHelper.sendToPhone(activity, data);
    }

    public static int getDownloadId(Activity activity, ItemInfo item) {
        return DownloadHelper.findDownloadId(activity, item);
    }

    public static void startDownload(Activity activity, ItemInfo item) {
        DownloadHelper.downloadEpisode(activity, item);
    }

    /** A download whose file is gone is fetched again. */
    public static void removeDownload(Activity activity, ItemInfo item) {
        DownloadHelper.playEpisode(activity, item);
    }

    public static void cancelDownload(Activity activity, int downloadId) {
        DownloadHelper.removeDownload(activity, downloadId);
    }
}
