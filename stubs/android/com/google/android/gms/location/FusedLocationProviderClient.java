/*
 * Stand-in for play-services-location's fused location client (see LocationServices): the called members only.
 * The device's fix is set by a host or test (setLocation); one per application, so each run or test starts without
 * one. Without a fix both lookups complete with null, as the real client does; a cancelled token cancels the task.
 * Task objects come from the real play-services-tasks.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.WeakHashMap;

public class FusedLocationProviderClient {
    private static final Map<Context, Location> FIXES = new WeakHashMap<>();
    private final Context application;

    FusedLocationProviderClient(Context context) {
        this.application = context.getApplicationContext();
    }

    /** Host and tests: the device's location from now on (null: no fix). */
    public static synchronized void setLocation(Context context, Location location) {
        if (location == null) {
            FIXES.remove(context.getApplicationContext());
        } else {
            FIXES.put(context.getApplicationContext(), new Location(location));
        }
    }

    private Location fix() {
        synchronized (FusedLocationProviderClient.class) {
            Location location = FIXES.get(application);
            return location == null ? null : new Location(location);
        }
    }

    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken cancellationToken) {
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return Tasks.forCanceled();
        }
        return Tasks.forResult(fix());
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(fix());
    }
}
