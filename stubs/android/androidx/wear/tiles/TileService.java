/* Stand-in for androidx.wear.tiles.TileService (Wear Tiles is not available here); host entry points: requestTile(TileRequest) / requestResources(ResourcesRequest) return what onTileRequest/onResourcesRequest build, and getUpdater(Context).requestUpdate(Class) is recorded for getRequestedUpdates(). No renderer: nothing is drawn. */
package androidx.wear.tiles;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public abstract class TileService extends Service {
    /** Intent extra the renderer puts on an activity launched from a Clickable. */
    public static final String EXTRA_CLICKABLE_ID = "androidx.wear.tiles.extra.CLICKABLE_ID";

    private static final List<Class<? extends TileService>> requestedUpdates = new ArrayList<>();

    private static final TileUpdateRequester UPDATER = tileService -> {
        synchronized (requestedUpdates) {
            requestedUpdates.add(tileService);
        }
    };

    protected abstract ListenableFuture<TileBuilders.Tile> onTileRequest(RequestBuilders.TileRequest requestParams);

    protected abstract ListenableFuture<ResourceBuilders.Resources> onResourcesRequest(RequestBuilders.ResourcesRequest requestParams);

    /** No renderer binds here. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Host entry point: the tile this service builds for the request. */
    public ListenableFuture<TileBuilders.Tile> requestTile(RequestBuilders.TileRequest requestParams) {
        return onTileRequest(requestParams);
    }

    /** Host entry point: the resources this service lists for the request. */
    public ListenableFuture<ResourceBuilders.Resources> requestResources(RequestBuilders.ResourcesRequest requestParams) {
        return onResourcesRequest(requestParams);
    }

    /** Every requestUpdate(Class) call is recorded, in order. */
    public static TileUpdateRequester getUpdater(Context context) {
        return UPDATER;
    }

    /** The services passed to requestUpdate so far, oldest first (a copy). */
    public static List<Class<? extends TileService>> getRequestedUpdates() {
        synchronized (requestedUpdates) {
            return new ArrayList<>(requestedUpdates);
        }
    }

    public static void clearRequestedUpdates() {
        synchronized (requestedUpdates) {
            requestedUpdates.clear();
        }
    }
}
