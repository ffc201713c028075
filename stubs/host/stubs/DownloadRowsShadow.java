/*
 * Host part (shadow, registered in robolectric.properties): Robolectric's DownloadManager answers queries with a cursor
 * that lacks isAfterLast, which the app's download lookups walk with; this one lists the queued requests (id, title)
 * as the system's does.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DownloadRowsShadow extends ShadowDownloadManager {
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor rows = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE});
        for (long id = 0; id <= 20; id++) {
            if (getRequest(id) != null) rows.addRow(new Object[]{id, shadowOf(getRequest(id)).getTitle()});
        }
        return rows;
    }
}
