package tasks;

import android.content.Context;

import app.task.BackgroundTask;

/**
 * BackgroundTask under the name the older import screen calls.
 */
public class WatchConnectedTask extends BackgroundTask {
    public WatchConnectedTask(Context context) {
        super(context);
    }
}
