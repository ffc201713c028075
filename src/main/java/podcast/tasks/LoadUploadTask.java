package podcast.tasks;

import android.content.Context;

import app.download.DownloadHelper;
import app.download.LocalFileUtils;

import com.google.android.gms.wearable.Asset;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Sends the files queued for upload that no other upload had taken when the task was made to the watch, one data
 * item each; true when any was sent.
 */
public final class LoadUploadTask implements Callable<Boolean> {
    private final Context context;
    private final Map<Integer, String> queue;

    public LoadUploadTask(Context context) {
        this.context = context;
        this.queue = LocalFileUtils.takeQueue(context);
    }

    @Override
    public Boolean call() throws Exception {
        boolean sent = false;
        for (Map.Entry<Integer, String> upload : queue.entrySet()) {
            File file = new File(upload.getValue());
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                continue;
            }
            HashMap<String, Object> item = new HashMap<>();
            item.put("_uploadfile", true);
            item.put("id", upload.getKey());
            item.put("filename", file.getName());
            item.put("file", Asset.createFromBytes(bytes));
            DownloadHelper.sendToPhone(context, item);
            sent = true;
        }
        return sent;
    }
}
