// Stand-in for ExoPlayer 2 RTP fork (not served by any registry here): turns one track's RTP payloads into samples.
package com.google.android.exoplayer2.source.rtp.extractor;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TrackIdGenerator;

public interface RtpPayloadReader {
    void createTracks(ExtractorOutput extractorOutput, TrackIdGenerator trackIdGenerator);

    /** Called before the payload of each packet; false skips its payload. */
    boolean packetStarted(long timestamp, boolean marker, int sequenceNumber);

    void seek();

    void consume(ParsableByteArray data) throws ParserException;

    void release();
}
