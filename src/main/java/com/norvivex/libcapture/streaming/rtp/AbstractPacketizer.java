package com.norvivex.libcapture.streaming.rtp;

import com.norvivex.libcapture.InternalDataCallback;
import com.norvivex.libcapture.NorvivexCaptureConfig;
import com.norvivex.libcapture.PushRTPSocket;
import com.norvivex.libcapture.streaming.mp4.MP4Config;
import com.norvivex.libcapture.streaming.mp4.MP4Muxj;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Random;

/**
 * Base of the packetizers that read an encoder's output from is and send it as RTP. The RTP
 * header sits in buffer[0..12) of the socket; a subclass writes its payload from buffer[12] and
 * calls send with the packet length. m_state is 0 stopped, 1 pausing (flushing), 2 running.
 */
public abstract class AbstractPacketizer {
	public static final int RTP_HEADER_LENGTH = PushRTPSocket.RTP_HEADER_LENGTH;

	public InputStream is = null;
	public PushRTPSocket socket;
	public SenderReport report;
	public byte[] buffer;

	/** Timestamp of the packets being sent, in the unit of the subclass. */
	public long ts = 0;
	public int m_state = 0;
	public int mbitrate = 0;

	public InternalDataCallback media_callback;
	public NorvivexCaptureConfig mConfigMain;
	public MP4Config mconfig;
	public MP4Muxj mp4muxHRV = null;
	public MP4Muxj mp4muxLRV = null;

	public AbstractPacketizer() throws IOException {
		socket = new PushRTPSocket(0);
		buffer = socket.getBuffer();
		report = new SenderReport();
		int ssrc = new Random().nextInt();
		socket.setSSRC(ssrc);
		report.setSSRC(ssrc);
	}

	public void setInputStream(InputStream is) {
		this.is = is;
	}

	public void setSSRC(int ssrc) {
		socket.setSSRC(ssrc);
		report.setSSRC(ssrc);
	}

	public int getSSRC() {
		return socket.getSSRC();
	}

	/** RTP goes to dest:rtpPort, the RTCP sender reports to dest:rtcpPort. */
	public void setDestination(InetAddress dest, int rtpPort, int rtcpPort) throws IOException {
		socket.setUrl(dest.getHostAddress() + ":" + rtpPort);
		if (socket.start(null) != 0)
			throw new IOException("RTP destination " + dest + ":" + rtpPort);
		report.setDestination(dest, rtcpPort);
	}

	/** Sends buffer[0..length) as the next RTP packet. */
	protected void send(int length) throws IOException {
		socket.send(length);
		report.update(length - RTP_HEADER_LENGTH);
	}

	public abstract void start(long start_time) throws IOException;

	public abstract void stop();

	/** Stops taking input after sending what is queued. */
	public abstract void pause();

	/** Whether media has been read from the input since start. */
	public abstract boolean is_data_ready();
}
