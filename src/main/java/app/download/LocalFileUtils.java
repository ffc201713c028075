package app.download;

import android.content.Context;
import android.content.SharedPreferences;

import app.files.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The phone's queue of audio files to upload to the watch: each queued file's path under a number, in the
 * "uploads" preferences.
 */
public abstract class LocalFileUtils {
    private static SharedPreferences uploads(Context context) {
        return context.getSharedPreferences("uploads", Context.MODE_PRIVATE);
    }

    /** The queued files by their number, in queue order. */
    public static Map<Integer, String> getQueueSnapshot(Context context) {
        Map<Integer, String> queue = new TreeMap<>();
        for (Map.Entry<String, ?> e : uploads(context).getAll().entrySet()) {
            queue.put(Integer.parseInt(e.getKey()), (String) e.getValue());
        }
        return queue;
    }

    public static FileInfo getFileInfo(Context context, int id) {
        String path = uploads(context).getString(String.valueOf(id), null);
        return path == null ? null : new FileInfo(new File(path).getName());
    }

    public static void removeUpload(Context context, int id) {
        uploads(context).edit().remove(String.valueOf(id)).apply();
    }

    public static List<FileInfo> getPendingUploads(Context context) {
        List<FileInfo> files = new ArrayList<>();
        for (String path : getQueueSnapshot(context).values()) {
            files.add(new FileInfo(new File(path).getName()));
        }
        return files;
    }

    public static void clearUploads(Context context) {
        uploads(context).edit().clear().apply();
    }

    public static void cancelTransfers(Context context) {
        clearUploads(context);
    }
}
