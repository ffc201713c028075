/* Stand-in (see Wearable): keeps the data items put in this process and hands each change to the registered listeners. */
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataClient {
    /** The node every item of this process comes from. */
    public static final String LOCAL_NODE = "local";

    /** An opened asset. */
    public static class GetFdForAssetResponse {
        private final byte[] data;

        GetFdForAssetResponse(byte[] data) {
            this.data = data;
        }

        public java.io.InputStream getInputStream() {
            return new java.io.ByteArrayInputStream(data);
        }
    }

    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    private final Map<Uri, DataItem> items = new ConcurrentHashMap<>();
    private final List<OnDataChangedListener> listeners = new CopyOnWriteArrayList<>();

    private final Context context;
    private final Map<String, WearableListenerService> services = new ConcurrentHashMap<>();

    DataClient(Context context) {
        this.context = context;
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        Uri uri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).authority(LOCAL_NODE).path(request.getUri().getPath()).build();
        DataItem item = new DataItem(uri, request.getDataMap());
        items.put(uri, item);
        // Every put reports a change here, even when the map is the same as the stored one; the
        // real data layer reports a data item only when its content has changed.
        DataEventBuffer events = new DataEventBuffer(List.of(new DataEvent(DataEvent.TYPE_CHANGED, item)));
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnDataChangedListener listener : listeners) listener.onDataChanged(events);
            for (WearableListenerService service : WearableListenerService.registered(context, services, "com.google.android.gms.wearable.DATA_CHANGED", uri)) {
                service.onDataChanged(events);
            }
        });
        return Tasks.forResult(item);
    }

    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        if (asset.data != null) return Tasks.forResult(new GetFdForAssetResponse(asset.data));
        try (java.io.InputStream in = context.getContentResolver().openInputStream(asset.uri)) {
            return Tasks.forResult(new GetFdForAssetResponse(in.readAllBytes()));
        } catch (java.io.IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> addListener(OnDataChangedListener listener) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(listeners.remove(listener));
    }
}
