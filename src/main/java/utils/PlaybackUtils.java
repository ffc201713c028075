/*
 * Gives the older episode list static names that pass their argument on to PlaybackStates
 * unchanged. isPlaying and isPaused come in a raw state code form, and isPlaying also comes in a
 * controller form. hasSession is the one method that combines checks of its own.
 */
package utils;

import android.app.Activity;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import app.media.util.PlaybackStates;

import com.eldetor.wearcastslibrary.ItemInfo;

/**
 * Hands on to PlaybackStates under the names the older episode list calls.
 */
public abstract class PlaybackUtils {
    public static boolean isStopped(MediaControllerCompat controller) {
        return PlaybackStates.isControllerStopped(controller);
    }

    public static int getState(MediaControllerCompat controller) {
        return PlaybackStates.getState(controller);
    }

    public static boolean isCurrentEpisode(Activity activity, ItemInfo item, MediaControllerCompat controller) {
        return PlaybackStates.isNowPlaying(activity, item, controller);
    }

    /**
     * This overload takes a state code that has already been read, and the one below reads the
     * state from the controller itself.
     */
    public static boolean isPlaying(int state) {
        return PlaybackStates.isPlayingState(state);
    }

    public static boolean isPaused(int state) {
        return PlaybackStates.isPausedState(state);
    }

    public static MediaMetadataCompat getCurrentItem(MediaControllerCompat controller) {
        return PlaybackStates.getMetadata(controller);
    }

    public static boolean isPlaying(MediaControllerCompat controller) {
        return PlaybackStates.isControllerPlaying(controller);
    }

    /** The session holds an episode it was paused on: what the user left there is left alone. */
    public static boolean hasSession(MediaControllerCompat controller) {
        // The null test runs first, so PlaybackStates never receives a null controller from here.
        // A session that is playing or stopped gives false, and so does a paused session with no
        // metadata.
        return controller != null && PlaybackStates.getMetadata(controller) != null && PlaybackStates.isControllerPaused(controller);
    }
}
