package loaders;

import android.content.Context;

import app.task.ContentSyncTask;
import app.task.LoadRadioStationsTask;

import com.eldetor.wearcastslibrary.ItemInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import q8.Episode;

/**
 * Loads the radio stations (LoadRadioStationsTask: the remote content's and the custom ones) as the watch's
 * episodes; with refresh, the remote content is fetched again first (ContentSyncTask).
 */
public class RadioLoader implements Callable<List<Episode>> {
    private final Context context;
    private final boolean refresh;

    public RadioLoader(Context context, boolean refresh) {
        this.context = context.getApplicationContext();
        this.refresh = refresh;
    }

    @Override
    public List<Episode> call() throws Exception {
        if (refresh) {
            new ContentSyncTask(context).call();
        }
        List<Episode> episodes = new ArrayList<>();
        for (ItemInfo station : new LoadRadioStationsTask(context).call()) {
            Episode episode = new Episode();
            episode.setEpisodeId(station.getEpisodeId());
            episode.setTitle(station.getTitle());
            episode.setMediaUrl(station.getImageUrl() != null ? station.getImageUrl().toString() : null);
            episode.setChannel(station.getChannel());
            episodes.add(episode);
        }
        return episodes;
    }
}
