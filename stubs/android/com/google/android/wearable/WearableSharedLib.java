/* Stand-in of the watch's system library com.google.android.wearable (a device part, not served): its version. */
package com.google.android.wearable;

public class WearableSharedLib {
    public static int version() {
        return 1;
    }
}
