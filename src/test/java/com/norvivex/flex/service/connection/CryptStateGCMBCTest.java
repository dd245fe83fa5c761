package com.norvivex.flex.service.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

/** The UDP crypto rules the voice path rests on: both directions, loss, lateness, replay and forgery. */
public class CryptStateGCMBCTest {

    private final byte[] key = new byte[32];
    private final byte[] clientNonce = new byte[16];
    private final byte[] serverNonce = new byte[16];
    private CryptStateGCMBC client;
    private CryptStateGCMBC server;

    @Before
    public void keys() {
        for (int i = 0; i < 32; i++) {
            key[i] = (byte) (i * 7 + 1);
        }
        Arrays.fill(clientNonce, (byte) 0x11);
        clientNonce[0] = (byte) 0xFD; // the low byte wraps after a few packets
        Arrays.fill(serverNonce, (byte) 0x22);
        client = new CryptStateGCMBC();
        client.setKeys(key, clientNonce, serverNonce);
        server = new CryptStateGCMBC();
        server.setKeys(key, serverNonce, clientNonce);
    }

    private static byte[] voice(int n) {
        byte[] b = new byte[40];
        Arrays.fill(b, (byte) n);
        return b;
    }

    @Test
    public void bothWaysAcrossTheNonceWrap() {
        for (int n = 0; n < 6; n++) {
            byte[] up = client.encrypt(voice(n), 40);
            assertEquals(40 + CryptStateGCMBC.TAGIV_SIZE, up.length);
            assertArrayEquals(voice(n), server.decrypt(up, up.length));
            byte[] down = server.encrypt(voice(100 + n), 40);
            assertArrayEquals(voice(100 + n), client.decrypt(down, down.length));
        }
        assertEquals(6, server.good);
    }

    @Test
    public void lostAndLatePacketsAreTakenOnceAndReplaysRefused() {
        byte[] p1 = client.encrypt(voice(1), 40);
        byte[] p2 = client.encrypt(voice(2), 40);
        byte[] p3 = client.encrypt(voice(3), 40);
        assertArrayEquals(voice(1), server.decrypt(p1, p1.length));
        assertArrayEquals(voice(3), server.decrypt(p3, p3.length));
        assertEquals(1, server.lost);
        assertArrayEquals(voice(2), server.decrypt(p2, p2.length));
        assertEquals(1, server.late);
        assertEquals(0, server.decrypt(p2, p2.length).length);
        byte[] p4 = client.encrypt(voice(4), 40);
        assertArrayEquals(voice(4), server.decrypt(p4, p4.length));
    }

    @Test
    public void forgedOrShortPacketsAreRefusedWithoutMovingTheCounter() {
        byte[] p1 = client.encrypt(voice(1), 40);
        byte[] forged = p1.clone();
        forged[20] ^= 1;
        assertEquals(0, server.decrypt(forged, forged.length).length);
        assertEquals(0, server.decrypt(p1, 4).length);
        assertArrayEquals(voice(1), server.decrypt(p1, p1.length));
    }
}
