package listeners;

import android.view.View;

import com.eldetor.wearcasts.Activities.PodcastPreferencesActivity;
import com.google.android.gms.wearable.DataMap;

import java.util.HashMap;
import java.util.List;

/** Opens the podcast's playlist new episodes are added to choice when its preference row is clicked. */
public class AutoAssignPlaylistClickListener implements View.OnClickListener {
    private final PodcastPreferencesActivity activity;
    private final DataMap dataMap;
    private final List values;
    private final List labels;
    private final HashMap preferencesMap;

    public AutoAssignPlaylistClickListener(PodcastPreferencesActivity activity, DataMap dataMap, List values, List labels, HashMap preferencesMap) {
        this.activity = activity;
        this.dataMap = dataMap;
        this.values = values;
        this.labels = labels;
        this.preferencesMap = preferencesMap;
    }

    @Override
    public void onClick(View v) {
        PodcastPreferencesActivity.openAutoAssignPlaylistDialog(activity, dataMap, values, labels, preferencesMap, v);
    }
}
