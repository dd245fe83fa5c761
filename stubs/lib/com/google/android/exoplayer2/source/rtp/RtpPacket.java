// Stand-in for ExoPlayer 2 RTP fork (not served by any registry here): one parsed RTP packet (RFC 3550).
package com.google.android.exoplayer2.source.rtp;

import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;
import java.util.Arrays;

public final class RtpPacket {
    public static final int MIN_HEADER_SIZE = 12;

    private final boolean marker;
    private final int payloadType;
    private final int sequenceNumber;
    private final long timestamp;
    private final long ssrc;
    private final byte[] payload;

    private RtpPacket(boolean marker, int payloadType, int sequenceNumber, long timestamp, long ssrc,
                      byte[] payload) {
        this.marker = marker;
        this.payloadType = payloadType;
        this.sequenceNumber = sequenceNumber;
        this.timestamp = timestamp;
        this.ssrc = ssrc;
        this.payload = payload;
    }

    /** Returns the header length of the packet the input starts with, or 0 if it is no RTP packet. */
    public static int sniffHeader(ExtractorInput input) throws IOException, InterruptedException {
        byte[] header = new byte[MIN_HEADER_SIZE];
        int n = 0;
        while (n < MIN_HEADER_SIZE) {
            int r = input.read(header, n, MIN_HEADER_SIZE - n);
            if (r < 0) return 0;
            n += r;
        }
        if (((header[0] >> 6) & 3) != 2) return 0;
        return MIN_HEADER_SIZE + 4 * (header[0] & 0x0F);
    }

    /** Parses the first length bytes of buffer; null when they hold no valid RTP packet. */
    public static RtpPacket parse(byte[] buffer, int length) {
        if (length < MIN_HEADER_SIZE || ((buffer[0] >> 6) & 3) != 2) return null;
        boolean padding = (buffer[0] & 0x20) != 0;
        boolean extension = (buffer[0] & 0x10) != 0;
        int csrcCount = buffer[0] & 0x0F;
        int offset = MIN_HEADER_SIZE + 4 * csrcCount;
        if (extension) {
            if (offset + 4 > length) return null;
            int words = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
            offset += 4 + 4 * words;
        }
        int end = length;
        if (padding) end -= buffer[length - 1] & 0xFF;
        if (offset > end) return null;
        return new RtpPacket((buffer[1] & 0x80) != 0, buffer[1] & 0x7F,
                ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF),
                readUnsignedInt(buffer, 4), readUnsignedInt(buffer, 8),
                Arrays.copyOfRange(buffer, offset, end));
    }

    private static long readUnsignedInt(byte[] b, int at) {
        return ((b[at] & 0xFFL) << 24) | ((b[at + 1] & 0xFFL) << 16) | ((b[at + 2] & 0xFFL) << 8) | (b[at + 3] & 0xFFL);
    }

    public boolean marker() {
        return marker;
    }

    public int payloadType() {
        return payloadType;
    }

    public int sequenceNumber() {
        return sequenceNumber;
    }

    public long timestamp() {
        return timestamp;
    }

    public long ssrc() {
        return ssrc;
    }

    public byte[] payload() {
        return payload;
    }
}
