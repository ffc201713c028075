package binding;

import android.content.Context;

import database.LocalFileQueries;

import q8.Episode;

/**
 * LocalFileQueries.getLocalEpisode under the name the Bluetooth receiver calls: a local audio file as an episode.
 */
public abstract class LocalEpisodeLoader {
    public static Episode load(Context context, String path) {
        return LocalFileQueries.getLocalEpisode(context, path);
    }
}
