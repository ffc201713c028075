/*
 * Splits the time from startTimeUs to endTimeUs into whole segments of source.segmentDuration,
 * then answers a time lookup with one or two points, each pairing a segment's time from
 * timeUsForIndex with startTimeUs plus segmentDuration times its index.
 */
package app.media.seek;

import p0.J_2;
import p0.K_2;

final class FixedIntervalSeekMap implements J_2 {
    private final long durationUs;

    private final long segmentCount;

    private final int frameRate;

    private final long startTimeUs;

    private final TimescaleInfo source;


    public FixedIntervalSeekMap(TimescaleInfo source, int frameRate, long startTimeUs, long endTimeUs) {
        this.source = source;
        this.frameRate = frameRate;
        this.startTimeUs = startTimeUs;
        // Integer division drops any partial segment: a span of 1000 with segmentDuration 300
        // gives 3.
        segmentCount = (endTimeUs - startTimeUs) / source.segmentDuration;
        // Duration is the time of the index just past the last whole segment.
        durationUs = timeUsForIndex(segmentCount);
    }

    @Override
    public boolean g() {
        return true;
    }

    @Override
    public long l() {
        return durationUs;
    }

    @Override
    public J_2.a_2 i(long timeUs) {
        // The index comes from timeUs times timescale over frameRate times 1000000, passed to
        // Y.J_2.p together with 0 and segmentCount - 1.
        long seekSegmentIndex = Y.J_2.p(
                (timeUs * source.timescale) / (frameRate * 1000000L),
                0L,
                segmentCount - 1L);

        long seekSegmentPosition = startTimeUs + (source.segmentDuration * seekSegmentIndex);
        long seekSegmentTimeUs = timeUsForIndex(seekSegmentIndex);

        K_2 earlySeekPoint = new K_2(seekSegmentTimeUs, seekSegmentPosition);
        // One point is returned when that segment's time reaches timeUs or it is the last index;
        // otherwise the next segment becomes the second point.
        if (seekSegmentTimeUs >= timeUs || seekSegmentIndex == segmentCount - 1) {
            return new J_2.a_2(earlySeekPoint);
        } else {
            seekSegmentIndex++;

            seekSegmentPosition = startTimeUs + (source.segmentDuration * seekSegmentIndex);
            seekSegmentTimeUs = timeUsForIndex(seekSegmentIndex);

            K_2 lateSeekPoint = new K_2(seekSegmentTimeUs, seekSegmentPosition);
            return new J_2.a_2(earlySeekPoint, lateSeekPoint);
        }
    }

    private long timeUsForIndex(long index) {
        return Y.J_2.O0(
                index * frameRate,
                1000000L,
                source.timescale);
    }

}
