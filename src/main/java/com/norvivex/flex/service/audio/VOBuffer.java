package com.norvivex.flex.service.audio;

import java.util.LinkedList;

/**
 * Jitter buffer of one talker: packets are kept in sequence order; playback starts once sMargin
 * packets are queued (or start() is called) and stops when the queue runs dry, so the next burst
 * buffers again. More than sNormal + sReserve queued packets drop the oldest ones, which bounds
 * the delay. State 0 is buffering, 1 playing.
 */
public class VOBuffer {

    public static final int STATE_BUFFERING = 0;
    public static final int STATE_PLAYING = 1;
    public static final int PACKET_SIZE = 2048;

    /** Packets queued before playback starts (60 ms each). Servers may set it (jb1). */
    public static int sMargin = 3;
    /** Queue length aimed at while playing (jb2). */
    public static int sNormal = 5;
    /** Packets tolerated above sNormal before the oldest are dropped. */
    public static int sReserve = 10;

    public enum PacketAction {
        NO_ACTION,
        DROPPED
    }

    public class VOBufferPacket {
        public final byte[] data = new byte[PACKET_SIZE];
        public int len;
        public int seq;
        public PacketAction action = PacketAction.NO_ACTION;

        public void setSeq(int seq) {
            this.seq = seq;
        }
    }

    private final int margin;
    private final int normal;
    private final int reserve;
    private final LinkedList<VOBufferPacket> queue = new LinkedList<>();
    private int state = STATE_BUFFERING;
    private int lastSeq = Integer.MIN_VALUE;

    public VOBuffer(int margin, int normal, int reserve) {
        this.margin = Math.max(1, margin);
        this.normal = Math.max(this.margin, normal);
        this.reserve = Math.max(0, reserve);
    }

    /**
     * Queues a packet in sequence order; one already played or queued is dropped. Returns true
     * when this packet starts playback.
     */
    public synchronized boolean put(VOBufferPacket packet) {
        if (state == STATE_PLAYING && packet.seq <= lastSeq) {
            packet.action = PacketAction.DROPPED;
            return false;
        }
        int i = queue.size();
        while (i > 0 && queue.get(i - 1).seq > packet.seq) {
            i--;
        }
        if (i > 0 && queue.get(i - 1).seq == packet.seq) {
            packet.action = PacketAction.DROPPED;
            return false;
        }
        queue.add(i, packet);
        while (queue.size() > normal + reserve) {
            queue.removeFirst().action = PacketAction.DROPPED;
        }
        if (state == STATE_BUFFERING && queue.size() >= margin) {
            state = STATE_PLAYING;
            return true;
        }
        return false;
    }

    /** The next packet to play, or null while buffering or when the queue ran dry. */
    public synchronized VOBufferPacket get() {
        if (state != STATE_PLAYING) {
            return null;
        }
        VOBufferPacket packet = queue.poll();
        if (packet == null) {
            state = STATE_BUFFERING;
            return null;
        }
        lastSeq = packet.seq;
        return packet;
    }

    /** Plays what is queued without waiting for the margin. */
    public synchronized void start() {
        state = STATE_PLAYING;
    }

    public synchronized int getState() {
        return state;
    }
}
