/* Host part (shadow for tests): an AudioTrack whose
   playback head follows the clock instead of running to the end of what was written, and whose buffer holds half a
   second, as a device's does. Here the clock is the real one (System.nanoTime), the one media3's
   AudioTrackPositionTracker reads too (an app's own ExoPlayer cannot be given a fake clock). Without
   the buffer limit Robolectric's AudioTrack takes all of ExoPlayer's buffered audio before play() and the player then
   waits in BUFFERING for ever. */
package stubs;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's ShadowAudioTrack reports every written frame as played at once (playback head = frames written),
 * so ExoPlayer's position runs ahead of the clock. This shadow caps the head at what the (fake) clock allows since
 * play(), so that playback advances in step with the real clock. Use with @Config(shadows = ...).
 */
@Implements(AudioTrack.class)
public class RealtimeAudioTrackShadow extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playedFrames;      // frames counted as played up to anchorMs
    private long anchorMs = -1;     // uptime when playing (re)started, -1 when not playing

    private static long now() {
        return System.nanoTime() / 1_000_000;
    }

    private long clockFrames() {
        return anchorMs < 0 ? playedFrames
            : playedFrames + (now() - anchorMs) * track.getSampleRate() / 1000;
    }

    @Implementation @Override
    protected int getPlaybackHeadPosition() {
        long written = super.getPlaybackHeadPosition();
        long frames = clockFrames();
        if (frames > written) { // underrun: the head stops at what was written
            playedFrames = written;
            if (anchorMs >= 0) anchorMs = now();
            return (int) written;
        }
        return (int) frames;
    }

    @Implementation @Override
    protected int native_write_native_bytes(java.nio.ByteBuffer audioData, int positionInBytes, int sizeInBytes, int format, boolean isBlocking) {
        int bytesPerSample = format == android.media.AudioFormat.ENCODING_PCM_8BIT ? 1 : format == android.media.AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
        int frameSize = Math.max(1, track.getChannelCount()) * bytesPerSample;
        long pending = super.getPlaybackHeadPosition() - getPlaybackHeadPosition();
        long room = Math.max(0, track.getSampleRate() / 2 - pending) * frameSize;
        int bytes = (int) Math.min(sizeInBytes, room);
        return bytes <= 0 ? 0 : super.native_write_native_bytes(audioData, positionInBytes, bytes, format, isBlocking);
    }

    @Implementation @Override
    protected void play() {
        super.play();
        if (anchorMs < 0) anchorMs = now();
    }

    @Implementation
    protected void native_pause() {
        playedFrames = Math.min(clockFrames(), super.getPlaybackHeadPosition());
        anchorMs = -1;
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Implementation @Override
    protected void flush() {
        super.flush();
        playedFrames = 0;
        if (anchorMs >= 0) anchorMs = now();
    }
}
