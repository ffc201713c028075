package listeners;

import android.view.View;

import com.eldetor.wearcasts.Activities.PodcastPreferencesActivity;
import com.google.android.gms.wearable.DataMap;

import java.util.HashMap;
import java.util.List;

/** Opens one of the podcast's preference choices when its row is clicked; each subclass names the dialog. */
abstract class PreferenceDialogClickListener implements View.OnClickListener {
    final PodcastPreferencesActivity activity;
    final DataMap dataMap;
    final List values;
    final List labels;
    final HashMap preferencesMap;

    PreferenceDialogClickListener(PodcastPreferencesActivity activity, DataMap dataMap, List values, List labels, HashMap preferencesMap) {
        this.activity = activity;
        this.dataMap = dataMap;
        this.values = values;
        this.labels = labels;
        this.preferencesMap = preferencesMap;
    }
}
