package asynctasks;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.Callable;

/**
 * Opens a data-layer asset sent by the phone (an uploaded file, an OPML file) off the main thread: gives the
 * response whose input stream reads the asset.
 */
public class AssetInputTask implements Callable<DataClient.GetFdForAssetResponse> {
    private final Context context;
    private final Asset asset;

    public AssetInputTask(Context context, Asset asset) {
        this.context = context.getApplicationContext();
        this.asset = asset;
    }

    @Override
    public DataClient.GetFdForAssetResponse call() throws Exception {
        return Tasks.await(Wearable.getDataClient(context).getFdForAsset(asset));
    }
}
