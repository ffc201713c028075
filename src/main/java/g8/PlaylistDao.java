package g8;

import android.content.Context;

import data.PlaylistStore;

import java.util.List;
import java.util.concurrent.Callable;

import q8.Playlist;

/**
 * Loads the watch's pages (the user's playlists and the watch's own lists) off the main thread.
 */
public class PlaylistDao implements Callable<List<Playlist>> {
    private final Context context;

    public PlaylistDao(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public List<Playlist> call() {
        return PlaylistStore.getPages(context);
    }
}
