// Stand-in for ExoPlayer 2 RTP fork (not served by any registry here): RTP clock to microseconds.
package com.google.android.exoplayer2.source.rtp.extractor;

public final class RtpTimestampAdjuster {
    private final int clockrate;
    private long firstTimestamp = -1;
    private long lastTimestamp;
    private long wraps;
    private long sampleTimeUs;

    public RtpTimestampAdjuster(int clockrate) {
        this.clockrate = clockrate;
    }

    /** Takes the 32-bit RTP timestamp of a packet; the sample time counts from the first one. */
    public long adjustSampleTimestamp(long timestamp) {
        if (firstTimestamp == -1) {
            firstTimestamp = timestamp;
        } else if (timestamp < lastTimestamp && lastTimestamp - timestamp > 0x80000000L) {
            wraps++;
        }
        lastTimestamp = timestamp;
        sampleTimeUs = (timestamp + (wraps << 32) - firstTimestamp) * 1_000_000L / clockrate;
        return sampleTimeUs;
    }

    public long getSampleTimeUs() {
        return sampleTimeUs;
    }
}
