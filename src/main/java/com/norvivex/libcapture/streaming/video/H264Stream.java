package com.norvivex.libcapture.streaming.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Base64;

import com.norvivex.libcapture.streaming.mp4.MP4Config;
import com.norvivex.libcapture.streaming.mp4.MP4Muxj;
import com.norvivex.libcapture.streaming.rtp.H264Packetizer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The H.264 video stream of a session. Its parameter sets are learnt by encoding one blank frame
 * at the stream's quality, and are sent by its packetizer and described in its SDP.
 */
public class H264Stream extends VideoStream {
	public MP4Config mMP4Config;

	public H264Stream(int cameraId, Context context) throws IOException {
		super(cameraId, context);
		mVideoEncoder = MediaRecorder.VideoEncoder.H264;
		mPacketizer = new H264Packetizer();
	}

	@Override
	public synchronized String generateSessionDescription() throws IllegalStateException, IOException {
		if (mMP4Config == null || mQualityHasChanged)
			mMP4Config = probeParameterSets(mQuality);
		((H264Packetizer) mPacketizer).mconfig = mMP4Config;
		mPacketizer.mbitrate = mQuality.bitrate;
		return "m=video " + mRtpPort + " RTP/AVP 96\r\n"
				+ "a=rtpmap:96 H264/90000\r\n"
				+ "a=fmtp:96 packetization-mode=1;profile-level-id=" + mMP4Config.getProfileLevel()
				+ ";sprop-parameter-sets=" + mMP4Config.getB64SPS() + "," + mMP4Config.getB64PPS() + ";\r\n";
	}

	/** Encodes a black frame and takes the SPS and PPS from the encoder's codec config. */
	public static MP4Config probeParameterSets(VideoQuality quality) throws IOException {
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, quality.resX, quality.resY);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, quality.bitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, quality.framerate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		byte[] sps = null, pps = null;
		try {
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int frameSize = quality.resX * quality.resY * 3 / 2;
			boolean queued = false;
			for (int tries = 0; tries < 50 && (sps == null || pps == null); tries++) {
				if (!queued) {
					int in = encoder.dequeueInputBuffer(10000);
					if (in >= 0) {
						ByteBuffer buf = encoder.getInputBuffers()[in];
						buf.clear();
						int n = Math.min(frameSize, buf.remaining());
						buf.put(new byte[n]);
						encoder.queueInputBuffer(in, 0, n, 0, 0);
						queued = true;
					}
				}
				int out = encoder.dequeueOutputBuffer(info, 10000);
				if (out < 0)
					continue;
				ByteBuffer buf = encoder.getOutputBuffers()[out];
				byte[] data = new byte[info.size];
				buf.position(info.offset);
				buf.get(data);
				for (byte[] nal : MP4Muxj.nalUnits(data)) {
					if ((nal[0] & 0x1F) == 7) sps = nal;
					else if ((nal[0] & 0x1F) == 8) pps = nal;
				}
				encoder.releaseOutputBuffer(out, false);
			}
		} finally {
			try {
				encoder.stop();
			} catch (IllegalStateException ignore) {
			}
			encoder.release();
		}
		if (sps == null || pps == null || sps.length < 4)
			throw new IOException("The H.264 encoder gave no SPS/PPS");
		return new MP4Config(Base64.encodeToString(sps, Base64.NO_WRAP), Base64.encodeToString(pps, Base64.NO_WRAP),
				String.format("%02x%02x%02x", sps[1], sps[2], sps[3]));
	}
}
