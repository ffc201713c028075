/*
 * Host part (shadow, registered in robolectric.properties): Robolectric's DownloadManager answers queries with a cursor
 * that lacks isAfterLast, which the app's download lookups walk with; this one lists the queued requests as the
 * system's does: id, title, status pending (or running, with the byte counts a test sets in RUNNING) and byte counts, filtered by the query's ids when it names some.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class DownloadRowsShadow extends ShadowDownloadManager {
    /** Downloads a test has running: id -> {bytes so far, total bytes}; the others are pending. */
    public static final java.util.Map<Long, long[]> RUNNING = new java.util.concurrent.ConcurrentHashMap<>();

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        MatrixCursor rows = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        for (long id = 0; id <= 20; id++) {
            final long row = id;
            if ((ids == null || Arrays.stream(ids).anyMatch(i -> i == row)) && getRequest(id) != null) {
                long[] running = RUNNING.get(id);
                rows.addRow(running == null ? new Object[]{id, shadowOf(getRequest(id)).getTitle(), DownloadManager.STATUS_PENDING, 0, -1}
                        : new Object[]{id, shadowOf(getRequest(id)).getTitle(), DownloadManager.STATUS_RUNNING, running[0], running[1]});
            }
        }
        return rows;
    }
}
