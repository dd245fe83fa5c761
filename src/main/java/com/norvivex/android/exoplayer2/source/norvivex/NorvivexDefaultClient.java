package com.norvivex.android.exoplayer2.source.norvivex;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.norvivex.flex.service.IMediaConnection;
import com.norvivex.flex.service.PacketDataStream;

import java.io.IOException;

/**
 * Receives the RTP packets of a stream from the server at the URI's host and port. Each UDP
 * datagram is a NORVIVEX packet as PushRTPSocket sends it: a header byte whose top three bits are
 * the packet type (0 is video), then the session id, the sequence number and the RTP length as
 * varints, then the RTP packet. Datagrams of other types are skipped.
 */
public final class NorvivexDefaultClient {
	/** No NAT traversal: the server already knows where to send. */
	public static final int NAT_NONE = 0;
	/** On open, an empty video packet is sent to the server, so it learns the address to send to. */
	public static final int NAT_DUMMY = 1;

	public static final int PACKET_TYPE_VIDEO = 0;

	public static Factory factory() {
		return new Factory();
	}

	public static final class Factory {
		private int natMethod = NAT_NONE;

		public Factory setNatMethod(int natMethod) {
			this.natMethod = natMethod;
			return this;
		}

		public NorvivexDefaultClient create(Uri uri) {
			return new NorvivexDefaultClient(uri, natMethod);
		}
	}

	private final Uri uri;
	private final int natMethod;
	private final byte[] datagram = new byte[UdpDataSource.DEFAULT_MAX_PACKET_SIZE];
	private UdpDataSource dataSource;
	private IMediaConnection mediaConnection;

	private NorvivexDefaultClient(Uri uri, int natMethod) {
		this.uri = uri;
		this.natMethod = natMethod;
	}

	public void open() throws IOException {
		mediaConnection = UdpDataSource.mediaConnection;
		dataSource = new UdpDataSource();
		dataSource.open(uri);
		if (natMethod == NAT_DUMMY) {
			byte[] packet = new byte[8];
			PacketDataStream pds = new PacketDataStream(packet);
			pds.skip(1);
			pds.writeLong(0); // session
			pds.writeLong(0); // sequence
			pds.writeLong(0); // no RTP
			dataSource.write(packet, pds.size());
		}
	}

	/**
	 * Copies the RTP packet of the next video datagram into target; returns its length, or -1
	 * once the client is closed.
	 */
	public int read(byte[] target, int offset, int length) throws IOException {
		while (true) {
			UdpDataSource source = dataSource;
			if (source == null)
				return -1;
			int size;
			try {
				size = source.read(datagram, 0, datagram.length);
			} catch (IOException e) {
				if (dataSource == null)
					return -1;
				throw e;
			}
			if (size < 1 || ((datagram[0] >> 5) & 0x7) != PACKET_TYPE_VIDEO)
				continue;
			PacketDataStream pds = new PacketDataStream(datagram);
			pds.skip(1);
			pds.readLong(); // session
			pds.readLong(); // sequence
			int rtpLength = (int) pds.readLong();
			int rtpOffset = pds.size();
			if (rtpLength <= 0 || rtpOffset + rtpLength > size)
				continue;
			if (mediaConnection != null)
				mediaConnection.onPacketStatus(PACKET_TYPE_VIDEO, size, false, true);
			int n = Math.min(rtpLength, length);
			System.arraycopy(datagram, rtpOffset, target, offset, n);
			return n;
		}
	}

	/** The local UDP port the stream arrives at. */
	public int getLocalPort() {
		return dataSource.getLocalPort();
	}

	public void close() {
		UdpDataSource source = dataSource;
		dataSource = null;
		if (source != null)
			source.close();
	}
}
