package tasks;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import q8.Episode;

/**
 * Starts the downloads of the episodes (StartDownloadTask for each), once a network is there for them.
 */
public class NetworkSyncTask implements Callable<Void> {
    private final Context context;
    private final List<Episode> episodes;

    public NetworkSyncTask(Context context, Episode episode) {
        this(context, Collections.singletonList(episode));
    }

    public NetworkSyncTask(Context context, List<Episode> episodes) {
        this.context = context.getApplicationContext();
        this.episodes = episodes;
    }

    @Override
    public Void call() {
        for (Episode episode : episodes) {
            new StartDownloadTask(context, episode).call();
        }
        return null;
    }
}
