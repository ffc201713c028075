package tasks;

import android.content.Context;
import android.util.Pair;

import java.util.concurrent.Callable;

import q8.Episode;

import utils.ColorUtils;
import utils.EpisodeStateUtils;

/**
 * The episode screen's ambient colours: the ambient text colour of the start screen (EpisodeStateUtils), then the
 * ring colour taken from the episode's artwork (ColorUtils.getEpisodeColor).
 */
public class EpisodeColorsLoader implements Callable<Pair<Integer, Integer>> {
    private final Context context;
    private final Episode episode;

    public EpisodeColorsLoader(Context context, Episode episode) {
        this.context = context.getApplicationContext();
        this.episode = episode;
    }

    @Override
    public Pair<Integer, Integer> call() {
        Pair<Integer, Integer> ambient = new EpisodeStateUtils(context).call();
        return new Pair<>(ambient.first, ColorUtils.getEpisodeColor(context, episode));
    }
}
