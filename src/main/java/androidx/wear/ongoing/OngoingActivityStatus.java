/*
 * Holds a status made of text entries and named parts, and converts the parts map to and from a
 * Bundle around parceling. Before writing, each part is stored in the bundle under its key; after
 * reading, the map is rebuilt from that bundle.
 */
package androidx.wear.ongoing;

import android.os.Bundle;

import androidx.versionedparcelable.CustomVersionedParcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import parcel.ParcelHelper;

class OngoingActivityStatus extends CustomVersionedParcelable {

    List<CharSequence> texts = new ArrayList<>();

    Map<String, StatusPart> parts = new HashMap<>();

    // The parts flattened into a bundle for parceling.
    Bundle bundle;

    OngoingActivityStatus() {}

    OngoingActivityStatus(
            List<CharSequence> texts,
            Map<String, StatusPart> parts) {
        this.texts = texts;
        this.parts = parts;
    }

    @Override
    public void onPostParceling() {
        parts = new HashMap<>();

        // Keys whose stored value reads back as null are skipped, so the rebuilt map holds only
        // non-null parts.
        for (String k : bundle.keySet()) {
            StatusPart part = (StatusPart) ParcelHelper.get(bundle, k);
            if (part != null) {
                parts.put(k, part);
            }
        }
    }

    @Override
    public void onPreParceling(boolean fromParcel) {
        // A fresh bundle is built on each call, so it mirrors the parts map exactly as it is at
        // parceling time.
        bundle = new Bundle();
        for (Map.Entry<String, StatusPart> partEntry : parts.entrySet()) {
            ParcelHelper.put(bundle, partEntry.getKey(), partEntry.getValue());
        }
    }
}
