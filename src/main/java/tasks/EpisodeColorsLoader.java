package tasks;

import android.content.Context;
import android.util.Pair;

import java.util.concurrent.Callable;

import q8.Episode;

import utils.ColorUtils;
import utils.EpisodeStateUtils;

/**
 * The episode screen's ambient colours: those of the start screen (EpisodeStateUtils), or with dynamic colours the
 * colour taken from this episode's artwork (ColorUtils.getEpisodeColor) for both.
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
        if (!q8.Prefs.getBoolean(context, "pref_display_ambient_dynamic_colors"))
            return new EpisodeStateUtils(context).call();
        int color = ColorUtils.getEpisodeColor(context, episode);
        return new Pair<>(color, color);
    }
}
