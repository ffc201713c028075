package data;

import android.content.Context;

import database.LocalFileQueries;

import q8.Episode;

/**
 * Hands on to LocalFileQueries under the name the episode screen calls.
 */
public abstract class LocalEpisodes {
    public static Episode getEpisode(Context context, String path) {
        return LocalFileQueries.getLocalEpisode(context, path);
    }
}
