package tasks;

import android.content.Context;

import app.task.BackgroundTask;

/**
 * BackgroundTask under the name the older episode list calls.
 */
public class NetworkCheck extends BackgroundTask {
    public NetworkCheck(Context context) {
        super(context);
    }
}
