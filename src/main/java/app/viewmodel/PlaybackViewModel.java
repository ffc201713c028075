package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import models.LoadState;

/**
 * What the phone's screens share about playback: whether something is loaded, so that the mini player shows.
 */
public class PlaybackViewModel extends ViewModel {
    private final MutableLiveData<LoadState> status = new MutableLiveData<>(new LoadState(true));

    public LiveData<LoadState> getStatus() {
        return status;
    }

    /** Something is loaded: the mini player shows. */
    public void refreshNowPlaying() {
        status.setValue(new LoadState(false));
    }

    /** Nothing is loaded any more: the mini player hides. */
    public void clearNowPlaying() {
        status.setValue(new LoadState(true));
    }

    public void onPlaybackCleared() {
        clearNowPlaying();
    }

    public void reset() {
        clearNowPlaying();
    }

    public void clearStatus() {
        clearNowPlaying();
    }
}
