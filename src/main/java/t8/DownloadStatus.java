package t8;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import database.DatabaseHelper;

/**
 * Counts the watch's episodes by download status (DownloadManager values: 16 failed, 8 successful, ...).
 */
public abstract class DownloadStatus {
    public static int countByStatus(Context context, int status) {
        try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT COUNT(*) FROM tbl_podcast_episodes WHERE download_status = ?", new String[]{String.valueOf(status)})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** Whether a download of an episode failed. */
    public static boolean hasErrors(Context context) {
        return countByStatus(context, DownloadManager.STATUS_FAILED) > 0;
    }

    public static boolean hasFailedDownloads(Context context) {
        return hasErrors(context);
    }
}
