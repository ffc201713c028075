/* Stand-in (see Wearable): a connected device. */
package com.google.android.gms.wearable;

public class Node {
    private final String id;
    private final String displayName;

    Node(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The other device is in this process: always directly connected. */
    public boolean isNearby() {
        return true;
    }
}
