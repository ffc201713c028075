/*
 * Stand-in of the watch's system library com.google.android.wearable (a device part, not served): the ambient mode
 * controller that androidx.wear.ambient drives. The system switches a watch screen into and out of ambient mode; here
 * the host does, through setAmbient(activity, ambient).
 */
package com.google.android.wearable.compat;

import android.app.Activity;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Map;
import java.util.WeakHashMap;

public class WearableActivityController {
    /** What the system tells a screen about ambient mode. */
    public abstract static class AmbientCallback {
        public void onEnterAmbient(Bundle ambientDetails) {}

        public void onUpdateAmbient() {}

        public void onExitAmbient() {}

        public void onInvalidateAmbientOffload() {}
    }

    private static final Map<Activity, WearableActivityController> CONTROLLERS = new WeakHashMap<>();

    private final AmbientCallback callback;
    private boolean ambientEnabled;
    private boolean ambient;

    public WearableActivityController(String tag, Activity activity, AmbientCallback callback) {
        this.callback = callback;
        CONTROLLERS.put(activity, this);
    }

    /** Host entry: the system puts the screen into ambient mode or wakes it (only screens that enabled it). */
    public static void setAmbient(Activity activity, boolean ambient) {
        WearableActivityController controller = CONTROLLERS.get(activity);
        if (controller == null || !controller.ambientEnabled || controller.ambient == ambient) return;
        controller.ambient = ambient;
        if (ambient) controller.callback.onEnterAmbient(new Bundle());
        else controller.callback.onExitAmbient();
    }

    public void onCreate() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {}

    public void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public void setAmbientOffloadEnabled(boolean enabled) {}

    public void setAutoResumeEnabled(boolean enabled) {}

    public boolean isAmbient() {
        return ambient;
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {}
}
