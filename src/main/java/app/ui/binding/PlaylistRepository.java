package app.ui.binding;

import android.content.Context;

import java.util.List;

import data.PlaylistStore;
import q8.Playlist;

/**
 * The watch's playlists under the names SettingsPlaylistsOrganize uses: hands on to data.PlaylistStore (with its
 * get and load names swapped).
 */
public abstract class PlaylistRepository {
    public static List<Playlist> loadPlaylists(Context context, boolean inSortOrder) {
        return PlaylistStore.getPlaylists(context, inSortOrder);
    }

    public static List<Playlist> getPlaylists(Context context) {
        return PlaylistStore.loadPlaylists(context);
    }

    /** The organizer's "add": a playlist is added at the new count's position. */
    public static void setPlaylistCount(Context context, int count) {
        PlaylistStore.addPlaylist(context, count);
    }
}
