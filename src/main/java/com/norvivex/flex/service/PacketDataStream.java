package com.norvivex.flex.service;

/**
 * Reads and writes a voice/ping packet in place: single bytes, raw blocks and variable-length
 * integers. Integers take 1 byte below 0x80, 2 bytes below 0x4000, 3 below 0x200000, 4 below
 * 0x10000000, then a marker byte with 4 (32 bit) or 8 (64 bit) bytes; a negative value is a
 * marker byte followed by its complement. All multi-byte values are big-endian. Reading past the
 * end yields 0 and marks the stream bad instead of throwing.
 */
public class PacketDataStream {

    private final byte[] data;
    private int offset;
    private boolean ok = true;

    public PacketDataStream(byte[] data) {
        this.data = data;
    }

    /** Bytes read or written so far, i.e. the current position. */
    public int size() {
        return offset;
    }

    public boolean isValid() {
        return ok;
    }

    public void rewind() {
        offset = 0;
        ok = true;
    }

    public void skip(int n) {
        if (n < 0 || offset + n > data.length) {
            ok = false;
            offset = data.length;
            return;
        }
        offset += n;
    }

    /** The next byte, 0..255. */
    public int next() {
        if (offset >= data.length) {
            ok = false;
            return 0;
        }
        return data[offset++] & 0xFF;
    }

    private void append(long b) {
        if (offset >= data.length) {
            ok = false;
            return;
        }
        data[offset++] = (byte) b;
    }

    /** Copies the next len bytes into dst[0..len). */
    public void dataBlock(byte[] dst, int len) {
        if (len < 0 || offset + len > data.length || len > dst.length) {
            ok = false;
            return;
        }
        System.arraycopy(data, offset, dst, 0, len);
        offset += len;
    }

    public long readLong() {
        long v = next();
        if ((v & 0x80) == 0) {
            return v & 0x7F;
        }
        if ((v & 0xC0) == 0x80) {
            return (v & 0x3F) << 8 | next();
        }
        if ((v & 0xE0) == 0xC0) {
            return (v & 0x1F) << 16 | (long) next() << 8 | next();
        }
        if ((v & 0xF0) == 0xE0) {
            return (v & 0x0F) << 24 | (long) next() << 16 | (long) next() << 8 | next();
        }
        switch ((int) (v & 0xFC)) {
            case 0xF0:
                return (long) next() << 24 | (long) next() << 16 | (long) next() << 8 | next();
            case 0xF4: {
                long r = 0;
                for (int i = 0; i < 8; i++) {
                    r = r << 8 | next();
                }
                return r;
            }
            case 0xF8:
                return ~readLong();
            default:
                // 0xFC: a small negative number in the low two bits
                return ~(v & 0x03);
        }
    }

    public void writeLong(long value) {
        long i = value;
        if (i < 0) {
            i = ~i;
            if (i <= 0x3) {
                append(0xFC | i);
                return;
            }
            append(0xF8);
        }
        if (i < 0x80) {
            append(i);
        } else if (i < 0x4000) {
            append(i >> 8 | 0x80);
            append(i);
        } else if (i < 0x200000) {
            append(i >> 16 | 0xC0);
            append(i >> 8);
            append(i);
        } else if (i < 0x10000000) {
            append(i >> 24 | 0xE0);
            append(i >> 16);
            append(i >> 8);
            append(i);
        } else if (i < 0x100000000L) {
            append(0xF0);
            append(i >> 24);
            append(i >> 16);
            append(i >> 8);
            append(i);
        } else {
            append(0xF4);
            for (int s = 56; s >= 0; s -= 8) {
                append(i >> s);
            }
        }
    }
}
