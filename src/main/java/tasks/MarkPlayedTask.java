package tasks;

import android.content.Context;

import data.EpisodeDao;

import java.util.List;
import java.util.concurrent.Callable;

import q8.Episode;

/**
 * Marks episodes played (back at the start and no longer new), as the phone's "mark played" actions ask.
 */
public class MarkPlayedTask implements Callable<Void> {
    private final Context context;
    private final List<Episode> episodes;

    public MarkPlayedTask(Context context, List<Episode> episodes) {
        this.context = context.getApplicationContext();
        this.episodes = episodes;
    }

    @Override
    public Void call() {
        for (Episode episode : episodes) {
            if (episode != null) {
                EpisodeDao.markPlayed(context, episode, true);
            }
        }
        return null;
    }
}
