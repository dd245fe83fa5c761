package com.norvivex.libcapture.recordmc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvivex.libcapture.InternalDataCallback;
import com.norvivex.libcapture.MLog;
import com.norvivex.libcapture.NorvivexCaptureCallback;
import com.norvivex.libcapture.NorvivexCaptureConfig;
import com.norvivex.libcapture.render.FullFrameRect;
import com.norvivex.libcapture.render.Texture2dProgram;

import java.io.File;
import java.io.IOException;

/**
 * Encodes a texture of the renderer's EGL context: on its own thread, in a context shared with
 * the renderer's, it draws each available frame into the input surface of a VideoEncoderCore.
 * Frames closer together than the set frame rate allows are skipped. The renderer of the
 * capture source (CameraSurfaceRenderer or OffscreenSurfaceRenderer) is told when a main or
 * secondary encoder starts and stops, so it can start and stop the audio.
 */
public class TextureMovieEncoder implements Runnable, Handler.Callback {
	public static MLog Log = new MLog("TextureMovieEncoder", 2);

	public static final int MSG_START_RECORDING = 0;
	public static final int MSG_STOP_RECORDING = 1;
	public static final int MSG_FRAME_AVAILABLE = 2;
	public static final int MSG_SET_TEXTURE_ID = 3;
	public static final int MSG_UPDATE_SHARED_CONTEXT = 4;
	public static final int MSG_SET_BITRATE = 5;
	public static final int MSG_QUIT = 6;

	public static class EncoderConfig {
		/** The MP4 recording, or null for none. */
		public final File mOutputFile;
		public final int mWidth;
		public final int mHeight;
		/** bit/s */
		public final int mBitRate;
		public final int mFrameRate;
		public final int mIFrameInterval;
		public final EGLContext mEglContext;
		public final Context mContext;
		public final NorvivexCaptureConfig mConfig;
		public final InternalDataCallback mCallbackInternal;
		public final NorvivexCaptureCallback mCallback;
		public final boolean mIsSecondary;
		/** The output goes to the user callback instead of the stream. */
		public final boolean mIsTranscoder;

		public EncoderConfig(File outputFile, int width, int height, int bitRate, int frameRate, int iFrameInterval,
							 EGLContext sharedEglContext, Context context, NorvivexCaptureConfig config,
							 InternalDataCallback callbackInternal, NorvivexCaptureCallback callback,
							 boolean isSecondary, boolean isTranscoder) {
			mOutputFile = outputFile;
			mWidth = width;
			mHeight = height;
			mBitRate = bitRate;
			mFrameRate = frameRate;
			mIFrameInterval = iFrameInterval;
			mEglContext = sharedEglContext;
			mContext = context;
			mConfig = config;
			mCallbackInternal = callbackInternal;
			mCallback = callback;
			mIsSecondary = isSecondary;
			mIsTranscoder = isTranscoder;
		}
	}

	/** Guards the ready state; the renderer latches new frames under it too. */
	public Object mReadyFence = new Object();
	public boolean mReady = false;
	public boolean mRunning = false;
	public Handler mHandler;

	public EncoderConfig mConfig;
	public VideoEncoderCore mVideoEncoder;
	public volatile int mTextureId = -1;
	/** frames per second; 0 takes every frame */
	public volatile int mFramerate = 0;
	public long mLastFrameNs = -1;
	public int mFrameNum = 0;

	public EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
	public EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
	public EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
	public FullFrameRect mFullScreen;

	/** Starts the encoder thread (once) and the recording on it. */
	public void startRecording(EncoderConfig config) {
		synchronized (mReadyFence) {
			while (mRunning && !mReady) {
				try {
					mReadyFence.wait();
				} catch (InterruptedException ie) {
					// keep waiting for the previous thread to end
				}
			}
			if (!mRunning) {
				mRunning = true;
				new Thread(this, "TextureMovieEncoder").start();
				while (!mReady) {
					try {
						mReadyFence.wait();
					} catch (InterruptedException ie) {
						// keep waiting for the thread
					}
				}
			}
			mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORDING, config));
		}
	}

	/** Ends the recording and the thread. */
	public void stopRecording() {
		synchronized (mReadyFence) {
			if (!mReady)
				return;
			mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_RECORDING));
			mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
			mReady = false;
		}
	}

	public boolean isRecording() {
		synchronized (mReadyFence) {
			return mRunning;
		}
	}

	public void updateSharedContext(EGLContext sharedContext) {
		send(MSG_UPDATE_SHARED_CONTEXT, 0, 0, sharedContext);
	}

	/** Encodes the frame the texture now holds, with the texture's transform and timestamp. */
	public void frameAvailable(SurfaceTexture st) {
		synchronized (mReadyFence) {
			if (!mReady)
				return;
		}
		float[] transform = new float[16];
		st.getTransformMatrix(transform);
		long timestamp = st.getTimestamp();
		if (timestamp == 0)
			timestamp = System.nanoTime();
		send(MSG_FRAME_AVAILABLE, (int) (timestamp >> 32), (int) timestamp, transform);
	}

	public void setTextureId(int id) {
		mTextureId = id;
	}

	/** bitrate in kbit/s */
	public void setBitrate(int bitrate) {
		send(MSG_SET_BITRATE, bitrate, 0, null);
	}

	public void setFramerate(int framerate) {
		mFramerate = framerate;
	}

	private void send(int what, int arg1, int arg2, Object obj) {
		synchronized (mReadyFence) {
			if (mReady)
				mHandler.sendMessage(mHandler.obtainMessage(what, arg1, arg2, obj));
		}
	}

	@Override
	public void run() {
		Looper.prepare();
		synchronized (mReadyFence) {
			mHandler = new Handler(Looper.myLooper(), this);
			mReady = true;
			mReadyFence.notifyAll();
		}
		Looper.loop();
		synchronized (mReadyFence) {
			mReady = mRunning = false;
			mHandler = null;
			mReadyFence.notifyAll();
		}
		notifyRenderer(2);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_START_RECORDING:
				handleStartRecording((EncoderConfig) msg.obj);
				break;
			case MSG_STOP_RECORDING:
				handleStopRecording();
				break;
			case MSG_FRAME_AVAILABLE:
				handleFrameAvailable((float[]) msg.obj, ((long) msg.arg1 << 32) | (msg.arg2 & 0xFFFFFFFFL));
				break;
			case MSG_UPDATE_SHARED_CONTEXT:
				handleUpdateSharedContext((EGLContext) msg.obj);
				break;
			case MSG_SET_BITRATE:
				if (mVideoEncoder != null)
					mVideoEncoder.setBitrate(msg.arg1 * 1000);
				break;
			case MSG_QUIT:
				Looper.myLooper().quit();
				break;
			default:
				return false;
		}
		return true;
	}

	private void handleStartRecording(EncoderConfig config) {
		if (mVideoEncoder != null)
			return;
		Log.d("=handleStartRecording " + config.mWidth + "x" + config.mHeight + " " + config.mBitRate + " bit/s");
		mConfig = config;
		mFramerate = config.mFrameRate;
		mLastFrameNs = -1;
		mFrameNum = 0;
		try {
			mVideoEncoder = new VideoEncoderCore(config);
		} catch (IOException e) {
			Log.e("=handleStartRecording " + e);
			return;
		}
		prepareEgl(config.mEglContext);
		notifyRenderer(0);
	}

	private void handleStopRecording() {
		if (mVideoEncoder == null)
			return;
		mVideoEncoder.drainEncoder(true);
		notifyRenderer(1);
		mVideoEncoder.release();
		mVideoEncoder = null;
		releaseEgl();
	}

	private void handleFrameAvailable(float[] transform, long timestampNs) {
		if (mVideoEncoder == null || mTextureId < 0)
			return;
		// A lowered frame rate drops the frames that come too soon; 3/4 of the period absorbs jitter.
		if (mFramerate > 0 && mLastFrameNs >= 0 && timestampNs - mLastFrameNs < 750_000_000L / mFramerate)
			return;
		mLastFrameNs = timestampNs;
		mVideoEncoder.drainEncoder(false);
		mFullScreen.drawFrame(mTextureId, transform);
		EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, timestampNs);
		EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
		mFrameNum++;
	}

	private void handleUpdateSharedContext(EGLContext sharedContext) {
		if (mVideoEncoder == null)
			return;
		releaseEgl();
		prepareEgl(sharedContext);
	}

	/** event 0 started, 1 stopped, 2 quit; the transcoding encoder does not count. */
	private void notifyRenderer(int event) {
		if (mConfig == null || mConfig.mIsTranscoder)
			return;
		boolean offscreen = mConfig.mConfig != null
				&& mConfig.mConfig.getCaptureSource() == NorvivexCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val();
		if (offscreen && OffscreenSurfaceRenderer.sVDSRender != null) {
			OffscreenSurfaceRenderer r = OffscreenSurfaceRenderer.sVDSRender;
			if (event == 0) r.onVideoEncoderStarted(mVideoEncoder);
			else if (event == 1) r.onVideoEncoderStopped(mVideoEncoder);
			else r.onVideoEncoderQuit();
		} else if (!offscreen && CameraSurfaceRenderer.sCSRenderer != null) {
			CameraSurfaceRenderer r = CameraSurfaceRenderer.sCSRenderer;
			if (event == 0) r.onVideoEncoderStarted(mVideoEncoder);
			else if (event == 1) r.onVideoEncoderStopped(mVideoEncoder);
			else r.onVideoEncoderQuit();
		}
	}

	private void prepareEgl(EGLContext sharedContext) {
		mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1);
		int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		EGL14.eglChooseConfig(mEGLDisplay, attribs, 0, configs, 0, 1, numConfigs, 0);
		mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0],
				sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT,
				new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
		mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mVideoEncoder.getInputSurface(),
				new int[] {EGL14.EGL_NONE}, 0);
		EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
		mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT, "", ""));
	}

	private void releaseEgl() {
		if (mFullScreen != null) {
			mFullScreen.release(true);
			mFullScreen = null;
		}
		if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
			EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
			EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
			mEGLDisplay = EGL14.EGL_NO_DISPLAY;
			mEGLContext = EGL14.EGL_NO_CONTEXT;
			mEGLSurface = EGL14.EGL_NO_SURFACE;
		}
	}
}
