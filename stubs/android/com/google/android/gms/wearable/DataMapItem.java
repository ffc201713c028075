/* Stand-in (see Wearable): reads the map of a data item. */
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataItem item;

    private DataMapItem(DataItem item) {
        this.item = item;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item);
    }

    public DataMap getDataMap() {
        return item.dataMap;
    }
}
