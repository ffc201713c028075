/*
 * Stand-in for Google Play services' fused location provider (play-services-location, a device part, left out of the
 * build): the called members only. There is no GPS or network fix here: the device has no location until a host or
 * test gives it one with FusedLocationProviderClient.setLocation(context, location); until then both lookups answer
 * null, as the real provider does without a fix.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
