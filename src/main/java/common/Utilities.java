package common;

import android.app.Activity;

import app.download.DownloadHelper;
import app.media.util.WearCastsUtils;

import util.PodcastItem;

/**
 * Hands on to DownloadHelper and WearCastsUtils under the names the older import screen calls.
 */
public abstract class Utilities {
    public static void addPodcast(Activity activity, PodcastItem podcast) {
        DownloadHelper.addPodcast(activity, podcast.info);
    }

    public static void showToast(Activity activity, String message) {
        WearCastsUtils.showToast(activity, message);
    }
}
