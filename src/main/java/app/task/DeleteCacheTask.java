/*
 * Deletes each regular file in the download directory and returns how many were really removed.
 * For example, if four files are listed and one cannot be deleted, the result is 3.
 */
package app.task;

import android.content.Context;

import app.media.util.AppFiles;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Deletes every episode downloaded on the phone; returns how many were deleted.
 */
public class DeleteCacheTask implements Callable<Integer> {
    private final Context context;

    public DeleteCacheTask(Context context) {
        this.context = context;
    }

    @Override
    public Integer call() {
        int deleted = 0;
        File[] files = AppFiles.listRegularFilesAt(AppFiles.getDownloadDirPath(context));
        // A null listing counts as zero deleted.
        if (files != null) {
            for (File file : files) {
                if (file.delete()) {
                    deleted++;
                }
            }
        }
        return deleted;
    }
}
