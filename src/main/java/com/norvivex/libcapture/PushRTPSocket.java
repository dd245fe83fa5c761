/*
 * Sends RTP packets over UDP from one reusable buffer, whose RTP header is kept up to date in
 * place at offset_udp: version and payload type in bytes 0-1, sequence in 2-3 and timestamp in
 * 4-7. A caller writes the payload at getHeaderLength(), sets the timestamp, marker, flags and
 * session id as needed, then calls send() with the total length used. setUrl() only stores the
 * destination; start() resolves it and either takes a media connection's socket or connects one of
 * its own. Packets go out encrypted when that connection asks for it, and each sent packet is
 * reported back to it.
 */
package com.norvivex.libcapture;

import com.norvivex.flex.service.IMediaConnection;
import com.norvivex.flex.service.PacketDataStream;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Builds RTP packets in one fixed buffer. When offset_udp > 0, the first offset_udp bytes are
 * reserved, and send() rebuilds a NORVIVEX header from them in buffer_out ahead of the RTP header
 * and payload.
 */
public class PushRTPSocket {
	public MLog Log = new MLog(TAG, LOG_LEVEL);
	/**
	 * Static, so these switch logging for every socket at once.
	 */
	public static boolean VERBOSE;
	public static boolean VERBOSE_PACKET;
	
	public final static String TAG = "PushStreaming";
	public final static int LOG_LEVEL = 2;
	
	public final static int MTU =  4096;
	public final static int NORVIVEX_HEADER_LENGTH = 33;
	public final static int RTP_HEADER_LENGTH = 12;
	/**
	 * Incremented by every send() on any instance; only sockets with a prefix read it as their
	 * sequence.
	 */
	public static int NORVIVEX_SEQUENCE;
	
	public String address = "localhost";
	public IMediaConnection mediaConnection;
	public DatagramSocket udpSocket;
	public DatagramPacket upack;
	public int port = 65000;
	/**
	 * Holds the prefix, the RTP header at offset_udp and the payload after it; callers write
	 * payload directly through getBuffer().
	 */
	public byte[] buffer = new byte[MTU];
	/**
	 * Read only with a prefix: send() copies the rebuilt header and the RTP packet here, and upack
	 * points at it.
	 */
	public byte[] buffer_out = new byte[MTU];
	public int seq = 0;
	/**
	 * Set by markNextPacket() and cleared after the next send(), so the marker bit covers exactly
	 * one packet.
	 */
	public boolean upts = false;
	public int ssrc = 0x01020304;
	public int offset_udp = 0;   // reserved NORVIVEX_HEADER_LENGTH
	public PacketDataStream pds;
	public int norvivexFlags = 0;
	public long norvivexSessionId = 0;
	public static int prevSeqSend;
	
	public PushRTPSocket(int offset_udp) {
		this.offset_udp = offset_udp;
		pds = new PacketDataStream(buffer);
		// 0x80 is RTP version 2 with no padding, extension or CSRCs; byte 1 starts as payload type
		// 96 with the marker clear.
		buffer[offset_udp+0] = (byte) Integer.parseInt("10000000", 2);
		buffer[offset_udp+1] = (byte) 96;
		setLong(ssrc, offset_udp+8, offset_udp+12);

		// upack's array is fixed here, so offset_udp decides once which buffer every send()
		// transmits.
		if (offset_udp > 0) {
			upack = new DatagramPacket(buffer_out, 1);
		} else {
			upack = new DatagramPacket(buffer, 1);
		}
		// On failure udpSocket stays null; start() without a media connection then opens one.
		try {
			udpSocket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		Log.v("<= address=" + address + " port=" + port + " udpSocket=" + udpSocket);
	}
	
	public void setUrl(String url) {
		int i = url.indexOf("://");
        if (i >= 0) {
            url = url.substring(i+3);
        }
        int j = url.indexOf(':');
        if (j >= 0) {
            address = url.substring(0, j);
            url = url.substring(j+1);
            j = url.indexOf('/');
            if (j > 0) {
                url = url.substring(0, j);
            }
            try {
                port = Integer.parseInt(url);
            } catch (NumberFormatException ignore) { ignore.printStackTrace(); port = 65000; }
        } else {
            address = url;
            port = 65000;
        }
        Log.v("<=setUrl address=" + address + " port=" + port +
        		" udpSocket=" + udpSocket);
	}
	
	public String getAddress() {
		return address;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPayloadType(byte type) {
		// Overwrites the whole byte, marker bit included, so call it before markNextPacket().
		buffer[offset_udp + 1] = type;
	}
	
	/**
	 * Returns -1 if the host cannot be resolved or a socket cannot be opened, else 0. The
	 * destination is stored on upack, so every packet carries it.
	 */
	public int start(IMediaConnection mediaConnection) {
		InetAddress dest = null;
		try {
			dest = InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.e("<=start FAIL " + e.toString());
			return -1;
		}
		
		if (mediaConnection != null) {
			// Only closes the socket this object opened; one taken from an earlier connection is
			// left to that connection.
			if (this.mediaConnection == null && udpSocket != null) {
				udpSocket.close();
			}
			this.mediaConnection = mediaConnection;
			this.udpSocket = mediaConnection.getUdpSocket();
		} else {
			this.mediaConnection = null;
			// stop() closed the own socket; a restart opens a new one
			if (udpSocket == null || udpSocket.isClosed()) {
				try {
					udpSocket = new DatagramSocket();
				} catch (SocketException e) {
					e.printStackTrace();
					return -1;
				}
			}
			udpSocket.connect(dest, port);
		}
		upack.setPort(port);
		upack.setAddress(dest);
		Log.v("<=start OK");
		return 0;
	}
	
	public int stop() {
		// A socket obtained from a media connection is left open, and an already closed one is
		// skipped.
		if (mediaConnection == null && !udpSocket.isClosed()) {
			udpSocket.close();
		}
		return 0;
	}
	
	/**
	 * Writes n big-endian into buffer[begin, end), dropping higher bytes; sequence 65537 in two
	 * bytes gives 00 01. For negative n, n % 256 is negative but has the same low eight bits, so
	 * the byte cast still holds.
	 */
	private void setLong(long n, int begin, int end) {
		for (end--; end >= begin; end--) {
			buffer[end] = (byte) (n % 256);
			n >>= 8;
		}
	}
	
	public byte[] getBuffer() {
		return buffer;
	}
	
	public int getHeaderLength() {
		// Where the payload starts: 45 with the 33-byte prefix.
		return offset_udp + RTP_HEADER_LENGTH;
	}
	
	/**
	 * length counts from buffer[0], prefix included. Returns 0, or -5 on a socket error; the
	 * sequence advances even when the send fails.
	 */
	public int send(int length) {
		int rc = 0;
		int nsize = length;
		updateSequence();
		
		if (offset_udp > 0) {
			// Flags go into byte 0; session id, sequence and RTP length are then written through
			// pds over the reserved prefix.
			buffer[0] = (byte)norvivexFlags;
			pds.rewind();
			pds.next();
			pds.writeLong(norvivexSessionId);
			pds.writeLong(getSequence());
			// prevSeqSend and NORVIVEX_SEQUENCE are static, so every socket with a prefix shares one
			// counter. The warning also fires on the first send.
			if (prevSeqSend != getSequence() - 1) {
				Log.w("send. prevSeqSend=" + prevSeqSend + 
						" seq=" + getSequence() +
						" size=" + (length - offset_udp) );
			}
			prevSeqSend = getSequence();
			pds.writeLong(length - offset_udp);
			// Example: prefix 33 and length 145 give 112 RTP bytes copied after the pds.size()
			// header bytes, so nsize = pds.size() + 112.
			System.arraycopy(buffer, 0, buffer_out, 0, pds.size());
			System.arraycopy(buffer, offset_udp, buffer_out, pds.size(), length - offset_udp);
			nsize = pds.size() + length - offset_udp;
			upack.setLength(nsize);
		} else {
			upack.setLength(nsize);
		}
		
		// Encryption returns a new array, so a fresh packet is built for upack's destination;
		// nsize becomes the encrypted length reported below.
		if (mediaConnection != null && mediaConnection.isEncryption()) {
			byte[] ebuffer = mediaConnection.encrypt(upack.getData(), nsize);
			DatagramPacket epack = new DatagramPacket(ebuffer, ebuffer.length,
					upack.getAddress(), upack.getPort());
			if (VERBOSE) Log.d("encrypt."
					+ " seq=" + getSequence()
					+ " sizeOrigin=" + nsize
					+ " sizeEncrypted=" + ebuffer.length
					);
			if (VERBOSE_PACKET) {
				Log.i("encrypt."
						+ " seq=" + getSequence()
						+ " origin=" + printBuffer(buffer_out, nsize, 20, 6)
						);
				Log.i("encrypt."
						+ " seq=" + getSequence()
						+ " encrypted=" + printBuffer(ebuffer, ebuffer.length, 20, 6)
						);
			}
			nsize = ebuffer.length;
			try {
				udpSocket.send(epack);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("send. isEncryption. err=" + e.toString()
						+ " seq=" + getSequence()
						+ " size="+ (pds.size() + length - offset_udp)
						);
				rc = -5;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Log.e("send. isEncryption. err=" + e.toString()
						+ " seq=" + getSequence()
						+ " size="+ (pds.size() + length - offset_udp)
						);
				rc = -5;
			}
		} else {
			try {
				udpSocket.send(upack);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("send. err=" + e.toString()
						+ " seq=" + getSequence()
						+ " size="+ (pds.size() + length - offset_udp)
						);
				rc = -5;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Log.e("send. err=" + e.toString()
						+ " seq=" + getSequence()
						+ " size="+ (pds.size() + length - offset_udp)
						);
				rc = -5;
			}
		}
		if (VERBOSE) Log.d("send."
				+ " seq=" + getSequence()
				+ " size=" + (pds.size() + length - offset_udp) 
				+ " frame_size=" + (length - offset_udp)
				);
		if (upts) {
			upts = false;
			buffer[offset_udp + 1] &= ~0x80;
		}
		
		if (mediaConnection != null) {
			// Passes bits 5-7 of the flags as a three-bit value, with the bytes actually sent.
			mediaConnection.onPacketStatus((norvivexFlags >> 5) & 0x7,
					nsize, false, false);
		}

		return rc;
	}
	
	/**
	 * Hex of the first head and last tail bytes; len 100, head 20, tail 6 prints bytes 0-19, then
	 * 94-99.
	 */
	public String printBuffer(byte[] buffer, int len, int head, int tail) {
		if (buffer == null || buffer.length < len) {
			return "buffer invalid";
		}
		String s = "size=" + len + " ";
		for (int i = 0; i < Math.min(len, head); i++) {
			s += String.format("%02x ", buffer[i]);
		}
		s += " ... ";
		for (int i = Math.max(tail, len - tail); i < len; i++) {
			s += String.format("%02x ", buffer[i]);
		}
		return s;
	}
	
	/**
	 * Sends upack's array as it stands: no sequence step, header rebuild, encryption or marker
	 * reset.
	 */
	public int sendDirect(int length) {
		int rc = 0;
		upack.setLength(length);
		try {
			udpSocket.send(upack);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("sendDirect. err=" + e.toString());
			rc = -5;
		}
		return rc;
	}
	
	// SSRC occupies bytes 8..11 of the RTP header
	public void setSSRC(int ssrc) {
		this.ssrc = ssrc;
		setLong(this.ssrc, offset_udp+8, offset_udp+12);
	}
	
	public int getSSRC() {
		return ssrc;
	}
	
	public int getSequence() {
		return offset_udp > 0 ? NORVIVEX_SEQUENCE : seq;
	}
	
	private void updateSequence() {
		// Both counters advance on each call; the RTP field gets the low 16 bits of whichever one
		// getSequence() picks.
		NORVIVEX_SEQUENCE++;
		seq++;
		setLong(getSequence(), offset_udp+2, offset_udp+4);
	}
	
	public void updateTimestamp(long timestamp) {
		// Only the low 32 bits are kept, so the RTP timestamp wraps.
		setLong(timestamp, offset_udp+4, offset_udp+8);
	}
	
	public void markNextPacket() {
		upts = true;
		// Top bit of byte 1, above the payload type.
		buffer[offset_udp+1] |= 0x80;
	}
	
	public void setNORVIVEXFlags(int flags) {
		// Ignored unless the prefix is long enough to hold the NORVIVEX header.
		if (offset_udp < NORVIVEX_HEADER_LENGTH) {
			return;
		}
		norvivexFlags = flags;
	}
	
	public void setNORVIVEXSessionId(long sessionId) {
		if (offset_udp < NORVIVEX_HEADER_LENGTH) {
			return;
		}
		norvivexSessionId = sessionId;
	}
}
