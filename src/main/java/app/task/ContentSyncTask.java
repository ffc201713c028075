/*
 * Downloads text from the URL held in the remote_content_url string resource. It writes the text
 * as UTF-8 to remote_content in the app's files directory, replacing any earlier copy.
 */
package app.task;

import android.content.Context;

import app.media.util.HttpUtils;

import com.eldetor.wearcastslibrary.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Fetches the remote content (the radio station list) and keeps it in the app's files as remote_content.
 */
public class ContentSyncTask implements Callable<Void> {
    private final Context context;

    public ContentSyncTask(Context context) {
        this.context = context;
    }

    @Override
    public Void call() throws Exception {
        String content = HttpUtils.fetchText(context.getString(R.string.remote_content_url));
        // When the fetch yields null, the old file is kept unchanged. A failure while writing
        // propagates out of call.
        if (content != null) {
            try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "remote_content"))) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        }
        return null;
    }
}
