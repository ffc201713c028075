/*
 * Host part (shadow, registered in robolectric.properties): Robolectric's DownloadManager answers queries with a cursor
 * that lacks isAfterLast, which the app's download lookups walk with; this one lists the queued requests as the
 * system's does: id, title, status pending (or running, with the byte counts a test sets in RUNNING; or the final status
 * finish gave), byte counts and the reason of a failure, filtered by the query's ids and statuses when it names some.
 * finish does the system's download service's part: it fetches each queued request's URL into its destination file and
 * reports it complete (DOWNLOAD_COMPLETE to the app), failed when the URL cannot be fetched (reason 404 when the server
 * has no such file, else ERROR_UNKNOWN).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class DownloadRowsShadow extends ShadowDownloadManager {
    /** Downloads a test has running: id -> {bytes so far, total bytes}; the others are pending. */
    public static final java.util.Map<Long, long[]> RUNNING = new java.util.concurrent.ConcurrentHashMap<>();
    /** The reasons of the failed downloads: id -> reason. */
    private static final java.util.Map<Long, Integer> REASONS = new java.util.concurrent.ConcurrentHashMap<>();

    /** The system's download ids start at 1 (apps keep 0 for no download); Robolectric's start at 0. */
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long last = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", Math.max(last, 0L));
        return super.enqueue(request);
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor rows = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_REASON});
        for (long id = 0; id <= 20; id++) {
            final long row = id;
            if ((ids == null || Arrays.stream(ids).anyMatch(i -> i == row)) && getRequest(id) != null) {
                long[] running = RUNNING.get(id);
                int status = shadowOf(getRequest(id)).getStatus();
                if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED)
                    status = running == null ? DownloadManager.STATUS_PENDING : DownloadManager.STATUS_RUNNING;
                if (statuses != null && (statuses & status) == 0)
                    continue;
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED)
                    rows.addRow(new Object[]{id, shadowOf(getRequest(id)).getTitle(), status, shadowOf(getRequest(id)).getBytesSoFar(), shadowOf(getRequest(id)).getTotalSize(),
                            REASONS.getOrDefault(id, 0)});
                else rows.addRow(running == null ? new Object[]{id, shadowOf(getRequest(id)).getTitle(), status, 0, -1, 0}
                        : new Object[]{id, shadowOf(getRequest(id)).getTitle(), status, running[0], running[1], 0});
            }
        }
        return rows;
    }

    /** The system downloads every queued request and reports each complete. */
    public static void finish(Context context) {
        DownloadRowsShadow manager = org.robolectric.shadow.api.Shadow.extract(context.getSystemService(DownloadManager.class));
        for (long id = 0; id <= 20; id++) {
            DownloadManager.Request request = manager.getRequest(id);
            if (request == null || shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL || shadowOf(request).getStatus() == DownloadManager.STATUS_FAILED)
                continue;
            File file = new File(shadowOf(request).getDestination().getPath());
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                shadowOf(request).setBytesSoFar(file.length());
                shadowOf(request).setTotalSize(file.length());
                shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
                REASONS.remove(id);
            } catch (IOException e) {
                shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
                REASONS.put(id, e instanceof java.io.FileNotFoundException ? 404 : DownloadManager.ERROR_UNKNOWN);
            }
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(context.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }
}
