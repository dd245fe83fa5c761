package com.norvivex.libcapture.streaming.mp4;

import java.nio.ByteBuffer;

/**
 * The packetizer fills pts in milliseconds and duration in samples.
 */
public class AudioPacket {
	public ByteBuffer buffer;
	public long pts;
	public long duration;
}
