/*
 * Gives the watch screens one set of static names for reading a media session's state, and most of
 * them pass the controller or state code straight to PlaybackStates. Several pairs of names lead
 * to the same call, so callers can use either name. The one method with its own logic looks up a
 * file's MediaStore audio id by path. A static controller field is set from outside through
 * setMediaController.
 */
package utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import app.media.util.PlaybackStates;

import com.eldetor.wearcastslibrary.ItemInfo;

/**
 * The player's state as the watch screens read it: hands on to PlaybackStates.
 */
public abstract class MediaStateUtils {
    public static int getState(MediaControllerCompat controller) {
        return PlaybackStates.getState(controller);
    }

    /**
     * This is the same call as getState, so the two names always return the same code.
     */
    public static int getPlaybackState(MediaControllerCompat controller) {
        return PlaybackStates.getState(controller);
    }

    public static boolean isPaused(MediaControllerCompat controller) {
        return PlaybackStates.isControllerPaused(controller);
    }

    public static boolean isStopped(MediaControllerCompat controller) {
        return PlaybackStates.isControllerStopped(controller);
    }

    /** Stopped, failed, or not started (no state). */
    public static boolean isIdle(MediaControllerCompat controller) {
        return PlaybackStates.isControllerStoppedOrError(controller);
    }

    /**
     * This negates the same check that isIdle uses, so any controller is either idle or active,
     * never both.
     */
    public static boolean isActive(MediaControllerCompat controller) {
        return !PlaybackStates.isControllerStoppedOrError(controller);
    }

    /** Connecting or skipping to the next episode. */
    public static boolean isLoading(int state) {
        return PlaybackStates.isSkippingState(state);
    }

    /**
     * This makes the same isSkippingState call as isLoading, so the two always agree for any state
     * code.
     */
    public static boolean isBuffering(int state) {
        return PlaybackStates.isSkippingState(state);
    }

    public static int getEpisodeId(MediaControllerCompat controller) {
        return PlaybackStates.getMediaId(controller);
    }

    /**
     * This is the same call as getEpisodeId.
     */
    public static int getMediaId(MediaControllerCompat controller) {
        return PlaybackStates.getMediaId(controller);
    }

    public static MediaMetadataCompat getMetadata(MediaControllerCompat controller) {
        return PlaybackStates.getMetadata(controller);
    }

    public static String getTitle(MediaControllerCompat controller) {
        return PlaybackStates.getTitle(controller);
    }

    public static String getMediaUrl(MediaControllerCompat controller) {
        return PlaybackStates.getMediaUri(controller);
    }

    public static long getPosition(MediaControllerCompat controller) {
        return PlaybackStates.getPosition(controller);
    }

    public static int getDuration(MediaControllerCompat controller) {
        return PlaybackStates.getDurationMs(controller);
    }

    public static boolean isCurrentEpisode(Context context, ItemInfo episode, MediaControllerCompat controller) {
        // A null episode returns false before PlaybackStates is reached, so isNowPlaying is never
        // handed a null episode from here.
        return episode != null && PlaybackStates.isNowPlaying(context, episode, controller);
    }

    /** The MediaStore audio id of the file at path; 0 when the store does not hold it. */
    public static long getMediaStoreId(Context context, String path) {
        // Only the _ID column is requested, so getLong(0) below reads the id.
        String[] projection = {MediaStore.Audio.Media._ID};
        // The path is bound to an equality test on the DATA column, so it must match the stored
        // path text exactly. The try-with-resources block closes the cursor on every exit,
        // including the early return, and it skips the close when the query returned null.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                projection, MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null)) {
            // When more than one row matches, only the first row's id is used.
            if (cursor != null && cursor.moveToFirst())
                return cursor.getLong(0);
        }
        // This is reached when the query gave no cursor or no rows.
        return 0L;
    }

    /** The controller of the player's session that the watch's services last connected to. */
    private static MediaControllerCompat mediaController;

    public static void setMediaController(MediaControllerCompat controller) {
        mediaController = controller;
    }
}
