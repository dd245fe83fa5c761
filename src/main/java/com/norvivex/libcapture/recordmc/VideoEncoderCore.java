package com.norvivex.libcapture.recordmc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.norvivex.libcapture.MLog;
import com.norvivex.libcapture.streaming.mp4.MP4Muxj;
import com.norvivex.libcapture.streaming.mp4.VideoFrame;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An H.264 MediaCodec encoder fed through its input Surface. Its output goes to the internal
 * callback as track 0 (or, for a transcoding encoder, to the user callback), and, when the
 * config names an output file, into an MP4 recording together with the audio AudioEncoderCore
 * hands it.
 */
public class VideoEncoderCore {
	public static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
	public static final int TIMEOUT_USEC = 10000;
	/** How many empty polls end a drain that waits for the end of stream. */
	public static final int EOS_TRIES = 20;
	public static MLog Log = new MLog("VideoEncoderCore", 2);

	public final TextureMovieEncoder.EncoderConfig mConfig;
	public MediaCodec mEncoder;
	public Surface mInputSurface;
	public final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	public int mBitRate;
	public MP4Muxj mMuxer = null;
	public int mAudioSampleRate = 0;

	public VideoEncoderCore(TextureMovieEncoder.EncoderConfig config) throws IOException {
		mConfig = config;
		mBitRate = config.mBitRate;
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, config.mWidth, config.mHeight);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, config.mBitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, config.mFrameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.mIFrameInterval);
		if (config.mConfig != null) {
			// adaptive (-1) leaves the encoder's own mode; its rate is steered through setBitrate
			if (config.mConfig.getVideoBitrateMode() >= 0)
				format.setInteger(MediaFormat.KEY_BITRATE_MODE, config.mConfig.getVideoBitrateMode());
			format.setInteger(MediaFormat.KEY_PROFILE, config.mConfig.getVideoAVCProfile());
		}
		Log.v("=VideoEncoderCore format " + format);

		mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
		mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mInputSurface = mEncoder.createInputSurface();
		mEncoder.start();

		if (config.mOutputFile != null) {
			mMuxer = new MP4Muxj(MP4Muxj.MP4MUX_TYPE_HRV, config.mContext);
			mMuxer.SetFile(config.mOutputFile.getPath());
			mMuxer.start(0);
		}
	}

	public Surface getInputSurface() {
		return mInputSurface;
	}

	/** bitrate in bit/s, applied to the running encoder. */
	public void setBitrate(int bitrate) {
		mBitRate = bitrate;
		Bundle params = new Bundle();
		params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
		mEncoder.setParameters(params);
		Log.v("=setBitrate " + bitrate);
	}

	/** Hands on all pending output; with endOfStream it first ends the input and waits for the end. */
	public void drainEncoder(boolean endOfStream) {
		if (endOfStream)
			mEncoder.signalEndOfInputStream();
		ByteBuffer[] outputs = mEncoder.getOutputBuffers();
		int emptyPolls = 0;
		while (true) {
			int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!endOfStream || ++emptyPolls >= EOS_TRIES)
					break;
			} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outputs = mEncoder.getOutputBuffers();
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				Log.v("=encoder output format " + mEncoder.getOutputFormat());
			} else if (index >= 0) {
				ByteBuffer data = outputs[index];
				if (mBufferInfo.size > 0) {
					data.position(mBufferInfo.offset);
					data.limit(mBufferInfo.offset + mBufferInfo.size);
					deliver(data, mBufferInfo);
				}
				mEncoder.releaseOutputBuffer(index, false);
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					break;
			}
		}
	}

	private void deliver(ByteBuffer data, MediaCodec.BufferInfo info) {
		if (mMuxer != null) {
			VideoFrame frame = new VideoFrame();
			frame.buffer = copy(data);
			frame.frame_size = info.size;
			frame.is_key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
			frame.pts = info.presentationTimeUs * 9 / 100; // 90 kHz
			mMuxer.putFrame(frame);
		}
		if (mConfig.mIsTranscoder) {
			if (mConfig.mCallback != null)
				mConfig.mCallback.onCaptureReceiveData(data, 0, info.size, info.presentationTimeUs);
		} else if (mConfig.mCallbackInternal != null) {
			mConfig.mCallbackInternal.onMediaCodecFrame(0, mConfig.mWidth, data, info);
		}
	}

	/** The AAC format of the audio encoder: its AudioSpecificConfig and rate go into the recording. */
	public void putAudioFormat(MediaFormat format) {
		if (mMuxer == null)
			return;
		mAudioSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		mMuxer.setSamplingRate(mAudioSampleRate);
		ByteBuffer csd = format.getByteBuffer("csd-0");
		if (csd != null && csd.limit() >= 2)
			mMuxer.setAudioConfig(((csd.get(0) & 0xFF) << 8) | (csd.get(1) & 0xFF));
	}

	/** One encoded AAC frame (1024 samples) for the recording. */
	public void putAudioFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		if (mMuxer == null || mAudioSampleRate == 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
			return;
		ByteBuffer b = buffer.duplicate();
		b.position(info.offset);
		b.limit(info.offset + info.size);
		mMuxer.putAudio(copy(b), info.presentationTimeUs * mAudioSampleRate / 1000000, 1024);
	}

	public void release() {
		if (mEncoder != null) {
			try {
				mEncoder.stop();
			} catch (IllegalStateException e) {
				Log.w("=release " + e);
			}
			mEncoder.release();
			mEncoder = null;
		}
		if (mMuxer != null) {
			mMuxer.stop();
			mMuxer = null;
		}
	}

	private static ByteBuffer copy(ByteBuffer data) {
		ByteBuffer b = ByteBuffer.allocate(data.remaining());
		b.put(data.duplicate());
		b.rewind();
		return b;
	}
}
