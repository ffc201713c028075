package asynctasks;

import android.content.Context;

import java.util.concurrent.Callable;

import o8.TimeFormatUtils;
import q8.Episode;

/**
 * Saves the artwork of an episode the phone sent (an episode without podcast on the watch) as its thumbnail:
 * hands on to the thumbnail download of TimeFormatUtils.
 */
public class SaveThumbnailTask implements Callable<Void> {
    private final Context context;
    private final Episode episode;

    public SaveThumbnailTask(Context context, Episode episode) {
        this.context = context.getApplicationContext();
        this.episode = episode;
    }

    @Override
    public Void call() {
        new TimeFormatUtils(context, episode).call();
        return null;
    }
}
