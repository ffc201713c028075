package helpers;

import android.content.Context;

import java.io.File;

/**
 * Where the phone keeps its copies of the audio files sent to the watch (the folder LocalFileUtils fills).
 */
public abstract class FileUtils {
    public static String getLocalDirectory(Context context) {
        return new File(context.getFilesDir(), "local_files").getPath() + File.separator;
    }
}
