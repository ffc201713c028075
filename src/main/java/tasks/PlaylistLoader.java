package tasks;

import android.content.Context;

import com.eldetor.wearcasts.R;

import data.PlaylistStore;

import database.LocalFileQueries;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import q8.Episode;

/**
 * Loads the first episodes of a playlist: the local files for the local playlist (by name, as the episodes tile
 * lists them), else the playlist's episodes in its order.
 */
public class PlaylistLoader implements Callable<List<Episode>> {
    private final Context context;
    private final int playlistId;
    private final int limit;

    public PlaylistLoader(Context context, int playlistId, int limit) {
        this.context = context.getApplicationContext();
        this.playlistId = playlistId;
        this.limit = limit;
    }

    @Override
    public List<Episode> call() {
        List<Episode> episodes = playlistId == context.getResources().getInteger(R.integer.playlist_local)
                ? LocalFileQueries.getFiles(context, false)
                : PlaylistStore.getEpisodes(context, playlistId, false);
        // A modifiable list: the episode screen removes the current episode from it.
        return new ArrayList<>(episodes.size() > limit ? episodes.subList(0, limit) : episodes);
    }
}
