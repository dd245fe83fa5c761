package com.norvivex.libcapture.streaming;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.norvivex.libcapture.InternalDataCallback;
import com.norvivex.libcapture.NorvivexCaptureConfig;
import com.norvivex.libcapture.streaming.video.H264Stream;
import com.norvivex.libcapture.streaming.video.VideoQuality;

import java.io.IOException;

/**
 * Builds the Session of a capture from the settings given beforehand. Audio is captured by
 * AudioEncoderCore, so a session carries the video stream only.
 */
public class SessionBuilder {
	public static final int VIDEO_NONE = 0;
	public static final int VIDEO_H264 = 1;
	public static final int AUDIO_NONE = 0;
	public static final int AUDIO_AMRNB = 3;
	public static final int AUDIO_AAC = 5;

	private static volatile SessionBuilder sInstance;

	public Context mContext;
	public NorvivexCaptureConfig mConfig;
	public InternalDataCallback mCallback;
	public int mAudioEncoder = AUDIO_AAC;
	public int mVideoEncoder = VIDEO_H264;
	public VideoQuality mVideoQuality = VideoQuality.defaultVideoQuality.clone();
	public MediaProjectionManager mProjectionManager;
	public int mResultCode = -1;
	public Intent mResultData;

	public static SessionBuilder getInstance() {
		if (sInstance == null) {
			synchronized (SessionBuilder.class) {
				if (sInstance == null)
					sInstance = new SessionBuilder();
			}
		}
		return sInstance;
	}

	public SessionBuilder setContext(Context context) {
		mContext = context;
		return this;
	}

	public SessionBuilder setConfig(NorvivexCaptureConfig config) {
		mConfig = config;
		return this;
	}

	public NorvivexCaptureConfig getConfig() {
		return mConfig;
	}

	public SessionBuilder setInternalDataCallback(InternalDataCallback callback) {
		mCallback = callback;
		return this;
	}

	public SessionBuilder setAudioEncoder(int encoder) {
		mAudioEncoder = encoder;
		return this;
	}

	public SessionBuilder setVideoEncoder(int encoder) {
		mVideoEncoder = encoder;
		return this;
	}

	public SessionBuilder setVideoQuality(VideoQuality quality) {
		mVideoQuality = quality;
		return this;
	}

	public SessionBuilder setProjectionManager(MediaProjectionManager manager) {
		mProjectionManager = manager;
		return this;
	}

	public SessionBuilder setPermissionRequestResult(int resultCode, Intent data) {
		mResultCode = resultCode;
		mResultData = data;
		return this;
	}

	public Session build() throws IOException {
		Session session = new Session();
		if (mConfig.isCaptureVideo() && mVideoEncoder == VIDEO_H264) {
			H264Stream stream = new H264Stream(mConfig.getCameraFacing(), mContext);
			stream.setVideoQuality(mVideoQuality.clone());
			stream.setInternalDataCallback(mCallback);
			stream.setProjectionManager(mProjectionManager);
			stream.setResultCodeData(mResultCode, mResultData);
			session.addVideoTrack(stream);
		}
		return session;
	}
}
