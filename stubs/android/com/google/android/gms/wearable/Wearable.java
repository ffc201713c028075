/*
 * Stand-in for Google Play services' Wear data layer (not available here): the called members only.
 * Phone and watch run in one process, so data items go straight to the listeners registered in it.
 */
package com.google.android.gms.wearable;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public final class Wearable {
    private Wearable() {}

    /** One data layer per application: a new run (or test) starts with no items and no listeners. */
    private static final Map<Context, DataClient> DATA = new WeakHashMap<>();
    private static final Map<Context, CapabilityClient> CAPABILITIES = new WeakHashMap<>();

    public static synchronized DataClient getDataClient(Context context) {
        return DATA.computeIfAbsent(context.getApplicationContext(), DataClient::new);
    }

    public static synchronized CapabilityClient getCapabilityClient(Context context) {
        return CAPABILITIES.computeIfAbsent(context.getApplicationContext(), c -> new CapabilityClient());
    }

    public static NodeClient getNodeClient(Context context) {
        return NodeClient.INSTANCE;
    }
}
