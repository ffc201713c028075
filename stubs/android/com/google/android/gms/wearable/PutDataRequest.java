/* Stand-in (see Wearable): a request made by PutDataMapRequest. */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    public static final String WEAR_URI_SCHEME = "wear";
    private final Uri uri;
    private final DataMap dataMap;

    /**
     * Any path is accepted here; the real request rejects a path that does not start with "/".
     */
    PutDataRequest(String path, DataMap dataMap) {
        this.uri = new Uri.Builder().scheme(WEAR_URI_SCHEME).path(path).build();
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }

    DataMap getDataMap() {
        return dataMap;
    }
}
