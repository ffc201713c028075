/* Stand-in for androidx.wear.tiles.TileUpdateRequester (see TileService): asks the renderer to fetch a new tile. */
package androidx.wear.tiles;

public interface TileUpdateRequester {
    void requestUpdate(Class<? extends TileService> tileService);
}
