package data;

import android.content.Context;

import database.LocalFileQueries;

import q8.Episode;

/**
 * Hands on to LocalFileQueries under the name the media tile calls.
 */
public abstract class LocalEpisodeDao {
    public static Episode getEpisode(Context context, String path) {
        return LocalFileQueries.getLocalEpisode(context, path);
    }
}
