/* Stand-in (see Wearable): capability listeners. In one process the other device never comes or goes, so no
   change is ever reported; the listeners are only kept. */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CapabilityClient {
    public static final int FILTER_LITERAL = 0;
    public static final int FILTER_PREFIX = 1;

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    private final List<OnCapabilityChangedListener> listeners = new CopyOnWriteArrayList<>();

    public Task<Void> addListener(OnCapabilityChangedListener listener, Uri uri, int filterType) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    /** The nodes offering the capability: both programs run in this process, so the other device offers all. */
    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        return Tasks.forResult(() -> java.util.Set.of(new Node(DataClient.LOCAL_NODE, "other device")));
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener) {
        return Tasks.forResult(listeners.remove(listener));
    }
}
