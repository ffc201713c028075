/* Stand-in (see Wearable): keeps the data items put in this process and hands each change to the registered listeners. */
package com.google.android.gms.wearable;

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
    static final DataClient INSTANCE = new DataClient();
    /** The node every item of this process comes from. */
    public static final String LOCAL_NODE = "local";

    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    private final Map<Uri, DataItem> items = new ConcurrentHashMap<>();
    private final List<OnDataChangedListener> listeners = new CopyOnWriteArrayList<>();

    public Task<DataItem> putDataItem(PutDataRequest request) {
        Uri uri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).authority(LOCAL_NODE).path(request.getUri().getPath()).build();
        DataItem item = new DataItem(uri, request.getDataMap());
        items.put(uri, item);
        DataEventBuffer events = new DataEventBuffer(List.of(new DataEvent(DataEvent.TYPE_CHANGED, item)));
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnDataChangedListener listener : listeners) listener.onDataChanged(events);
        });
        return Tasks.forResult(item);
    }

    public Task<Void> addListener(OnDataChangedListener listener) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(listeners.remove(listener));
    }
}
