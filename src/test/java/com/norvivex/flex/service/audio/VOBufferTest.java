package com.norvivex.flex.service.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jitter buffer: starts after its margin, plays in order, drops stale packets, rebuffers. */
public class VOBufferTest {

    private static VOBuffer.VOBufferPacket packet(VOBuffer b, int seq) {
        VOBuffer.VOBufferPacket p = b.new VOBufferPacket();
        p.setSeq(seq);
        return p;
    }

    @Test
    public void playsInOrderAfterTheMarginAndRebuffersWhenDry() {
        VOBuffer b = new VOBuffer(2, 4, 1);
        assertFalse(b.put(packet(b, 2)));
        assertNull(b.get());
        assertTrue(b.put(packet(b, 1)));
        assertEquals(1, b.get().seq);
        assertFalse(b.put(packet(b, 1)));
        assertEquals(2, b.get().seq);
        assertNull(b.get());
        assertEquals(VOBuffer.STATE_BUFFERING, b.getState());
        for (int s = 3; s <= 9; s++) {
            b.put(packet(b, s));
        }
        // more than normal + reserve: the oldest went
        assertEquals(5, b.get().seq);
    }
}
