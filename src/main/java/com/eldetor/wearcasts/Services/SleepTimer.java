/*
 * Counts down a sleep timer. Each tick rewrites and reposts the sleep notification with the time
 * left, and in the last 30 seconds the music volume drops one step every five seconds. When time
 * runs out, or the volume can go no lower, it pauses playback, clears the running flag and the
 * notification, and drops the service's timer reference. Three seconds later it restores the
 * volume saved at construction.
 */
package com.eldetor.wearcasts.Services;

import android.media.AudioManager;
import android.os.CountDownTimer;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;

import java.util.concurrent.TimeUnit;

import app.media.util.NotificationHelper;
import app.media.util.WearCastsUtils;

class SleepTimer extends CountDownTimer {
    private final MediaPlayerService playbackService;
    private final NotificationCompat.Builder notificationBuilder;
    /**
     * Music-stream volume to restore after the fade, supplied by the caller when the timer is
     * built.
     */
    private final int originalVolume;

    SleepTimer(MediaPlayerService playbackService, long time, long interval, NotificationCompat.Builder builder, int originalVolume) {
        super(time, interval);
        this.playbackService = playbackService;
        this.notificationBuilder = builder;
        this.originalVolume = originalVolume;
    }

    @Override
    public void onFinish() {
        PrefsHelper.remove(playbackService.context, "sleep_timer_running");
        playbackService.pause();
        playbackService.sendPlaybackState(PlaybackStateCompat.STATE_NONE);
        playbackService.sleepTimer = null;
        NotificationHelper.cancelNotification(playbackService.context, playbackService.resources.getInteger(R.integer.notification_player_sleep));
        // The restore runs on the main handler 3 s after pause has been issued.
        WearCastsUtils.getMainHandler().postDelayed(() -> this.restoreStreamVolume(originalVolume), 3000);
    }

    @Override
    public void onTick(long time) {
        // Despite its name, hours holds the whole seconds left: 3,725,000 ms gives 3725 s, so hr
        // is 1, mn is 2 and min is 5, shown padded as "05".
        long hours = TimeUnit.MILLISECONDS.toSeconds(time);
        long min = hours % 60;

        if (hours >= 3600) {
            long hr = hours / 3600;
            long mn = hours % 3600 / 60;
            notificationBuilder.setContentText(playbackService.getString(R.string.audio_sleep_timer_left_hours, hr, mn, min < 10 ? "0" + min : String.valueOf(min)));
        }
        else {
            // Under an hour the minutes come from hours / 60, so 125 s shows 2 and "05".
            notificationBuilder.setContentText(playbackService.getString(R.string.audio_sleep_timer_left, hours / 60, min < 10 ? "0" + min : String.valueOf(min)));
        }

        NotificationHelper.postNotification(playbackService.context, notificationBuilder, playbackService.resources.getInteger(R.integer.notification_player_sleep));

        //fade
        if (hours <= 30 && hours % 5 == 0) {
            int volume = playbackService.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (volume > 1) {
                playbackService.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume - 1, 0);
            }
            else {
                // This early stop mirrors onFinish, and the final cancel() keeps CountDownTimer
                // from calling onFinish afterwards.
                PrefsHelper.remove(playbackService.context, "sleep_timer_running");
                playbackService.pause();
                playbackService.sendPlaybackState(PlaybackStateCompat.STATE_NONE);
                playbackService.sleepTimer = null;
                NotificationHelper.cancelNotification(playbackService.context, playbackService.resources.getInteger(R.integer.notification_player_sleep));
                WearCastsUtils.getMainHandler().postDelayed(() -> this.restoreStreamVolumeAfterTimer(originalVolume), 3000);
                cancel();
            }
        }
    }

    private void restoreStreamVolumeAfterTimer(int originalVolume) {
        playbackService.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }

    private void restoreStreamVolume(int originalVolume) {
        playbackService.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }
}
