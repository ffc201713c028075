/*
 * Stand-in for Google Play services' Wear data layer (not available here): the called members only.
 * Phone and watch run in one process, so data items go straight to the listeners registered in it.
 */
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    private Wearable() {}

    public static DataClient getDataClient(Context context) {
        return DataClient.INSTANCE;
    }
}
