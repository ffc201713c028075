package utils;

import android.content.Context;

import app.media.util.AppFiles;

/**
 * The preference keys kept for a local file, and the file checks: hands on to AppFiles.
 */
public abstract class PrefKeys {
    public static String getPlaybackSpeedKey(String title) {
        return AppFiles.getSpeedPrefKey(title);
    }

    public static String getPositionKey(String title) {
        return AppFiles.getPositionPrefKey(title);
    }

    public static String getVolumeKey(String title) {
        return AppFiles.getVolumePrefKey(title);
    }

    public static boolean fileExists(String path) {
        return AppFiles.isExistingFile(path);
    }

    /** The file lies in the app's own storage, so the app may delete it without asking. */
    public static boolean isOwnedFile(Context context, String path) {
        if (path == null)
            return false;
        java.io.File own = context.getExternalFilesDir(null);
        return path.startsWith(context.getFilesDir().getAbsolutePath())
                || (own != null && path.startsWith(own.getAbsolutePath()));
    }
}
