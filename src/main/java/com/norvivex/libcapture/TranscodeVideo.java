package com.norvivex.libcapture;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.norvivex.libcapture.api.ThreadHelper;
import com.norvivex.libcapture.streaming.mp4.VideoFrame;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Hardware-decoding transcoder (CaptureTransType.VT_HW_DEC): decodes the captured H.264 stream
 * and hands at most trans_fps decoded frames a second to the user callback as video (type 0),
 * pts in ms.
 */
public class TranscodeVideo extends ThreadHelper {
	public static final int TIMEOUT_USEC = 10000;
	public MLog Log = new MLog("TranscodeVideo", 2);

	public Context mContext;
	public NorvivexCaptureConfig mConfig;
	public NorvivexCaptureCallback mCallback;
	public ByteBuffer mHeader = null;
	public final LinkedBlockingQueue<VideoFrame> mFrames = new LinkedBlockingQueue<VideoFrame>(100);
	/** Frames with a smaller pts are not decoded. */
	public long mStartPts = 0;
	public long mLastOutputPts = -1;

	public TranscodeVideo(Context context, NorvivexCaptureConfig config, NorvivexCaptureCallback callback) {
		mContext = context;
		mConfig = config;
		mCallback = callback;
	}

	/** The codec config (SPS and PPS with start codes) the decoder starts from. */
	public synchronized void putSPSPPS(ByteBuffer sps_pps) {
		ByteBuffer b = sps_pps.duplicate();
		b.rewind();
		mHeader = ByteBuffer.allocate(b.remaining());
		mHeader.put(b);
		mHeader.rewind();
	}

	/** Queued frames beyond 100 are dropped. */
	public void putFrame(VideoFrame frame) {
		if (frame.pts >= mStartPts)
			mFrames.offer(frame);
	}

	public void start(int start_pts) {
		mStartPts = start_pts;
		start();
	}

	public void stop() {
		stop(2000);
		mFrames.clear();
	}

	@Override
	public void runt() {
		mLastOutputPts = -1;
		MediaCodec decoder = null;
		try {
			MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
					mConfig.getTransWidth(), mConfig.getTransHeight());
			synchronized (this) {
				if (mHeader != null)
					format.setByteBuffer("csd-0", mHeader.duplicate());
			}
			decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			decoder.configure(format, null, null, 0);
			decoder.start();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			long interval_ms = mConfig.getTransFps() > 0 ? (long) (1000 / mConfig.getTransFps()) : 0;
			VideoFrame pending = null;
			while (is_started()) {
				VideoFrame frame = pending != null ? pending : mFrames.poll(100, TimeUnit.MILLISECONDS);
				pending = null;
				if (frame != null) {
					int in = decoder.dequeueInputBuffer(TIMEOUT_USEC);
					if (in >= 0) {
						ByteBuffer input = decoder.getInputBuffers()[in];
						input.clear();
						ByteBuffer data = frame.buffer.duplicate();
						data.rewind();
						int size = Math.min(data.remaining(), input.remaining());
						data.limit(data.position() + size);
						input.put(data);
						decoder.queueInputBuffer(in, 0, size, frame.pts * 1000, 0);
					} else {
						pending = frame;
					}
				}
				int out = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
				if (out < 0)
					continue;
				long pts = info.presentationTimeUs / 1000;
				if (info.size > 0 && mCallback != null && (mLastOutputPts < 0 || pts - mLastOutputPts >= interval_ms)) {
					mLastOutputPts = pts;
					ByteBuffer output = decoder.getOutputBuffers()[out];
					output.position(info.offset);
					output.limit(info.offset + info.size);
					mCallback.onCaptureReceiveData(output, 0, info.size, pts);
				}
				decoder.releaseOutputBuffer(out, false);
			}
		} catch (Exception e) {
			Log.e("=runt " + e);
		} finally {
			if (decoder != null) {
				try {
					decoder.stop();
				} catch (IllegalStateException ignore) {
				}
				decoder.release();
			}
		}
	}
}
