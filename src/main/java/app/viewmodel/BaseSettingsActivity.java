package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * State the playlist screen shares with its activity (despite the name, a ViewModel): whether the
 * watch is offline, the count of new episodes it reported, and updates of the local playlist.
 */
public class BaseSettingsActivity extends ViewModel {
    private final MutableLiveData<Boolean> offline = new MutableLiveData<>(false);
    private final MutableLiveData<Integer> newEpisodeCount = new MutableLiveData<>(0);
    private final MutableLiveData<Integer> localPlaylistUpdates = new MutableLiveData<>(0);

    /** The watch did not answer: the screen shows its offline state. */
    public void showOffline() {
        offline.setValue(true);
    }

    public void setNewEpisodeCount(int count) {
        offline.setValue(false);
        newEpisodeCount.setValue(count);
    }

    /** The watch sent a new state of the local playlist; observers reload it. */
    public void onLocalPlaylistUpdated() {
        Integer n = localPlaylistUpdates.getValue();
        localPlaylistUpdates.setValue(n == null ? 1 : n + 1);
    }

}
