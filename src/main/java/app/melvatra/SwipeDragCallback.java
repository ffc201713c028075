package app.melvatra;

import f8.PlaylistAdapter;
import h8.ItemDragCallback;

/**
 * The playlist organizer's drag callback under the name SettingsPlaylistsOrganize uses: h8.ItemDragCallback.
 */
public class SwipeDragCallback extends ItemDragCallback {
    public SwipeDragCallback(PlaylistAdapter adapter) {
        super(adapter);
    }
}
