// Stand-in for ExoPlayer 2 RTP fork (not served by any registry here): an audio RTP payload format.
package com.google.android.exoplayer2.source.rtp.format;

import com.google.android.exoplayer2.C;

public final class RtpAudioPayload extends RtpPayloadFormat {
    private final int channels;

    public RtpAudioPayload(int payloadType, String sampleMimeType, int clockrate, int channels) {
        super(payloadType, sampleMimeType, clockrate, C.TRACK_TYPE_AUDIO);
        this.channels = channels;
    }

    public int channels() {
        return channels;
    }
}
