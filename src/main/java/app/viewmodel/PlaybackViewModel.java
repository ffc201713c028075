package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * What the phone's screens share about playback: the row that played was cleared.
 */
public class PlaybackViewModel extends ViewModel {
    private final MutableLiveData<Boolean> playbackCleared = new MutableLiveData<>(false);

    public void onPlaybackCleared() {
        playbackCleared.setValue(true);
    }
}
