/* Stand-in (see Wearable): a service the manifest registers for the data layer's actions; DataClient hands it the
   changes of this process, on one instance per service class, created the first time. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.Map;

public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    }

    /**
     * The services of this app registered for the action, started as Android would start them, once per data layer
     * (running: the ones started so far). A registered service whose class is not in the build is left out.
     */
    static Iterable<WearableListenerService> registered(Context context, Map<String, WearableListenerService> running, String action, android.net.Uri uri) {
        java.util.List<WearableListenerService> services = new java.util.ArrayList<>();
        Intent intent = new Intent(action, uri).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            WearableListenerService service = running.computeIfAbsent(info.serviceInfo.name, name -> start(context, name));
            if (service != null) services.add(service);
        }
        return services;
    }

    private static WearableListenerService start(Context context, String name) {
        try {
            WearableListenerService service = (WearableListenerService) Class.forName(name).getDeclaredConstructor().newInstance();
            service.attachBaseContext(context);
            service.onCreate();
            return service;
        } catch (ClassNotFoundException e) {
            android.util.Log.w("Wearable", name + " is registered but not in the build");
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
