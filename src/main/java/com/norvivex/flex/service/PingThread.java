/*
 * Every 15 seconds, sends a Ping with the current time over TCP and, unless UDP is disabled, a
 * 17-byte UDP packet with the session id and the same time. The constructor fills the header and
 * session once, and run only overwrites the timestamp bytes.
 */
package com.norvivex.flex.service;

import com.norvivex.flex.NorvivexProto;

public class PingThread implements Runnable {

    public final byte[] udpBuffer = new byte[17];

    public final NorvivexConnection mc;
    public final boolean mNoUdp;
    /**
     * Checked only at the top of each pass, so clearing it stops the thread after the current
     * sleep.
     */
    public boolean running = true;
    public int size;

    public PingThread(NorvivexConnection mc, int sessionId, boolean noUdp) {
        this.mc = mc;
        mNoUdp = noUdp;
        udpBuffer[0] = 32; // packet type header

        // session
        PacketDataStream pds = new PacketDataStream(udpBuffer);
        pds.rewind();
        pds.next();
        pds.writeLong(sessionId);
        size = pds.size();
    }

    @Override
    public final void run() {
        while (running && mc.isConnectionAlive()) {
            try {
                long time = System.currentTimeMillis();
                NorvivexProto.Ping.Builder pingMessage = NorvivexProto.Ping.newBuilder();
                pingMessage.setTimestamp(time);
                mc.sendTcpMessage(NorvivexProtocol.MessageType.Ping,
                        pingMessage);

                if (!mNoUdp) {
                    // Writes the time big-endian to indexes size+1 through size+8, so size must be
                    // at most 8 for the last byte to fit in the 17-byte buffer.
                    udpBuffer[size + 1] = (byte) ((time >> 56) & 0xFF);
                    udpBuffer[size + 2] = (byte) ((time >> 48) & 0xFF);
                    udpBuffer[size + 3] = (byte) ((time >> 40) & 0xFF);
                    udpBuffer[size + 4] = (byte) ((time >> 32) & 0xFF);
                    udpBuffer[size + 5] = (byte) ((time >> 24) & 0xFF);
                    udpBuffer[size + 6] = (byte) ((time >> 16) & 0xFF);
                    udpBuffer[size + 7] = (byte) ((time >> 8) & 0xFF);
                    udpBuffer[size + 8] = (byte) ((time) & 0xFF);
                    mc.sendUdpMessage(udpBuffer, udpBuffer.length, true);
                }

                Thread.sleep(15 * 1000);
            } catch (InterruptedException e) {
                // An interrupt during the sleep also ends the loop.
                e.printStackTrace();
                running = false;
            }
        }
    }

}
