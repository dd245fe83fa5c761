package com.norvivex.libcapture.streaming;

import com.norvivex.libcapture.MLog;
import com.norvivex.libcapture.streaming.mp4.MP4Muxj;
import com.norvivex.libcapture.streaming.video.VideoStream;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The streams of one capture, built by SessionBuilder. The session name is the path prefix of
 * its recordings; the clip index counts the recordings started since SetClipin.
 */
public class Session {
	public static MLog Log = new MLog("Session", 2);

	public static String sSessionName = "";
	public static int sClipin = 0;

	public VideoStream mVideoStream;
	public MediaStream mAudioStream;
	public InetAddress mDestination;

	public static void SetSessionName(String name) {
		sSessionName = name;
	}

	public static String GetSessionName() {
		return sSessionName;
	}

	public static void SetClipin(int clipin) {
		sClipin = clipin;
	}

	public static int GetClipin() {
		return sClipin;
	}

	public void addVideoTrack(VideoStream stream) {
		mVideoStream = stream;
	}

	public void addAudioTrack(MediaStream stream) {
		mAudioStream = stream;
	}

	public VideoStream getVideoTrack() {
		return mVideoStream;
	}

	public MediaStream getAudioTrack() {
		return mAudioStream;
	}

	public void setDestination(InetAddress destination) {
		mDestination = destination;
	}

	public InetAddress getDestination() {
		return mDestination;
	}

	public boolean isStreaming() {
		return (mVideoStream != null && mVideoStream.isStreaming())
				|| (mAudioStream != null && mAudioStream.isStreaming());
	}

	/** The HRV (1) or LRV (2) muxer of the video stream's packetizer, or null. */
	public MP4Muxj GetMP4Mux(int type) {
		if (mVideoStream == null || mVideoStream.mPacketizer == null)
			return null;
		return type == MP4Muxj.MP4MUX_TYPE_HRV ? mVideoStream.mPacketizer.mp4muxHRV
				: type == MP4Muxj.MP4MUX_TYPE_LRV ? mVideoStream.mPacketizer.mp4muxLRV : null;
	}

	/** Prepares and starts every stream towards the destination; each start is a new clip. */
	public synchronized void start() throws IllegalStateException, IOException {
		String name = sSessionName + "_" + sClipin;
		for (MediaStream stream : new MediaStream[] {mVideoStream, mAudioStream}) {
			if (stream == null || stream.isStreaming())
				continue;
			if (stream.getDestination() == null)
				stream.setDestinationAddress(mDestination);
			stream.prepare(name);
			stream.start();
		}
		sClipin++;
		Log.v("=start clip " + name);
	}

	public synchronized void stop() {
		if (mVideoStream != null)
			mVideoStream.stop();
		if (mAudioStream != null)
			mAudioStream.stop();
	}

	/** Stops and releases every stream; the camera and recorder are freed. */
	public synchronized void flush() {
		if (mVideoStream != null)
			mVideoStream.release();
		if (mAudioStream != null)
			mAudioStream.release();
	}
}
