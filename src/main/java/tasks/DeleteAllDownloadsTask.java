package tasks;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Callable;

import utils.PrefKeys;

/**
 * Deletes every downloaded episode file (the download folder's files); gives how many were deleted. The caller marks
 * the episodes not downloaded.
 */
public class DeleteAllDownloadsTask implements Callable<Integer> {
    private final Context context;

    public DeleteAllDownloadsTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Integer call() {
        int count = 0;
        File[] files = PrefKeys.getFiles(new File(PrefKeys.getDownloadsPath(context)));
        if (files != null) {
            for (File file : files) {
                if (file.delete())
                    count++;
            }
        }
        return count;
    }
}
