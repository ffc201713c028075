/*
 * Interprets media-session state for playback code, reading state and metadata from a
 * MediaControllerCompat and treating a null controller, state or metadata as stopped, zero or
 * empty. Session helpers delegate to controller helpers, which delegate to the int-state
 * predicates, so each state question is decided in one place. Other helpers compare the current
 * media against an ItemInfo, locate tracks or presets in lists, pick a different random index, and
 * read position and duration from a media3 Player.
 */
package app.media.util;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media3.common.Player;

import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.ItemTypeIds;

import java.util.List;
import java.util.Objects;

public abstract class PlaybackStates {

    public static boolean isStoppedOrErrorState(int state) {
        return state == PlaybackStateCompat.STATE_STOPPED || state == PlaybackStateCompat.STATE_ERROR;
    }

    public static boolean isControllerStoppedOrError(MediaControllerCompat controller) {
        return isStoppedOrErrorState(getState(controller));
    }

    /**
     * mediaSession must not be null here, whereas isSessionPlaying checks it.
     */
    public static boolean isSessionStoppedOrError(MediaSessionCompat mediaSession) {
        return isControllerStoppedOrError(mediaSession.getController());
    }

    public static boolean isPausedState(int state) {
        return state == PlaybackStateCompat.STATE_PAUSED;
    }

    public static boolean isStoppedState(int state) {
        return state == PlaybackStateCompat.STATE_STOPPED;
    }

    public static boolean isNowPlaying(Context context, ItemInfo feedItem, MediaControllerCompat controller) {
        // Each item type matches on a different key: downloads and streams with an image URL
        // compare it to the media URI, local files compare titles, and other items compare
        // getWidth with the numeric media id. A null, stopped or errored controller gives false.
        if (controller != null && !isControllerStoppedOrError(controller)) {
            if ((feedItem.getWidth() == context.getResources().getInteger(ItemTypeIds.downloadId) || feedItem.getWidth() == context.getResources().getInteger(ItemTypeIds.streamId)) && feedItem.getImageUrl() != null) {
                return Objects.equals(getMediaUri(controller), feedItem.getImageUrl().toString());
            }
            else if (feedItem.getWidth() == context.getResources().getInteger(ItemTypeIds.localFileId)) {
                return Objects.equals(feedItem.getTitle(), getTitle(controller));
            }
            else {
                return feedItem.getWidth() == getMediaId(controller);
            }
        }
        return false;
    }

    public static int getPlaybackPosition(Player feedInfo, ItemInfo currentEpisode) {
        // Prefers the live position while playing and above 0, otherwise the episode's stored
        // getHeight, otherwise 0, then clamps to at least 0. toIntExact throws ArithmeticException
        // above Integer.MAX_VALUE ms, about 24.8 days.
        return Math.max(isInfoPlaying(feedInfo) && feedInfo.getCurrentPosition() > 0 ? Math.toIntExact(feedInfo.getCurrentPosition()) : (currentEpisode != null ? currentEpisode.getHeight() : 0), 0);
    }

    public static long getPosition(MediaControllerCompat controller) {
        try {
            return controller != null && controller.getPlaybackState() != null ? controller.getPlaybackState().getPosition() : 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    public static int getDurationMs(MediaControllerCompat controller) {
        // The long duration is narrowed with a plain cast; a missing duration key reads as 0.
        return getMetadata(controller) != null ? (int) controller.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION) : 0;
    }

    public static int getInfoDuration(Player feedInfo) {
        if (feedInfo != null && feedInfo.getDuration() > 0) {
            return Math.toIntExact(feedInfo.getDuration());
        }
        else {
            return 0;
        }
    }

    public static int indexOfTrack(List<ItemInfo> tracks, ItemInfo track) {
        int index = 0;
        // Matches by summary string when the probe has a non-empty one; otherwise by id when
        // getWidth is positive or by image URL when it is negative, so a getWidth of 0 never
        // matches. No match returns tracks.size(), e.g. 3 for a three-item list, and a null track
        // or empty list returns 0; tracks itself must not be null.
        if (track != null && !tracks.isEmpty()) {
            if (!TextUtils.isEmpty(track.getSummary())) {
                for (ItemInfo song : tracks) {
                    if (Objects.equals(song.getSummary(), track.getSummary())) {
                        return index;
                    }
                    index++;
                }
            }
            else {
                for (ItemInfo song : tracks) {
                    if ((track.getWidth() > 0 && song.getWidth() == track.getWidth()) || (track.getWidth() < 0 && Objects.equals(song.getImageUrl(), track.getImageUrl()))) {
                        return index;
                    }
                    index++;
                }
            }
        }
        return index;
    }

    public static String getDisplayTitle(MediaControllerCompat controller) {
        return getMetadataString(controller, MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
    }

    public static int getMediaId(MediaControllerCompat controller) {
        try {
            // A null or non-numeric media id makes parseInt throw, which is caught and reported as
            // 0.
            return getMetadata(controller) != null ? Integer.parseInt(getMetadataString(controller, MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) : 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    public static MediaMetadataCompat getMetadata(MediaControllerCompat controller) {
        return (controller == null || controller.getMetadata() == null ? null : controller.getMetadata());
    }

    public static String getTitle(MediaControllerCompat controller) {
        return getMetadataString(controller, MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    public static String getMediaUri(MediaControllerCompat controller) {
        return getMetadataString(controller, MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
    }

    public static String getMetadataString(MediaControllerCompat controller, String key) {
        // Returns "" only when there is no metadata; metadata lacking the key yields null from
        // getString.
        return (getMetadata(controller) != null ? controller.getMetadata().getString(key) : "");
    }

    public static int getState(MediaControllerCompat controller) {
        // A null controller or missing playback state reads as STATE_STOPPED, so the stopped
        // checks answer true when nothing is connected.
        return controller != null && controller.getPlaybackState() != null ? controller.getPlaybackState().getState() : PlaybackStateCompat.STATE_STOPPED;
    }

    public static int indexOfId(List<Category> presets, int id) {
        // Returns the position of the first preset whose getSortOrder equals id, or presets.size()
        // when none does.
        int index = 0;
        for (Category preset : presets) {
            if (preset.getSortOrder() == id) {
                break;
            }
            index++;
        }

        return index;
    }

    // Picks a random index in [0, maxValue) other than source, retrying until it differs
    public static int getNextIndex(int source, int maxValue) {
        int randomValue = WearCastsUtils.randomIntInRange(0, maxValue);

        // With maxValue 1 there is no other index, so source comes back unchanged; otherwise each
        // draw equal to source triggers another recursive call, one stack frame per retry.
        if (maxValue == 1) {
            return source;
        }
        else if (maxValue == 2) {
            return randomValue != source ? randomValue : getNextIndex(source, maxValue);
        } else {
            return (randomValue != source ? randomValue : getNextIndex(source, maxValue));
        }
    }

    public static boolean isSkippingState(int state) {
        // CONNECTING is grouped with SKIPPING_TO_NEXT, so a connecting session is reported as
        // skipping.
        return state == PlaybackStateCompat.STATE_CONNECTING || state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT;
    }

    public static boolean isControllerSkipping(MediaControllerCompat controller) {
        return isSkippingState(getState(controller));
    }
    
    public static boolean hasPendingDownload(List<ItemInfo> downloads) {
        for (ItemInfo download : downloads) {
            // A download is pending while it is active and not marked bundled; the first such
            // entry ends the scan.
            if (!download.getBundled() && download.getActive()) {
                return true;
            }
        }

        return false;
    }

    public static boolean isErrorState(int state) {
        return state == PlaybackStateCompat.STATE_ERROR;
    }

    public static boolean isControllerPaused(MediaControllerCompat controller) {
        return isPausedState(getState(controller));
    }

    public static boolean isSessionPaused(MediaSessionCompat mediaSession) {
        return isControllerPaused(mediaSession.getController());
    }

    public static boolean isPlayingState(int state) {
        return state == PlaybackStateCompat.STATE_PLAYING;
    }

    public static boolean isControllerPlaying(MediaControllerCompat controller) {
        return isPlayingState(getState(controller));
    }

    public static boolean isSessionPlaying(MediaSessionCompat mediaSession) {
        return mediaSession != null && isControllerPlaying(mediaSession.getController());
    }

    public static boolean isInfoPlaying(Player feedInfo) {
        return feedInfo != null && feedInfo.isPlaying();
    }

    public static boolean isControllerStopped(MediaControllerCompat controller) {
        return isStoppedState(getState(controller));
    }

    public static boolean isSessionStopped(MediaSessionCompat mediaSession) {
        return isControllerStopped(mediaSession.getController());
    }

}
