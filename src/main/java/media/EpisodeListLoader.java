package media;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Callable;

import q8.Episode;
import q8.Prefs;
import tasks.EpisodeFetchTask;

/**
 * Loads the episodes of the queue last played from (the "last_playlist_played" playlist), for the Bluetooth
 * auto-start to find the episode it resumes.
 */
public class EpisodeListLoader implements Callable<List<Episode>> {
    private final Context context;

    public EpisodeListLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public List<Episode> call() throws Exception {
        return EpisodeFetchTask.loadPlaylist(context, Prefs.getInt(context, "last_playlist_played"));
    }
}
