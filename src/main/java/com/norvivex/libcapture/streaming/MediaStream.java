package com.norvivex.libcapture.streaming;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.norvivex.libcapture.InternalDataCallback;
import com.norvivex.libcapture.MLog;
import com.norvivex.libcapture.NorvivexCaptureConfig;
import com.norvivex.libcapture.streaming.rtp.AbstractPacketizer;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A stream encoded by MediaRecorder (the path below SDK 18). The recorder writes into a pipe
 * that the stream's packetizer reads; the packetizer sends RTP to the destination and hands the
 * frames to the internal callback, or to its MP4 muxers when they are set.
 */
public abstract class MediaStream {
	public static MLog Log = new MLog("MediaStream", 2);

	public static final int MODE_MEDIARECORDER_API = 0;

	public Context mContext;
	public NorvivexCaptureConfig mConfig;
	public InternalDataCallback media_callback;
	public MediaRecorder mMediaRecorder;
	public int mode = MODE_MEDIARECORDER_API;

	public AbstractPacketizer mPacketizer;
	public InetAddress mDestination;
	public int mRtpPort = 5006, mRtcpPort = 5007;
	public boolean mStreaming = false;
	public ParcelFileDescriptor[] mPipe;

	public MediaStream(Context context) {
		mContext = context;
		mMediaRecorder = new MediaRecorder();
	}

	public void setInternalDataCallback(InternalDataCallback callback) {
		media_callback = callback;
	}

	public void setDestinationAddress(InetAddress dest) {
		mDestination = dest;
	}

	public void setDestinationPorts(int rtpPort, int rtcpPort) {
		mRtpPort = rtpPort;
		mRtcpPort = rtcpPort;
	}

	public InetAddress getDestination() {
		return mDestination;
	}

	public boolean isStreaming() {
		return mStreaming;
	}

	/**
	 * Called by subclasses once the recorder's source and encoder are set. media_filename names
	 * the recording of the packetizer's muxers (HRV and LRV files), when they are set.
	 */
	public void prepare(String media_filename) throws IllegalStateException, IOException {
		closePipe();
		mPipe = ParcelFileDescriptor.createPipe();
		mMediaRecorder.setOutputFile(mPipe[1].getFileDescriptor());
		mMediaRecorder.prepare();
		if (mPacketizer.mp4muxHRV != null)
			mPacketizer.mp4muxHRV.SetFile(media_filename + "_HRV.mp4");
		if (mPacketizer.mp4muxLRV != null)
			mPacketizer.mp4muxLRV.SetFile(media_filename + "_LRV.mp4");
	}

	public synchronized void start() throws IllegalStateException, IOException {
		if (mStreaming)
			return;
		if (mPipe == null)
			throw new IllegalStateException("prepare() first");
		long start_time = SystemClock.elapsedRealtime();
		mMediaRecorder.start();
		if (mPacketizer.mp4muxHRV != null)
			mPacketizer.mp4muxHRV.start(start_time * 1000);
		if (mPacketizer.mp4muxLRV != null)
			mPacketizer.mp4muxLRV.start(start_time * 1000);
		mPacketizer.media_callback = media_callback;
		mPacketizer.mConfigMain = mConfig;
		mPacketizer.setInputStream(new ParcelFileDescriptor.AutoCloseInputStream(mPipe[0]));
		if (mDestination != null)
			mPacketizer.setDestination(mDestination, mRtpPort, mRtcpPort);
		mPacketizer.start(start_time);
		mStreaming = true;
	}

	public synchronized void stop() {
		if (!mStreaming)
			return;
		mStreaming = false;
		try {
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			Log.e("MediaRecorder.stop " + e);
		}
		mPacketizer.stop();
		if (mPacketizer.mp4muxHRV != null)
			mPacketizer.mp4muxHRV.stop();
		if (mPacketizer.mp4muxLRV != null)
			mPacketizer.mp4muxLRV.stop();
		closePipe();
	}

	public void release() {
		stop();
		mMediaRecorder.release();
	}

	private void closePipe() {
		if (mPipe == null)
			return;
		try {
			mPipe[1].close();
		} catch (IOException ignore) {
		}
		try {
			mPipe[0].close();
		} catch (IOException ignore) {
		}
		mPipe = null;
	}

	/** The SDP media description of the stream. */
	public abstract String generateSessionDescription() throws IllegalStateException, IOException;
}
