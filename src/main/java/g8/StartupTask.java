package g8;

import android.content.Context;

import app.media.util.WearCastsUtils;

import java.util.concurrent.Callable;

import q8.Prefs;

/**
 * The watch's start-up work behind the start screen's alerts: on the very first start it schedules the sync of the
 * remote content (the radio stations the watch lists) and runs it once. The start screen counts the starts itself.
 */
public class StartupTask implements Callable<Void> {
    private final Context context;

    public StartupTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Void call() {
        if (Prefs.getOpenCount(context) == 0) {
            try {
                WearCastsUtils.scheduleRemoteContentSync(context);
            } catch (IllegalStateException e) {
                // WorkManager not set up: the alerts that follow must still be shown.
                e.printStackTrace();
            }
        }
        return null;
    }
}
