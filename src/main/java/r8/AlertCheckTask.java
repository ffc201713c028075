package r8;

import android.content.Context;

import app.task.BackgroundTask;

/**
 * Whether the stored alert with a link can be shown now: its "yes" opens the link on the phone, so it waits until
 * the phone is connected (BackgroundTask); until then the alert stays stored.
 */
public class AlertCheckTask extends BackgroundTask {
    public AlertCheckTask(Context context) {
        super(context);
    }
}
