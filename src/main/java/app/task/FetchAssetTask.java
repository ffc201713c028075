/*
 * Asks the Wearable data layer for a file descriptor to an asset and blocks until it arrives.
 * Tasks.await may not run on the main thread, so call belongs on a background thread. A failed
 * request comes out of call as an exception.
 */
package app.task;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.Callable;

/**
 * Opens an asset that came with a data item.
 */
public class FetchAssetTask implements Callable<DataClient.GetFdForAssetResponse> {
    private final Context context;
    private final Asset asset;

    public FetchAssetTask(Context context, Asset asset) {
        this.context = context;
        this.asset = asset;
    }

    @Override
    public DataClient.GetFdForAssetResponse call() throws Exception {
        return Tasks.await(Wearable.getDataClient(context).getFdForAsset(asset));
    }
}
