// Stand-in for ExoPlayer 2 RTP fork (not served by any registry here): H.264 RTP payloads (RFC 6184:
// single NAL unit, STAP-A, FU-A) to Annex-B access units, one sample per RTP timestamp.
package com.google.android.exoplayer2.source.rtp.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.rtp.format.RtpVideoPayload;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TrackIdGenerator;

import java.io.ByteArrayOutputStream;

public final class RtpH264PayloadReader implements RtpPayloadReader {
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final RtpVideoPayload payloadFormat;
    private final RtpTimestampAdjuster timestampAdjuster;
    private final ByteArrayOutputStream accessUnit = new ByteArrayOutputStream();
    private TrackOutput output;

    private long auTimestamp = -1;
    private long auTimeUs;
    private boolean auIsKey;
    private boolean lastMarker;
    private int lastSequenceNumber = -1;
    private int sequenceNumber;
    private boolean fragmentBroken;

    public RtpH264PayloadReader(RtpVideoPayload payloadFormat) {
        this.payloadFormat = payloadFormat;
        this.timestampAdjuster = new RtpTimestampAdjuster(payloadFormat.clockrate());
    }

    @Override
    public void createTracks(ExtractorOutput extractorOutput, TrackIdGenerator trackIdGenerator) {
        trackIdGenerator.generateNewId();
        output = extractorOutput.track(trackIdGenerator.getTrackId(), C.TRACK_TYPE_VIDEO);
        output.format(Format.createVideoSampleFormat(trackIdGenerator.getFormatId(),
                payloadFormat.sampleMimeType(), Format.NO_VALUE, Format.NO_VALUE, null));
    }

    @Override
    public boolean packetStarted(long timestamp, boolean marker, int sequenceNumber) {
        // A new timestamp, or the marker of the previous packet, closes the pending access unit.
        if (accessUnit.size() > 0 && (timestamp != auTimestamp || lastMarker)) {
            outputAccessUnit();
        }
        if (accessUnit.size() == 0) {
            auTimestamp = timestamp;
            auTimeUs = timestampAdjuster.adjustSampleTimestamp(timestamp);
        }
        lastMarker = marker;
        this.sequenceNumber = sequenceNumber;
        return true;
    }

    @Override
    public void seek() {
        accessUnit.reset();
        auIsKey = false;
    }

    @Override
    public void consume(ParsableByteArray data) {
        if (data.bytesLeft() < 1) return;
        int nalHeader = data.data[data.getPosition()] & 0xFF;
        int type = nalHeader & 0x1F;
        if (type >= 1 && type <= 23) {
            writeNal(data, data.bytesLeft());
        } else if (type == 24) { // STAP-A: 16-bit size before each NAL unit
            data.skipBytes(1);
            while (data.bytesLeft() > 2) {
                int size = data.readUnsignedShort();
                if (size > data.bytesLeft()) break;
                writeNal(data, size);
            }
        } else if (type == 28) { // FU-A
            if (data.bytesLeft() < 2) return;
            data.skipBytes(1);
            int fuHeader = data.readUnsignedByte();
            boolean start = (fuHeader & 0x80) != 0;
            if (start) {
                fragmentBroken = false;
                int nal = (nalHeader & 0xE0) | (fuHeader & 0x1F);
                accessUnit.write(START_CODE, 0, START_CODE.length);
                accessUnit.write(nal);
                auIsKey |= (nal & 0x1F) == 5;
            } else if (fragmentBroken || sequenceNumber != ((lastSequenceNumber + 1) & 0xFFFF)) {
                // a lost fragment spoils the rest of the NAL unit
                fragmentBroken = true;
                lastSequenceNumber = sequenceNumber;
                return;
            }
            accessUnit.write(data.data, data.getPosition(), data.bytesLeft());
            data.skipBytes(data.bytesLeft());
        }
        lastSequenceNumber = sequenceNumber;
    }

    private void writeNal(ParsableByteArray data, int size) {
        auIsKey |= (data.data[data.getPosition()] & 0x1F) == 5;
        accessUnit.write(START_CODE, 0, START_CODE.length);
        accessUnit.write(data.data, data.getPosition(), size);
        data.skipBytes(size);
    }

    private void outputAccessUnit() {
        byte[] au = accessUnit.toByteArray();
        output.sampleData(new ParsableByteArray(au, au.length), au.length);
        output.sampleMetadata(auTimeUs, auIsKey ? C.BUFFER_FLAG_KEY_FRAME : 0, au.length, 0, null);
        accessUnit.reset();
        auIsKey = false;
    }

    @Override
    public void release() {
        accessUnit.reset();
    }
}
