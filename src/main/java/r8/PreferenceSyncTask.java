package r8;

import android.content.Context;

import java.util.concurrent.Callable;

import o8.AppActions;

/**
 * Sends the phone the watch's settings (Maintenance, nightly, after PlaybackStatsTask): hands on to
 * AppActions.syncSettings (the "_settings_watch" item).
 */
public class PreferenceSyncTask implements Callable<Void> {
    private final Context context;

    public PreferenceSyncTask(Context context) {
        this.context = context;
    }

    @Override
    public Void call() {
        AppActions.syncSettings(context);
        return null;
    }
}
