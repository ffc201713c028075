package r8;

import android.content.Context;

import loaders.RadioLoader;

/**
 * RadioLoader under the name the start screen (and the import service) calls: the radio stations as episodes.
 */
public class RadioEpisodesTask extends RadioLoader {
    public RadioEpisodesTask(Context context) {
        super(context, false);
    }

    public RadioEpisodesTask(Context context, boolean refresh) {
        super(context, refresh);
    }
}
