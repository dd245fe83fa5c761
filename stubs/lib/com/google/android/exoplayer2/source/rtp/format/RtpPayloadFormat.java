// Stand-in for ExoPlayer 2 RTP fork (not served by any registry here): what an RTP payload type carries.
package com.google.android.exoplayer2.source.rtp.format;

public abstract class RtpPayloadFormat {
    private final int payloadType;
    private final String sampleMimeType;
    private final int clockrate;
    private final int type;

    protected RtpPayloadFormat(int payloadType, String sampleMimeType, int clockrate, int type) {
        this.payloadType = payloadType;
        this.sampleMimeType = sampleMimeType;
        this.clockrate = clockrate;
        this.type = type;
    }

    public int payloadType() {
        return payloadType;
    }

    public String sampleMimeType() {
        return sampleMimeType;
    }

    public int clockrate() {
        return clockrate;
    }

    /** C.TRACK_TYPE_AUDIO or C.TRACK_TYPE_VIDEO. */
    public int type() {
        return type;
    }
}
