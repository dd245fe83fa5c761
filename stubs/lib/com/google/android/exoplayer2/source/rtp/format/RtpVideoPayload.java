// Stand-in for ExoPlayer 2 RTP fork (not served by any registry here): a video RTP payload format.
package com.google.android.exoplayer2.source.rtp.format;

import com.google.android.exoplayer2.C;

public final class RtpVideoPayload extends RtpPayloadFormat {
    public RtpVideoPayload(int payloadType, String sampleMimeType, int clockrate) {
        super(payloadType, sampleMimeType, clockrate, C.TRACK_TYPE_VIDEO);
    }
}
