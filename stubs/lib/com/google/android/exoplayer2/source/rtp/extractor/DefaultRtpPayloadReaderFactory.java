// Stand-in for ExoPlayer 2 RTP fork (not served by any registry here): picks the reader of a payload format.
package com.google.android.exoplayer2.source.rtp.extractor;

import com.google.android.exoplayer2.source.rtp.format.RtpAudioPayload;
import com.google.android.exoplayer2.source.rtp.format.RtpPayloadFormat;
import com.google.android.exoplayer2.source.rtp.format.RtpVideoPayload;
import com.google.android.exoplayer2.util.MimeTypes;
import com.norvivex.android.exoplayer2.source.rtp.extractor.RtpOpusPayloadReader;

public final class DefaultRtpPayloadReaderFactory {
    /** Returns null for a format no reader handles. */
    public RtpPayloadReader createPayloadReader(RtpPayloadFormat format) {
        if (MimeTypes.VIDEO_H264.equals(format.sampleMimeType())) {
            return new RtpH264PayloadReader((RtpVideoPayload) format);
        }
        if (MimeTypes.AUDIO_OPUS.equals(format.sampleMimeType())) {
            return new RtpOpusPayloadReader((RtpAudioPayload) format);
        }
        return null;
    }
}
