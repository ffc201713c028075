/*
 * Ties a podcast's playback speed preference row to
 * PodcastPreferencesActivity.openPlaybackSpeedDialog, which gets the values kept by the base class
 * on each click.
 */
package listeners;

import android.view.View;

import com.eldetor.wearcasts.Activities.PodcastPreferencesActivity;
import com.google.android.gms.wearable.DataMap;

import java.util.HashMap;
import java.util.List;

/** Opens the podcast's playback speed choice when its preference row is clicked. */
public class PlaybackSpeedClickListener extends PreferenceDialogClickListener {
    public PlaybackSpeedClickListener(PodcastPreferencesActivity activity, DataMap dataMap, List values, List labels, HashMap preferencesMap) {
        super(activity, dataMap, values, labels, preferencesMap);
    }

    @Override
    public void onClick(View v) {
        // The clicked view goes along with the stored map, values and labels, which are passed on
        // as given.
        PodcastPreferencesActivity.openPlaybackSpeedDialog(activity, dataMap, values, labels, preferencesMap, v);
    }
}
