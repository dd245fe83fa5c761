package com.norvivex.libcapture.streaming.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * RTCP sender report (RFC 3550, 6.4.1) of an RTP stream: packet and octet counts with an NTP
 * and an RTP timestamp. Nothing is sent before a destination is set.
 */
public class SenderReport {
	public static final int PACKET_LENGTH = 28;

	public final byte[] buffer = new byte[PACKET_LENGTH];
	public DatagramSocket socket;
	public DatagramPacket packet;
	public int packetCount = 0;
	public int octetCount = 0;

	public SenderReport() {
		buffer[0] = (byte) 0x80; // version 2, no padding, no report block
		buffer[1] = (byte) 200;  // SR
		buffer[3] = (byte) (PACKET_LENGTH / 4 - 1);
	}

	public void setDestination(InetAddress dest, int port) throws IOException {
		if (socket == null)
			socket = new DatagramSocket();
		packet = new DatagramPacket(buffer, PACKET_LENGTH, dest, port);
	}

	public void setSSRC(int ssrc) {
		setLong(ssrc, 4, 8);
	}

	/** Counts one sent RTP packet of payloadLength bytes. */
	public synchronized void update(int payloadLength) {
		packetCount++;
		octetCount += payloadLength;
	}

	/** ms: a clock in milliseconds, written as NTP seconds and fraction. */
	public void setNtpTimestamp(long ms) {
		setLong(ms / 1000, 8, 12);
		setLong((ms % 1000) * 4294967296L / 1000, 12, 16);
	}

	public void setRtpTimestamp(long ts) {
		setLong(ts, 16, 20);
	}

	public synchronized void send() throws IOException {
		if (packet == null)
			return;
		setLong(packetCount, 20, 24);
		setLong(octetCount, 24, 28);
		socket.send(packet);
	}

	public void close() {
		if (socket != null)
			socket.close();
	}

	private void setLong(long n, int begin, int end) {
		for (end--; end >= begin; end--) {
			buffer[end] = (byte) (n & 0xFF);
			n >>= 8;
		}
	}
}
