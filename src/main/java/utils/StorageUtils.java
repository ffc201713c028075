package utils;

import android.app.Activity;

import app.media.util.AppFiles;

/**
 * Hands on to AppFiles under the name the older episode list calls.
 */
public abstract class StorageUtils {
    public static boolean fileExists(Activity activity, int episodeId) {
        return AppFiles.episodeFileExists(activity, episodeId);
    }
}
