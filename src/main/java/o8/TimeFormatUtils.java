package o8;

import android.content.Context;

import app.media.util.TextHelper;

import database.LocalFileQueries;

import q8.Episode;

/**
 * Hands on to TextHelper (an episode's description with its airing time) and LocalFileQueries (a local file as an
 * episode) under the names the watch screens call.
 */
public abstract class TimeFormatUtils {
    public static String formatDescription(String description, String pubDate) {
        return TextHelper.formatDescription(description, pubDate);
    }

    public static Episode getLocalEpisode(Context context, String path) {
        return LocalFileQueries.getLocalEpisode(context, path);
    }
}
