/* Stand-in (see Wearable): bytes sent with a data item, given as bytes or as a content Uri read when opened. */
package com.google.android.gms.wearable;

import android.net.Uri;

public class Asset {
    final byte[] data;
    final Uri uri;

    private Asset(byte[] data, Uri uri) {
        this.data = data;
        this.uri = uri;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data.clone(), null);
    }

    public static Asset createFromUri(Uri uri) {
        return new Asset(null, uri);
    }
}
