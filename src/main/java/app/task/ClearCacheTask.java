/*
 * When run as a background task, deletes every regular file in the podcast thumb directory and
 * returns nothing.
 */
package app.task;

import android.content.Context;

import app.media.util.AppFiles;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Deletes the podcast thumbnails kept on the phone.
 */
public class ClearCacheTask implements Callable<Void> {
    private final Context context;

    public ClearCacheTask(Context context) {
        this.context = context;
    }

    @Override
    public Void call() {
        File[] files = AppFiles.listRegularFilesAt(AppFiles.getPodcastThumbDirPath(context));
        // A null listing means there is nothing to delete. A file that fails to delete is skipped
        // without notice.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        return null;
    }
}
