package com.norvivex.flex.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The varint packet codec shared by voice, pings, history and the video push. */
public class PacketDataStreamTest {

    @Test
    public void numbersOfEverySizeReadBackAsWritten() {
        long[] values = {0, 1, 0x7F, 0x80, 0x3FFF, 0x4000, 0x1FFFFF, 0x200000, 0xFFFFFFF, 0x10000000,
                0xFFFFFFFFL, 0x100000000L, Long.MAX_VALUE, -1, -4, -5, -100000, Long.MIN_VALUE};
        int[] sizes = {1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 9, 9, 1, 1, 2, 4, 10};
        byte[] buf = new byte[200];
        PacketDataStream out = new PacketDataStream(buf);
        for (int i = 0; i < values.length; i++) {
            int before = out.size();
            out.writeLong(values[i]);
            assertEquals("size of " + values[i], sizes[i], out.size() - before);
        }
        PacketDataStream in = new PacketDataStream(buf);
        for (long v : values) {
            assertEquals(v, in.readLong());
        }
    }

    @Test
    public void headerSessionAndBlockLikeAVoicePacket() {
        byte[] buf = new byte[32];
        buf[0] = (byte) (4 << 5 | 2);
        PacketDataStream out = new PacketDataStream(buf);
        out.skip(1);
        out.writeLong(70000);
        out.writeLong(3);
        System.arraycopy(new byte[]{9, 8, 7}, 0, buf, out.size(), 3);

        PacketDataStream in = new PacketDataStream(buf);
        assertEquals(4, in.next() >> 5);
        assertEquals(70000, in.readLong());
        byte[] block = new byte[(int) in.readLong()];
        in.dataBlock(block, block.length);
        assertArrayEquals(new byte[]{9, 8, 7}, block);
        in.rewind();
        assertEquals(0x82, in.next());
    }

    @Test
    public void readingPastTheEndGivesZeroAndMarksTheStream() {
        PacketDataStream in = new PacketDataStream(new byte[]{(byte) 0xC0, 1});
        assertEquals(1 << 8, in.readLong());
        assertFalse(in.isValid());
        assertEquals(0, in.next());
    }
}
