package app.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.files.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
        taken(context).edit().remove(String.valueOf(id)).apply();
    }

    /** The numbers of the queued files that an upload (LoadUploadTask) has already taken. */
    private static SharedPreferences taken(Context context) {
        return context.getSharedPreferences("uploads_taken", Context.MODE_PRIVATE);
    }

    /**
     * The queued files that no upload has taken yet, now marked as taken: each queued file goes to the watch once,
     * however many uploads are started (a screen's own after a pick, processQueue, SyncService at the watch's reply).
     */
    public static synchronized Map<Integer, String> takeQueue(Context context) {
        Map<Integer, String> queue = getQueueSnapshot(context);
        SharedPreferences.Editor editor = taken(context).edit();
        for (Integer id : new ArrayList<>(queue.keySet())) {
            if (taken(context).contains(String.valueOf(id))) queue.remove(id);
            else editor.putBoolean(String.valueOf(id), true);
        }
        editor.commit();
        return queue;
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
        taken(context).edit().clear().apply();
    }

    public static void cancelTransfers(Context context) {
        clearUploads(context);
    }
    /** The folder of the app's files that holds the copies of picked audio files. */
    private static File localDir(Context context) {
        File dir = new File(context.getFilesDir(), "local_files");
        dir.mkdirs();
        return dir;
    }

    private static String displayName(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception ignored) {
            // providers without a display name fall back to the Uri's last segment
        }
        String last = uri.getLastPathSegment();
        return last == null ? "file" : new File(last).getName();
    }

    /**
     * Copies the picked file into the app's files and queues it for upload under the next number.
     * Returns false when the file cannot be read.
     */
    public static boolean addFile(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        String name = new File(displayName(context, uri)).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "file";
        File target = new File(localDir(context), name);
        // a copy still waiting in the queue keeps its file; a sent one is replaced
        for (int i = 1; target.exists() && getQueueSnapshot(context).containsValue(target.getAbsolutePath()); i++) target = new File(localDir(context), i + "_" + name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                target.delete();
                return false;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            target.delete();
            return false;
        }
        int next = 1;
        for (Integer id : getQueueSnapshot(context).keySet()) {
            next = Math.max(next, id + 1);
        }
        uploads(context).edit().putString(String.valueOf(next), target.getAbsolutePath()).apply();
        return true;
    }

    /** The number of local files copied into the app. */
    public static int getFileCount(Context context) {
        File[] files = localDir(context).listFiles(File::isFile);
        return files == null ? 0 : files.length;
    }

    /** Sends the queued files to the watch in the background (LoadUploadTask). */
    public static void syncFiles(Context context) {
        app.media.util.WearCastsUtils.runAsync(new podcast.tasks.LoadUploadTask(context), sent -> { });
    }

    /** Whether the episode is a file kept on this device (its local path names an existing file). */
    public static boolean isSaved(Context context, com.eldetor.wearcastslibrary.ItemInfo episode) {
        return episode.getSummary() != null && new File(episode.getSummary()).exists();
    }

    /** The local files copied into the app. */
    public static List<File> getFiles(Context context) {
        File[] files = localDir(context).listFiles(File::isFile);
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }

    /** Sends what the upload queue holds and no upload has taken yet (syncFiles). */
    public static void processQueue(Context context) {
        syncFiles(context);
    }

    /** Deletes every local file and empties the upload queue. */
    public static void deleteAll(Context context) {
        File[] files = localDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        clearUploads(context);
    }

    /** The system picker for audio files; multiple lets the user pick several. */
    public static Intent getPickerIntent(boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        return intent;
    }

    /** The system picker for any file (an OPML file has no reliable MIME type). */
    public static Intent getFilePickerIntent(boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        return intent;
    }
}
