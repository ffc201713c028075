/*
 * Ties a podcast's episode sort order preference row to
 * PodcastPreferencesActivity.openSortOrderDialog, which gets the values kept by the base class on
 * each click.
 */
package listeners;

import android.view.View;

import com.eldetor.wearcasts.Activities.PodcastPreferencesActivity;
import com.google.android.gms.wearable.DataMap;

import java.util.HashMap;
import java.util.List;

/** Opens the podcast's episode sort order choice when its preference row is clicked. */
public class SortOrderClickListener extends PreferenceDialogClickListener {
    public SortOrderClickListener(PodcastPreferencesActivity activity, DataMap dataMap, List values, List labels, HashMap preferencesMap) {
        super(activity, dataMap, values, labels, preferencesMap);
    }

    @Override
    public void onClick(View v) {
        // The clicked view goes along with the stored map, values and labels, which are passed on
        // as given.
        PodcastPreferencesActivity.openSortOrderDialog(activity, dataMap, values, labels, preferencesMap, v);
    }
}
