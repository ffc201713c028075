package app.task;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.Callable;

/**
 * Tells whether the other device (watch or phone) is connected, so that a request sent to it can be answered.
 */
public class BackgroundTask implements Callable<Boolean> {
    private final Context context;

    public BackgroundTask(Context context) {
        this.context = context;
    }

    @Override
    public Boolean call() throws Exception {
        return !Tasks.await(Wearable.getNodeClient(context).getConnectedNodes()).isEmpty();
    }
}
