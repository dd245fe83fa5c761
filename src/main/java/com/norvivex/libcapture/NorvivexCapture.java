/*
 * A FrameLayout that opens a capture session from camera, screen or an offscreen renderer,
 * previews it in a GLSurfaceView, and forwards the encoded video and audio to a streaming worker
 * and an optional transcoding worker. open() configures the SessionBuilder singleton, builds the
 * session and waits for the first layout pass before creating the GL view. The renderer reports
 * surface readiness through InternalDataCallback; captureHandler moves that report onto its own
 * looper, where cameraSurfaceReady prepares the preview and restarts recording if start() was
 * already called. Encoded frames reach onMediaCodecFrame, onMediaFrameVideo and onMediaFrameAudio,
 * which rebase their timestamps and queue them into StreamThread. StreamThread interleaves the two
 * queues by pts, and its AdaptiveBitrateControl retunes the renderers' bitrate and frame rate.
 * State changes and errors reach captureCallback as CaptureNotifyCodes values.
 */
package com.norvivex.libcapture;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.norvivex.libcapture.api.ThreadHelper;
import com.norvivex.libcapture.recordmc.AudioEncoderCore;
import com.norvivex.libcapture.recordmc.CameraSurfaceRenderer;
import com.norvivex.libcapture.recordmc.OffscreenSurfaceRenderer;
import com.norvivex.libcapture.streaming.Session;
import com.norvivex.libcapture.streaming.SessionBuilder;
import com.norvivex.libcapture.streaming.mp4.AudioPacket;
import com.norvivex.libcapture.streaming.mp4.MP4Muxj;
import com.norvivex.libcapture.streaming.mp4.VideoFrame;
import com.norvivex.libcapture.streaming.video.VideoQuality;
import com.norvivex.libcapture.streaming.video.VideoStream;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NorvivexCapture extends FrameLayout
        implements SurfaceTexture.OnFrameAvailableListener,SurfaceHolder.Callback,InternalDataCallback {

	/**
	 * Integer codes passed to NorvivexCaptureCallback.onCaptureStatus. forValue maps a code back
	 * to its constant and returns null for a value no constant holds.
	 */
	static public enum CaptureNotifyCodes {
		CAP_OPENED(100),
		CAP_STARTED(101),
		CAP_STOPPED(102),
		CAP_CLOSED(103),
		CAP_ERROR(104),
		CAP_TIME(105),
		CAP_SURFACE_CREATED(106),
		CAP_SURFACE_DESTROYED(107),
		CAP_PREVIEW_START_FAILED(108),
		CAP_SURFACE_CHANGED(109);

		/**
		 * Filled by the static block below. An enum's static initializers run after all of its
		 * constants are built, so values() is complete by then.
		 */
		static public final Map<Integer, CaptureNotifyCodes> typesByValue = new HashMap<Integer, CaptureNotifyCodes>();
		public static CaptureNotifyCodes forValue(int value) {
			return typesByValue.get(Integer.valueOf(value));
		}
		public static int forType(CaptureNotifyCodes ct) {
			return ct.value;
		}

		public final int value;
		CaptureNotifyCodes(int value) {
			this.value = value;
		}

		static {
			for (CaptureNotifyCodes type : CaptureNotifyCodes.values()) {
				typesByValue.put(Integer.valueOf(type.value), type);
			}
		}
	}
	/**
	 * Lifecycle of the view as tracked by setState. open() goes Opening to Opened (or back to
	 * Closed on failure), start() moves to Started, stop() to Stopped, and close() goes through
	 * Closing to Closed.
	 */
	static public enum CaptureState {
		Opening(0),
		Opened(1),
		Started(2),
		Paused(3),
		Stopped(4),
		Closing(5),
		Closed(6);

		public final int value;
		CaptureState(int value) {
			this.value = value;
		}

		/**
		 * Reverse lookup filled once in the static block, the same way as in CaptureNotifyCodes.
		 */
		public static final Map<Integer, CaptureState> typesByValue = new HashMap<Integer, CaptureState>();
		public static CaptureState forValue(int value) {
			return typesByValue.get(Integer.valueOf(value));
		}
		public static int forType(CaptureState ct) {
			return ct.value;
		}

		static {
			for (CaptureState type : CaptureState.values()) {
				typesByValue.put(Integer.valueOf(type.value), type);
			}
		}
	}

	/**
	 * When set before construction or open(), initCameraDefaults returns at once and leaves the
	 * config's supported-resolution list unchanged.
	 */
	public static boolean DISABLE_CAMERA;

	public static final int FILTER_NONE = 0;
	public static final int FILTER_BLACK_WHITE = 1;
	public static final int FILTER_BLUR = 2;
	public static final int FILTER_SHARPEN = 3;
	public static final int FILTER_EDGE_DETECT = 4;
	public static final int FILTER_EMBOSS = 5;

	// A handler object, used for deferring UI operations.
	public NorvivexCaptureHandler captureHandler;

	public final static String TAG = "NorvivexCapture";

	static public final String NORVIVEX_CAPTURE_LIB_VERSION = "1.0.10";

	// for internal use only
	static public final int SOURCE_AUDIO_PUSH = 0xAB;

	/**
	 * One audio share for the whole process, created lazily by the six-argument startAudioShare.
	 * Every static audio-share accessor returns -1 while it is null.
	 */
	static public NorvivexCaptureAudioShare mAudioShare;

	/**
	 * Message kinds carried in Message.arg1, not Message.what, and switched on in
	 * NorvivexCaptureHandler.handleMessage.
	 */
	static public final int MSG_SET_SURFACE_TEXTURE = 1242;
	static public final int MSG_APP_REC_STATE_START = 1243;
	static public final int MSG_SET_SURFACE_TEXTURE_CHANGED = 1244;

	public static MLog Log;
	static public final boolean VERBOSE = false;
	static public final boolean VERBOSE_FRAME = false;

    /**
     * Level handed to the MLog instance that the constructor creates.
     */
    static public final int LOG_LEVEL = 2;

	public NorvivexCaptureCallback captureCallback = null;
	public NorvivexCaptureConfig captureConfig = null;

	public boolean isCaptureWindow = true;

	public CaptureState captureState = CaptureState.Closed;

	public GLSurfaceView surfaceView = null;
	public CameraSurfaceRenderer surfaceRenderer = null;
	public OffscreenSurfaceRenderer offscreenRenderer = null;

	/**
	 * Preview size handed to the renderer. cameraSurfaceReady sets it from the view, swapped for
	 * non-zero orientation, and onResume and stopCameraRecord apply it again.
	 */
	public int surfaceWidth = 0, surfaceHeight = 0;
	public boolean isSurfaceReady = false;
	public boolean isSurfacePaused = false;

	public Context context;

	public Session cameraSession;

	/**
	 * Codec config bytes taken from the encoder's config buffer. While it is null,
	 * onMediaCodecFrame drops video frames. stopCameraRecord clears it when the state is not
	 * Started, so a new session waits for a new config buffer.
	 */
	public ByteBuffer videoHeader = null;
	public boolean isVideoEnable = true;

	public AudioEncoderCore audioCapture = null;

	/**
	 * ptsStart and ptsStartAudio use 0 to mean "not fixed yet" and -1 in continue-pts mode. They
	 * are reset by startCameraRecord and set by the first frame forwarded to a worker.
	 */
	public long ptsStart = 0, ptsStartSec = 0, ptsStartAudio = 0;

	/**
	 * Milliseconds since timeStart, taken from SystemClock.elapsedRealtime and refreshed at most
	 * every 500 ms from onMediaCodecFrame.
	 */
	public long timeDuration = 0; // video duration
	public long timeStart, timeStartStat;  //for real time calc
	public StreamThread streamThread = null;
	/**
	 * -1 until the first connection attempt. After that it mirrors the last result StreamThread
	 * saw, where 0 is treated as success.
	 */
	public int streamStatus = -1;

	public TranscodeVideo transThread = null;

    /**
     * Used only when the capture source is PP_MODE_VIRTUAL_DISPLAY. The caller must set these
     * before open(), because loadDefaults passes them to the SessionBuilder.
     */
    public MediaProjectionManager projectionManager = null;
    public int permissionRequestResult = -1;
    public Intent permissionRequestData = null;
	public NorvivexCapture.CaptureState getState() {
		return captureState;
	}

	public int getStreamStatus() {
		return streamStatus;
	}
	public long getDuration() {
		return timeDuration;   //current session duration
	}

	/**
	 * Delegates with is_capture_window true, so open() will create the preview surface inside this
	 * layout.
	 */
	public NorvivexCapture(Context context, AttributeSet attrs) {
		this(context, attrs, true);
	}

	public NorvivexCaptureConfig getConfig() {
		return captureConfig;
	}

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

	/**
	 * Returns null until the layout callback registered by open() has created the renderer. That
	 * happens after open() has returned.
	 */
	public Surface getSurface() {
		if (surfaceRenderer == null)
			return null;

		return surfaceRenderer.getSurface();
	}

	/**
	 * MLog.app is assigned before the logger is built. setState(Closed) fires no callback, because
	 * no callback is set yet and the state already equals Closed. The handler is created here, so
	 * it binds to the looper of the thread that constructs the view.
	 */
	public NorvivexCapture(Context context, AttributeSet attrs, boolean is_capture_window) {
		super(context, attrs);

		MLog.app = context;
		Log = new MLog(TAG,LOG_LEVEL);

		Log.v("=>NorvivexCapture context="+context+", attr="+attrs+" is_window="+is_capture_window);

		this.context=context;
		captureConfig = new NorvivexCaptureConfig();
		initCameraDefaults();
		isCaptureWindow = is_capture_window;
		setState(CaptureState.Closed);

		captureHandler = new NorvivexCaptureHandler();
	}

    /**
     * Fills the config's supported-resolution list from the CamcorderProfile entries of cam_id,
     * largest first. 320x240 and 176x144 are added in every case. For example, a camera with 1080P
     * and 720P profiles yields 1920x1080, 1280x720, 320x240, 176x144. Nothing happens when the
     * camera is disabled, the source is a surface, or video capture is off.
     */
    private void initCameraDefaults() {
		if (DISABLE_CAMERA)
			return;

		if (captureConfig.getCaptureSource() == NorvivexCaptureConfig.CaptureSources.PP_MODE_SURFACE.val() )  // camera not used here
			return;

		if (!captureConfig.isCaptureVideo()  )
			return;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int cam_id = 0;
        int cameras = android.hardware.Camera.getNumberOfCameras();
        for(int i = 0; i < cameras; i++) {
            android.hardware.Camera.getCameraInfo(i, cameraInfo);

            if (cameras == 1 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {  // single front camera only
                cam_id = i;
                break;
            }
        }
        ArrayList<NorvivexCaptureConfig.CaptureVideoResolution> rl = new ArrayList<NorvivexCaptureConfig.CaptureVideoResolution>();
                if (CamcorderProfile.hasProfile(cam_id, CamcorderProfile.QUALITY_2160P) )
                    rl.add(NorvivexCaptureConfig.CaptureVideoResolution.VR_3840x2160);
                if (CamcorderProfile.hasProfile(cam_id, CamcorderProfile.QUALITY_1080P)  )
                    rl.add(NorvivexCaptureConfig.CaptureVideoResolution.VR_1920x1080);
                if (CamcorderProfile.hasProfile(cam_id, CamcorderProfile.QUALITY_720P)  )
                    rl.add(NorvivexCaptureConfig.CaptureVideoResolution.VR_1280x720);
                if (CamcorderProfile.hasProfile(cam_id, CamcorderProfile.QUALITY_480P)  ) {
                    rl.add(NorvivexCaptureConfig.CaptureVideoResolution.VR_720x480);
                    rl.add(NorvivexCaptureConfig.CaptureVideoResolution.VR_640x480);
                }
                rl.add(NorvivexCaptureConfig.CaptureVideoResolution.VR_320x240);
                rl.add(NorvivexCaptureConfig.CaptureVideoResolution.VR_176x144);
                captureConfig.setVideoSupportedRes(rl);

                // Built only for the log line below.
                String slist = "";
                for(NorvivexCaptureConfig.CaptureVideoResolution r : rl)  {
                    slist += " "+captureConfig.getVideoWidth(r)+"x"+captureConfig.getVideoHeight(r)+";";
                }
                Log.v("=initCameraDefaults VideoSupportedRes2="+slist);
    }

	/**
	 * Pushes encoder choice, video quality, this callback and the config into the SessionBuilder
	 * singleton. It must run before SessionBuilder.build() in open(). The config bitrate is
	 * multiplied by 1000 for VideoQuality, so 2000 becomes 2,000,000.
	 */
	private void loadDefaults() {
		// Default audio encoder, older systems get another one
		int defaultAudioEncoder;
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			defaultAudioEncoder = SessionBuilder.AUDIO_AMRNB;
		else
			defaultAudioEncoder = SessionBuilder.AUDIO_AAC;
		// Default video encoder
		int defaultVideoEncoder = SessionBuilder.VIDEO_H264;
		VideoQuality videoQuality = new VideoQuality(
                captureConfig.getVideoWidth(),
                captureConfig.getVideoHeight(),
                captureConfig.getVideoFramerate(),
                captureConfig.getVideoBitrate()*1000,
                captureConfig.getVideoOrientation());
		Log.v("=loadDefaults videoQuality.orient="+videoQuality.orientation);
		// Configures the SessionBuilder
        SessionBuilder.getInstance()
                .setContext(context)
                .setConfig(captureConfig)
                .setInternalDataCallback(this)
                .setAudioEncoder(defaultAudioEncoder)
                .setVideoEncoder(defaultVideoEncoder)
        .setVideoQuality(videoQuality);

		// Virtual-display capture needs the projection manager and the permission result that the
		// caller stored on this view.
		if (captureConfig.getCaptureSource() == NorvivexCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
			SessionBuilder.getInstance().setProjectionManager(projectionManager);
			SessionBuilder.getInstance().setPermissionRequestResult(permissionRequestResult,permissionRequestData);
		}
	}

	public synchronized int open(NorvivexCaptureConfig config,NorvivexCaptureCallback captcb){
		return open(config, captcb, true);
	}
	/**
	 * Returns 0 on success and -1 when building the session throws IOException, in which case the
	 * state goes back to Closed. A null config keeps the current captureConfig. Resolutions are
	 * probed again because the new config may change the source or the video flag. The GL view is
	 * created later, on the first layout pass.
	 */
	public synchronized int open(NorvivexCaptureConfig config,NorvivexCaptureCallback captcb, boolean is_capture_window){
		isCaptureWindow = is_capture_window;
		Log.i("=>open " + this);
		setState(CaptureState.Opening);
		if (config != null) {
            captureConfig = new NorvivexCaptureConfig(config);
        }
		initCameraDefaults();
		captureConfig.print();
		captureCallback = captcb;
		loadDefaults();

		if (isCaptureWindow)
		{
			// The view's size is unknown until layout, so surface setup waits for the first global
			// layout. The listener removes itself, so it runs only once per open().
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					getViewTreeObserver().removeGlobalOnLayoutListener(this);

					int srcW = NorvivexCapture.this.getMeasuredWidth();
					int srcH = NorvivexCapture.this.getMeasuredHeight();
					boolean is_land = false;
					int cfg_orient = getResources().getConfiguration().orientation;
					if (cfg_orient == Configuration.ORIENTATION_PORTRAIT) {
						is_land = false;
					} else {
						is_land = true;
					}
					Log.i("=open OnGlobalLayoutListener srcW=" + srcW + " srcH=" + srcH + " orient land=" + is_land + " captureConfig.getVideoOrientation()="+captureConfig.getVideoOrientation());

					// Makes the measured size follow the requested video orientation. For example,
					// a portrait screen measuring 1080x1920 with orientation 0 becomes srcW=1920,
					// srcH=1080.
					if ((srcW != 0 && srcH != 0)) {
						if (captureConfig.getVideoOrientation() == 0 && !is_land) {// 0 = portrait 1 = landscape
							int t = srcW;
							srcW = srcH;
							srcH = t;
						} else if (captureConfig.getVideoOrientation() != 0 && is_land) {// 0 = portrait 1 = landscape
							int t = srcW;
							srcW = srcH;
							srcH = t;
						}
					}  else  {   // video without preview case
						// Both sizes zero means there is no preview area, so the video size is
						// used. If only one is zero, it takes the other's value, which gives a
						// square.
						if (srcW == 0 && srcH == 0) {
							srcW = captureConfig.getVideoWidth();
							srcH = captureConfig.getVideoHeight();
						} else {
							if (srcW <= 0)
								srcW = srcH;
							if (srcH <= 0)
								srcH = srcW;
						}
						Log.i("=open OnGlobalLayoutListener 4 change srcW=" + srcW + " srcH=" + srcH + " orient land=" + is_land + " captureConfig.getVideoOrientation()="+captureConfig.getVideoOrientation());
					}

					int baseW = captureConfig.getVideoWidth();
					int baseH = captureConfig.getVideoHeight();
					Log.i("=open surface aspect preview baseW="+baseW+" baseH="+baseH);

					// baseap is the video aspect ratio and srcd the view's. Both are compared as
					// width over height.
					double dbaseW = (double) baseW;
					double dbaseH = (double) baseH;
					double baseap =  dbaseW/dbaseH;

					double srcd =  (double)srcW/(double)srcH;

					surfaceView = new GLSurfaceView(context);

					if (captureConfig.isCameraSurfaceOnTop()) {
						surfaceView.setZOrderOnTop(true);
					}

					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
					// Fits the view into the video aspect ratio. Example: video 1280x720 (aspect
					// about 1.778) and src 2000x1000 (aspect 2.0) give newW = (int)(1000*1.778) =
					// 1777 and a horizontal margin of (2000-1777)/2 = 111 on each side. A narrower
					// src keeps its width and gets newH = srcW/baseap instead.
					if (captureConfig.getPreviewScaleType() > 0) {
						int newW = srcW;
						int newH = srcH;

						if (srcd > baseap) {
							newW = (int) ((double) srcH * baseap);
						} else {
							newH = (int) ((double) srcW / baseap);
						}

						lp.width = newW;
						lp.height = newH;
						lp.gravity = Gravity.CENTER;

						lp.setMargins((srcW - newW) / 2, 0, (srcW - newW) / 2, 0);

						Log.i("=open surface aspect newW=" + newW + " newH=" + newH);
					}

					// In offscreen mode the GL view is not added and gets no renderer. Frames then
					// come from offscreenRenderer.
					if (captureConfig.getCaptureSource() != NorvivexCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
						addView(surfaceView, lp);

						Log.d("=open surfaceView=" + surfaceView);

						// GLES 2.0 context. With RENDERMODE_WHEN_DIRTY, a frame is drawn only when
						// requestRender is called, and onFrameAvailable does that for each camera
						// frame.
						surfaceView.setEGLContextClientVersion(2);
						surfaceRenderer = new CameraSurfaceRenderer(context, captureConfig,NorvivexCapture.this,captureCallback);
						surfaceView.setRenderer(surfaceRenderer);
						surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
					}
				}

			});
		}

		Log.i("=open: capture source: " + captureConfig.getCaptureSource());
		// The offscreen renderer is created at once, unlike the windowed renderer, which waits for
		// layout.
		if (captureConfig.getCaptureSource() == NorvivexCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
			offscreenRenderer = new OffscreenSurfaceRenderer(context, captureConfig,this,captureCallback);
		}

        try {
			cameraSession = SessionBuilder.getInstance().build();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("<=open err -1" + this);
			setState(CaptureState.Closed);
			return -1;
		}

		// Created here but started only by start(). Below API 18, startCameraRecord replaces it
		// with a fresh encoder.
		if (captureConfig.isCaptureAudio())
			audioCapture = new AudioEncoderCore(context,captureConfig,NorvivexCapture.this,captureCallback);

		setState(CaptureState.Opened);
		Log.i("<=open " + this);
		return 0;
	}

	/**
	 * Does nothing when already Closed. stopCameraRecord returns early in Closing or Closed, so it
	 * has to run before setState(Closing). The workers are stopped next, then the audio encoder,
	 * view, offscreen renderer and session are released. Neither Closing nor Closed sends a status
	 * callback.
	 */
	public synchronized void close(){
		if (getState() == CaptureState.Closed)
			return;
		Log.i("=>close");

		stopCameraRecord(false);
		if (streamThread != null)
			streamThread.stop(10000);
		if (transThread != null)
			transThread.stop();
		setState(CaptureState.Closing);

		if (audioCapture != null) {
            audioCapture.release();
		    audioCapture = null;
		}

		if (surfaceView != null)
		{
			removeView(surfaceView);
			surfaceView = null;
		}

		if (offscreenRenderer != null) {
			offscreenRenderer.Close();
			offscreenRenderer = null;
		}

		if(cameraSession != null)
			cameraSession.flush();

		if (projectionManager != null) {
			projectionManager = null;
		}

		setState(CaptureState.Closed);
		System.gc();
		Log.i("<=close");
	}

	/**
	 * Calls back only when the state actually changes, and only for Opened, Started and Stopped.
	 * Every other state changes silently.
	 */
	private void setState(NorvivexCapture.CaptureState state){
		boolean toCb = captureState != state;
		captureState = state;
		if (toCb && captureCallback != null) {
			switch (captureState) {
				case Opened:	{
					captureCallback.onCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_OPENED));
					break;
				}
				case Started:	{
					captureCallback.onCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_STARTED));
					break;
				}
				case Stopped:	{
					captureCallback.onCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_STOPPED));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * If the surface is not ready yet, startCameraRecord returns without recording. The state
	 * still becomes Started, so cameraSurfaceReady later sees Started and starts recording then.
	 * Nothing happens unless streaming or transcoding is enabled.
	 */
	public void start(){
		synchronized(this) {
			if (getState() == CaptureState.Started)
				return;
			Log.i("=>start");

			// Below API 18 the video orientation is forced to 0 before the session starts.
			if(Build.VERSION.SDK_INT < MNEW_VERSION)
				captureConfig.setVideoOrientation(0); //normal orient

			if (!captureConfig.isStreaming() && !captureConfig.isTranscoding()) {
				Log.e("<=start captureConfig all stopped");
				return;
			}

			captureConfig.getCaptureSource();
			NorvivexCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val();

			if (audioCapture != null) {
				audioCapture.start();
			}

			captureConfig.isStreaming();

			startCameraRecord();
			setState(CaptureState.Started);
			Log.i("<=start isS=" + captureConfig.isStreaming());
		}
	}

	/**
	 * The state is set to Stopped first, so stopCameraRecord sees a non-Started state and also
	 * stops the workers and clears videoHeader. Passing the current isCameraPreview means that on
	 * API 18+ the preview is not reconfigured.
	 */
	public synchronized void stop(){
		if (getState() == CaptureState.Closing || getState() == CaptureState.Closed)
			return;
		Log.i("=>stop");

		setState(CaptureState.Stopped);

		stopCameraRecord(isCameraPreview);

		if (audioCapture != null) {
			audioCapture.release();
		}

		Log.i("<=stop");
	}

	/**
	 * Read by StreamThread on each loop pass. While it is false, video is not sent. When it turns
	 * true again, video resumes only at the next key frame.
	 */
	public void setVideoEnable(boolean enable) {
		isVideoEnable = enable;
	}

	public boolean isVideoEnable()
	{
		return isVideoEnable;
	}
	
	/**
	 * The three SurfaceHolder callbacks only log. The GL view's own renderer drives the surface.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width,
			int height) {
		Log.d("=surfaceChanged holder="+surfaceholder+" format="+format+" width="+width+" height="+height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		Log.d("=surfaceCreated holder="+surfaceholder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d("=surfaceDestroyed holder="+surfaceholder);
	}

	/**
	 * Runs for each new camera frame. With a GL view it only asks the GL thread to draw. In
	 * offscreen mode the texture is latched here with updateTexImage before the renderer is told
	 * that a frame is ready.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		if (surfaceView != null)
			surfaceView.requestRender();
		else if (offscreenRenderer != null) {
			offscreenRenderer.getSurfaceTexture().updateTexImage();
			offscreenRenderer.FrameAvailable();
		}
	}

	/**
	 * isSurfacePaused makes StreamThread treat video as off. It also makes a queued restart report
	 * CAP_SURFACE_DESTROYED instead of recording. The renderer's own pause runs as an event on the
	 * GL thread.
	 */
	public void onPause() {
		Log.i("=>onPause");
		isSurfacePaused = true;
		if (surfaceView != null && surfaceRenderer != null) {
			surfaceView.queueEvent(new Runnable() {

				@Override
				public void run() {
					surfaceRenderer.onPause();
				}
			});
			surfaceView.onPause();
		}
		Log.i("<=onPause");
	}

	/**
	 * The GL view is resumed first, so its thread can run the queued event that applies the
	 * preview size last saved by cameraSurfaceReady again.
	 */
	public void onResume()
	{
		Log.i("=>onResume");
		isSurfacePaused = false;
		if (surfaceView != null && surfaceRenderer != null) {
			surfaceView.onResume();
			surfaceView.queueEvent(new Runnable() {
				@Override
				public void run() {
					surfaceRenderer.setCameraPreviewSize(surfaceWidth, surfaceHeight);
				}
			});
		}
		Log.i("<=onResume");
	}

	public void onStart() {
		Log.i("=>onStart");
		isSurfacePaused = false;
		Log.i("<=onStart");
	}

	/**
	 * Stops recording with the preview off. When stopCameraRecord gets past its early returns,
	 * this ends in a CAP_SURFACE_DESTROYED callback.
	 */
	public void onStop() {
		Log.i("=>onStop");
		isSurfacePaused = true;
		stopCameraRecord(false);
		Log.i("<=onStop");
	}


	public void onDestroy()
	{
		Log.i("=>onDestroy");
		close();
		Log.i("<=onDestroy");
	}

	/**
	 * Guard that keeps startCameraRecord from starting twice. It is set when recording starts or
	 * the first frame is forwarded, and cleared by stopCameraRecord and before each forced
	 * restart.
	 */
	public boolean isCameraRecord = false;
	private boolean isCameraRec() {
		return isCameraRecord;
	}

	/**
	 * Seconds of video at the configured bitrate that fit in Integer.MAX_VALUE bytes, doubled and
	 * then cut to 95 percent. Example: config 2000 gives 2,000,000 bit/s = 250,000 bytes/s,
	 * 2147483647/250000 = 8589, times 2 = 17178, /100 = 171, times 95 = 16245 seconds. Only
	 * onUpdateDuration reads the result, and only below API 18.
	 */
	public void calc_max_duration_for_restart() {
		int Vbitrate = captureConfig.getVideoBitrate()*1000; //bitrate
		MAX_DURATION_RESTART_SEC = ((long)(Integer.MAX_VALUE) / ((long)(Vbitrate)/8L)) * 2L / 100L * 95L ;
		Log.i("=calc_max_duration_for_restart MAX_DURATION_RESTART_SEC="+MAX_DURATION_RESTART_SEC+" Vbitrate="+Vbitrate);
	}

    /**
     * Static, so every instance shares the last value calc_max_duration_for_restart computed. It
     * starts at one hour.
     */
    public static long MAX_DURATION_RESTART_SEC = 60*60;
    /**
     * -1 means the video clock offset has not been measured yet. onMediaCodecFrame measures it on
     * the first non-zero video pts after startCameraRecord.
     */
    public long m_video_timeshift = -1;
    public long m_apts_prev = 0;
    public Boolean m_is_aac = null; // cached: is the audio format AAC

    /**
     * API level that separates the two recording paths. From 18 up the renderers encode. Below it
     * the session is started on a loopback destination and restarted by duration.
     */
    public static final int MNEW_VERSION = 18;

	/**
	 * Returns a path prefix under the app's external files directory, "SESSION_" plus a
	 * yyyyMMdd_HHmmss local timestamp, with no extension. Returns null only when the subdirectory
	 * is missing and cannot be created. A failed mkdirs is accepted if the directory exists by
	 * then.
	 */
	public static String getOutputSessionName(Context context,String subdir) {
		File externalFilesDir = new File(
				context.getExternalFilesDir(null),
				subdir);

		if (!externalFilesDir.exists()) {
			if (!externalFilesDir.mkdirs()) {
				if(!externalFilesDir.isDirectory()) {
					Log.e("failed to create directory");
					return null;
				}
			}
		}

		String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String filename = externalFilesDir.getPath() + File.separator
				+ "SESSION_"+timestamp;
		return filename;
	}

	/**
	 * Nothing happens when Closed, when already recording, or when video is wanted but the surface
	 * is not ready. Otherwise it resets the timers and pts bases, names the session, and creates
	 * or drops the workers to match the config. It then starts the encoders: the renderers on API
	 * 18+, or the loopback session plus a fresh audio encoder below that.
	 */
	private synchronized void startCameraRecord()
	{

		if (getState() == CaptureState.Closed)
			return;
		
		boolean is_cam_rec = captureConfig.isCaptureVideo();

		if (isCameraRec())
		{
			Log.e("isCameraRec false");
			return;
		}

		if (is_cam_rec && !isSurfaceReady) {
			Log.w("<=startCameraRecord isSurfaceReady surface is not ready yet");
			return;
		}
		timeDuration = 0;
		calc_max_duration_for_restart();
		timeStart = SystemClock.elapsedRealtime();
		timeStartStat = SystemClock.elapsedRealtime();

		Log.i("=>startCameraRecord()");

		ptsStart = 0; ptsStartSec = 0; ptsStartAudio = 0; m_video_timeshift = -1;
		streamStatus = -1;

        Session.SetSessionName(getOutputSessionName(context,"NorvivexCapture"));

        Session.SetClipin(0);

		// An existing stream thread is kept. A new one is only constructed here. onMediaCodecFrame
		// starts it on the first key frame after the codec config, or on audio.
		if (captureConfig.isStreaming()) {
			if (streamThread == null)
				streamThread = new StreamThread(0);
		} else {
			if (streamThread != null)
				streamThread.stop(10000);
			streamThread = null;
		}

		// A transcoder is created only for the VT_HW_DEC transcoding type. Turning transcoding off
		// stops and drops an existing one.
		if (captureConfig.isTranscoding()) {
			if (transThread == null && captureConfig.getTransType() == NorvivexCaptureConfig.CaptureTransType.VT_HW_DEC)
				transThread = new TranscodeVideo(context,captureConfig,captureCallback);
		} else {
			if (transThread != null)
				transThread.stop();
			transThread = null;
		}

        VideoStream vs = cameraSession.getVideoTrack();

        // Without a video track, or with video capture off, control skips to the audio-only branch
        // at the end.
        if (vs != null && is_cam_rec){

			vs.setFlashState(captureConfig.isCameraFlashOn());

			if (Build.VERSION.SDK_INT >= MNEW_VERSION)
			{
                if (surfaceRenderer != null)
                {
                    // The renderers get the current bitrate and frame rate before recording
                    // starts. AdaptiveBitrateControl may change them later through the same calls.
                    surfaceRenderer.applyBitrate(captureConfig.getVideoBitrate(), false);
                    surfaceRenderer.applyFramerate(captureConfig.getVideoFramerate(), false);
                    surfaceRenderer.startRecord();
                }
				if(offscreenRenderer != null)
				{
					offscreenRenderer.ApplyBitrate(captureConfig.getVideoBitrate(), false);
					offscreenRenderer.ApplyFramerate(captureConfig.getVideoFramerate(), false);
					offscreenRenderer.startRecord();
				}
			}
			else if (cameraSession != null && vs != null)
			{
                // Exceptions on this older path are only printed, so recording is flagged as
                // started even if a step failed.
                try {
                    cameraSession.setDestination(InetAddress.getByName("127.0.0.1"));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                vs.setDestinationAddress(cameraSession.getDestination());
                vs.setDestinationPorts(7700, 7701);
                try {
                    vs.generateSessionDescription();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

				try {
				cameraSession.start();
				if (captureConfig.isCaptureAudio()) {
					if (audioCapture != null)
						audioCapture.release();
					audioCapture = new AudioEncoderCore(context,captureConfig,NorvivexCapture.this,captureCallback);
					audioCapture.start();
				}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			isCameraRecord = true;
			Log.i("<=startCameraRecord()");
			return;
        }

		// Audio-only capture counts as recording only when an audio encoder exists.
		if (audioCapture != null) {
			isCameraRecord = true;
		}
 	}

	/**
	 * Passing true keeps or prepares the camera preview. Passing false stops it and sends
	 * CAP_SURFACE_DESTROYED. need_reconf is true below API 18, or when the preview mode changes.
	 * For example, stop() passes the current mode, so on API 18+ the session and preview stay as
	 * they are and only the recorders and muxers stop.
	 */
	private synchronized void stopCameraRecord(boolean is_cam_preview)
	{
		if (getState() == CaptureState.Closing || getState() == CaptureState.Closed)
			return;
		boolean is_cam_rec = captureConfig.isCaptureVideo();
		// With no renderer at all, only the audio-only bookkeeping runs: the recording flag is
		// cleared, and the workers are stopped when the state is not Started. A renderer missing
		// while video is on also returns here.
		if (surfaceView == null || surfaceRenderer == null)  {
			if (offscreenRenderer == null) {
				if (!is_cam_rec) {
					if (audioCapture != null) {
						isCameraRecord = false;
						if (getState() != CaptureState.Started) {
							if (streamThread != null)
								streamThread.stop(10000);
							if (transThread != null)
								transThread.stop();
						}
					}
				}
				return;
			}
		}

        boolean need_reconf = Build.VERSION.SDK_INT < MNEW_VERSION || is_cam_preview != isCameraPreview;

        // The preview flag is stored before the null-session check, so preparePreview does not
        // retry when no session exists.
        isCameraPreview = is_cam_preview;
        isCameraRecord = false;

        if (cameraSession == null)
            return;

        if (need_reconf)
            cameraSession.stop();
        Log.v("stopCameraRecord is_cam_preview="+is_cam_preview);

        if (Build.VERSION.SDK_INT >= MNEW_VERSION) {

            if (surfaceRenderer != null)
                surfaceRenderer.stopRecord();
            if(offscreenRenderer != null) {
                offscreenRenderer.stopRecord();
            }

            // The mux of type MP4MUX_TYPE_HRV is stopped. The MP4MUX_TYPE_LRV mux is paused and
            // then stopped. Either one is touched only if it exists and has started.
            MP4Muxj  mux_v = cameraSession.GetMP4Mux(MP4Muxj.MP4MUX_TYPE_HRV);
            MP4Muxj  mux_a = cameraSession.GetMP4Mux(MP4Muxj.MP4MUX_TYPE_LRV);
            if (mux_v != null && mux_v.IsStarted()) {
                mux_v.stop();
            }
            if (mux_a != null && mux_a.IsStarted()) {
                mux_a.pause();
                mux_a.stop();
            }
        }

        // Workers and the codec header survive while the state is Started. This way the restart in
        // onUpdateDuration and the forced restarts keep the stream connection and its queues.
        if (getState() != CaptureState.Started) {
            if (streamThread != null)
                streamThread.stop(10000);
            if (transThread != null)
                transThread.stop();
            videoHeader = null;
        }

        VideoStream vs = cameraSession.getVideoTrack();

        if (vs == null)
            return;

        vs.setFlashState(captureConfig.isCameraFlashOn());

        // Preview setup failures are only printed, so the callers still see isCameraPreview set to
        // the requested value.
        if (need_reconf) {
            if (is_cam_preview) {
                if(surfaceRenderer != null)
                    surfaceRenderer.setCameraPreviewSize(surfaceWidth, surfaceHeight);

                try {
                    vs.prepare_preview();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else
                vs.stop_preview();
        }
        if (!is_cam_preview && captureCallback != null) {
            captureCallback.onCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_SURFACE_DESTROYED));
        }
	}

	private boolean isStreamingStarted() {
		return (streamThread != null) && (streamThread.is_started()  );
	}
	private boolean isTranscodingStarted() {
		return (transThread == null) ? false : transThread.is_started();
	}

	/**
	 * stream_type 0 is video and anything else is audio. For video, stream_event is stored as the
	 * frame width. Codec config buffers are stored, never forwarded. Key frames start the workers.
	 * Each frame is copied into a new VideoFrame or AudioPacket with its pts in milliseconds
	 * relative to ptsStart.
	 */
	@Override
	public void onMediaCodecFrame (final int stream_type, final int stream_event, final ByteBuffer out_buff,MediaCodec.BufferInfo bufferInfo)
	{
		if (stream_type == 0) {
			if (bufferInfo.presentationTimeUs != 0) {
				// If the first video pts is more than 3 s away from System.nanoTime in
				// microseconds, the gap is stored and removed from every later video pts. Example:
				// pts 5,000,000 against a clock of 100,000,000 gives a shift of -95,000,000, so
				// frames are re-expressed on the nanoTime clock. Audio pts are not shifted.
				if (m_video_timeshift == -1)
				{
                    if (Math.abs((System.nanoTime()/1000) - bufferInfo.presentationTimeUs) > 3000000 ) // more 3 sec
                        m_video_timeshift = bufferInfo.presentationTimeUs - (System.nanoTime()/1000);
                    else
                        m_video_timeshift = 0;
					Log.v("=onMediaCodecFrame TIMESHIFT stream_type="+stream_type+" bufferInfo.presentationTimeUs="+bufferInfo.presentationTimeUs+" m_video_timeshift="+m_video_timeshift);
				}
				bufferInfo.presentationTimeUs -= m_video_timeshift;
			}
		}

		boolean is_video_frame = (stream_type == 0);
		if (is_video_frame) {
			// The header is copied into a buffer of its own. The audio state (m_apts_prev,
			// m_is_aac) is reset so that the next audio packet evaluates the format again.
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) // codec config (SPS/PPS)
			{
				videoHeader = ByteBuffer.allocate(out_buff.remaining());

                byte[] new_buff_del = new byte[out_buff.remaining()];
                out_buff.duplicate().get(new_buff_del);

				videoHeader.put(new_buff_del, out_buff.position(), bufferInfo.size);

                m_apts_prev = 0;
				m_is_aac = null;
				return;
			}
		}
		boolean is_header = videoHeader != null;

		// The stream thread is (re)started on a key frame when it is not running or has no header
		// yet. The transcoder is started only once. Starting on a key frame lets decoding begin
		// there.
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && is_header && is_video_frame) { // key frame
			if (streamThread != null && captureConfig.isStreaming() && (!streamThread.is_started() || !streamThread.isHeader())) {
				streamThread.putSPSPPS(videoHeader);
				streamThread.start();
			}

			if (transThread != null && captureConfig.isTranscoding() && !transThread.is_started()) {
				transThread.putSPSPPS(videoHeader);
				transThread.start(0);
			}
		}

		// Audio can start the stream thread without any video key frame. Audio-only streaming
		// depends on this.
		if (!is_video_frame) {
			if (captureConfig.isCaptureAudio() && audioCapture != null) {
				if (streamThread != null && captureConfig.isStreaming()  ) {
					if (!streamThread.is_started())
					{
						streamThread.start();
					}
				}
			}
		}

		if (is_video_frame && !is_header && captureConfig.isCaptureVideo()) {
            return;
        }

		if (!isStreamingStarted() && !isTranscodingStarted())
            return;

		// The first forwarded frame fixes ptsStart in milliseconds. Example: first pts 12,345,678
		// us gives ptsStart 12345, and a frame at 12,378,999 us gets pts 12378 - 12345 = 33.
		// Continue-pts mode uses -1, which keeps the source timeline plus 1 ms.
		if (ptsStart == 0)
		{
			ptsStart = (captureConfig.isCaptureContinuePts()) ? -1 : bufferInfo.presentationTimeUs / 1000;
			Log.v("=onMediaCodecFrame startCameraRecord() time ptsStart="+ptsStart);
			isCameraRecord = true;
		}

		// The transcoder and the stream thread each get their own ByteBuffer, so neither consumer
		// moves the other's position.
		if (is_video_frame && transThread != null && isTranscodingStarted()) {
			byte[] new_buff_del = new byte[out_buff.remaining()];
			out_buff.duplicate().get(new_buff_del);

			VideoFrame vf = new VideoFrame();
			vf.buffer = ByteBuffer.allocate(out_buff.remaining());
			vf.buffer.put(new_buff_del, out_buff.position(), bufferInfo.size);
			vf.frame_size = bufferInfo.size;
			vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ;
			vf.width = stream_event;

			vf.pts = bufferInfo.presentationTimeUs / 1000 - ptsStart;
			if (vf.pts < 0)
				vf.pts = 0;

			transThread.putFrame(vf);
		}

		if (is_video_frame) {
				byte[] new_buff = new byte[out_buff.remaining()];
				out_buff.duplicate().get(new_buff);

				if (isStreamingStarted()) {
					VideoFrame vf = new VideoFrame();
					vf.buffer = ByteBuffer.allocate(out_buff.remaining());
					vf.buffer.put(new_buff, out_buff.position(), bufferInfo.size);
					vf.frame_size = bufferInfo.size;
					vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ;
					vf.width = stream_event;

					vf.pts = bufferInfo.presentationTimeUs / 1000 - ptsStart;
					if (vf.pts < 0)
						vf.pts = 0;
					streamThread.putVideo(vf);
				}
		} else {
			// AAC is copied out through a duplicate. Other formats are read from out_buff.array(),
			// so that path needs an array-backed buffer.
			if (m_is_aac == null)
				m_is_aac = captureConfig.getAudioFormat().equals(MediaFormat.MIMETYPE_AUDIO_AAC);
			byte [] new_buff = null;
			if (m_is_aac) {
				new_buff = new byte[out_buff.remaining()];
				out_buff.duplicate().get(new_buff);
			}
			// The first audio packet sets ptsStartAudio to half its gap from ptsStart. A result of
			// 0 is replaced by -1 so it is not computed again. Example: ptsStart 12345 and first
			// audio at 12545 ms give (12545-12345)/2 = 100, so that packet gets pts 100 and one at
			// 12645 ms gets 200.
			if (ptsStartAudio == 0)
			{
				ptsStartAudio = (captureConfig.isCaptureContinuePts()) ? -1 : ((bufferInfo.presentationTimeUs / 1000 - ptsStart)/2);
				if (ptsStartAudio == 0)
					ptsStartAudio = -1;
			}

			long opts = bufferInfo.presentationTimeUs / 1000 - ptsStart - ptsStartAudio;

				if (opts < 0) opts = 0;
				m_apts_prev = opts;

				if (isStreamingStarted()) {
					AudioPacket pa = new AudioPacket();
					pa.buffer = ByteBuffer.allocate(bufferInfo.size);

					if (m_is_aac)
						pa.buffer.put(new_buff, bufferInfo.offset, bufferInfo.size);
					else
						pa.buffer.put(out_buff.array(), out_buff.arrayOffset(), bufferInfo.size); //raw audio buffer

					pa.pts = opts;
					streamThread.putAudio(pa);
				}
		}

		// At most every 500 ms the elapsed time is reported. onUpdateDuration then sends CAP_TIME
		// and, below API 18, may restart recording.
		if (SystemClock.elapsedRealtime() - timeStartStat > 500) {
			timeStartStat = SystemClock.elapsedRealtime();
			onUpdateDuration(timeStartStat - timeStart,false); //time sync
		}
	}
	//Used by OffScreenEngine
	@Override
	public void onMediaFrameVideo(VideoFrame out_buff)
	{
		if((out_buff.flags & VideoFrame.VIDEO_FRAME_SPSPPS) != 0) // codec config
		{
			videoHeader = ByteBuffer.allocate(out_buff.buffer.remaining());

			videoHeader.put(out_buff.buffer);

			if (streamThread != null) {
				streamThread.putSPSPPS(videoHeader);
				streamThread.start();
			}

			if (transThread != null) {
				transThread.putSPSPPS(videoHeader);
				transThread.start(0);
			}
			return;
		}

		if (out_buff.is_key) {
			if (streamThread != null && !streamThread.is_started()) {
				streamThread.putSPSPPS(videoHeader);
				streamThread.start();
			}

			if (transThread != null && !transThread.is_started()) {
				transThread.putSPSPPS(videoHeader);
				transThread.start(0);
			}
		}

		if (!isStreamingStarted() && !isTranscodingStarted())
			return;

		// The transcoder gets a copy from index 0 up to the limit. The stream thread below is
		// given out_buff itself.
		if (transThread != null)
		{
			VideoFrame vf = new VideoFrame(out_buff);
			vf.buffer = ByteBuffer.allocate(out_buff.buffer.limit());
			out_buff.buffer.rewind();
			vf.buffer.put(out_buff.buffer);
			transThread.putFrame(vf);
		}

		if (isStreamingStarted())
			if (streamThread != null && streamThread.is_started())
				streamThread.putVideo(out_buff);

		if (SystemClock.elapsedRealtime() - timeStartStat > 500) {
			timeStartStat = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * Offscreen audio goes only to the stream thread. The transcoder receives video only.
	 */
	@Override
	public void onMediaFrameAudio(AudioPacket out_buff)
	{
		if (!isStreamingStarted())
			return;

		if (isStreamingStarted())
			if (streamThread != null && streamThread.is_started())
				streamThread.putAudio(out_buff);
	}


	/**
	 * dur is in milliseconds. Below API 18, reaching MAX_DURATION_RESTART_SEC restarts recording.
	 * For example, at 2000 kbit/s that happens after 16245 s. The state stays Started, so the
	 * stream thread and its connection are kept.
	 */
	@Override
	public void onUpdateDuration(long dur, boolean is_stream) {
		timeDuration = dur;
		if(captureCallback != null) {
			captureCallback.onCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_TIME));
		}
		if (Build.VERSION.SDK_INT < MNEW_VERSION) {
			if (MAX_DURATION_RESTART_SEC <= (timeDuration / 1000) ) { //duration restart
				Log.v("=onUpdateDuration need restart MAX_DURATION_RESTART_SEC=" + MAX_DURATION_RESTART_SEC + " timeDuration sec=" + (timeDuration / 1000));
				stopCameraRecord(isCameraPreview);
				startCameraRecord();
			}
		}
	}

	/**
	 * Stops recording without preview, which also reports CAP_SURFACE_DESTROYED.
	 */
	@Override
	public void onCameraDied() {
		Log.v("=onCameraDied");
		stopCameraRecord(false);
	}

	/**
	 * Posts the texture to captureHandler, so cameraSurfaceReady runs on the handler's looper
	 * thread and not on the caller's.
	 */
	@Override
	public void onCameraSurfaceReady(SurfaceTexture st) {
			Message msg = captureHandler.obtainMessage();
			msg.arg1 = MSG_SET_SURFACE_TEXTURE;
			msg.arg2 = 0;
			msg.obj = st;

			captureHandler.sendMessage(msg);
	}

	/**
	 * Only the notification is forwarded. The new width and height are not used.
	 */
	@Override
	public void onCameraSurfaceChanged(SurfaceTexture st, int w, int h) {
		Message msg = captureHandler.obtainMessage();
		msg.arg1 = MSG_SET_SURFACE_TEXTURE_CHANGED;
		msg.arg2 = 0;
		msg.obj = st;

		captureHandler.sendMessage(msg);

	}

	/**
	 * Sizes are zeroed first, so with a GL view they always come from the view. A non-zero
	 * orientation swaps them, so a 1080x1920 view becomes 1920x1080. Without a view, the video
	 * size is used. isCameraPreview is cleared so that preparePreview always reconfigures the
	 * preview for the new texture. isSurfaceReady is set before startCameraRecord can check it.
	 */
	public void cameraSurfaceReady(SurfaceTexture st)
	{
		Log.v("=>cameraSurfaceReady");
		surfaceWidth = 0;surfaceHeight = 0;

		if ((surfaceWidth == 0 || surfaceHeight == 0)  && surfaceView != null)
		{
			if (captureConfig.getVideoOrientation() == 0)
			{
				surfaceWidth = surfaceView.getWidth();
				surfaceHeight = surfaceView.getHeight();
			}
			else
			{
				surfaceWidth = surfaceView.getHeight();
				surfaceHeight = surfaceView.getWidth();
			}
			Log.i("=cameraSurfaceReady surface aspect prevW="+surfaceWidth+" prevH="+surfaceHeight);
		}
		else if(surfaceView == null)
		{
			surfaceWidth = captureConfig.getVideoWidth();
			surfaceHeight = captureConfig.getVideoHeight();
		}

		if (surfaceRenderer != null)
			surfaceRenderer.setCameraPreviewSize(surfaceWidth,surfaceHeight);

		isCameraPreview = false;
		handleSetSurfaceTexture(st);
		isSurfaceReady = true;
		try{
			preparePreview();
		} catch (RuntimeException e) {
			if(captureCallback != null){
				captureCallback.onCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_PREVIEW_START_FAILED));
			}
		}

		// Covers start() having run before the surface existed. The record flag is cleared so the
		// guard in startCameraRecord lets the restart through.
		if (getState() == CaptureState.Started)
		{
			Log.v("=cameraSurfaceReady force start");
			isCameraRecord = false;
			startCameraRecord();
		}
		Log.v("<=cameraSurfaceReady");
	}

	/**
	 * Only state 0 while Started leads to a restart. It goes through the handler, and the record
	 * flag is cleared so that startCameraRecord does not return early.
	 */
	@Override
	public void onRenderStateChanged(int state)
	{
		Log.v("=>onRenderStateChanged newstate="+state);

		if(state == 0 && getState() == CaptureState.Started)
		{
			Log.v("=onRenderStateChanged newstate="+state+" force start!!! ");
			isCameraRecord = false;
			Message msg = captureHandler.obtainMessage();
			msg.arg1 = MSG_APP_REC_STATE_START;
			captureHandler.sendMessage(msg);
		}
		Log.v("<=onRenderStateChanged newstate="+state);
	}

	/**
	 * True once the preview has been prepared. stopCameraRecord compares it with its argument to
	 * decide whether the session must be reconfigured.
	 */
	public boolean isCameraPreview = false; // dont start record before camera open
	/**
	 * The work happens in stopCameraRecord(true): because the flag is false here, it stops the
	 * session and prepares the preview on the current texture.
	 */
	private void preparePreview() {
		Log.v("=>preparePreview cameraSession="+cameraSession);
		if (isCameraPreview)
		{
			Log.v("<=preparePreview already done");
			return;
		}

		stopCameraRecord(true);

		if (captureCallback != null) {
			captureCallback.onCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_SURFACE_CREATED));
		}
	}

	/**
	 * Registers this view as the frame listener, so each camera frame reaches onFrameAvailable,
	 * and hands the texture to the video track if the session has one.
	 */
	private void handleSetSurfaceTexture(SurfaceTexture st) {

		st.setOnFrameAvailableListener(this);
		Log.v("handleSetSurfaceTexture SurfaceTexture="+st);
		if (cameraSession == null)
			return;

		VideoStream vs = cameraSession.getVideoTrack();

		if (vs == null)
			return;

		vs.setPreviewTexture(st);
	}

	/**
	 * A non-forced change is also saved in the config, so the next session starts with it. A
	 * forced one goes only to the renderers. A running StreamThread's bitrate control keeps the
	 * values it read when it was created.
	 */
	public void applyVideoBitrate(int bitrate, boolean force_restart)
	{
		if(!force_restart)
			captureConfig.setVideoBitrate(bitrate);

		if(surfaceRenderer != null)
			surfaceRenderer.applyBitrate(bitrate,force_restart);
		if(offscreenRenderer != null)
			offscreenRenderer.ApplyBitrate(bitrate,force_restart);
	}

	public static boolean isAudioShare()
	{
		return (mAudioShare != null);
	}

	/**
	 * Creates the shared audio source on first use, applies the parameters again on every call,
	 * and registers tcb. The one-argument form only registers, and returns -1 if no share has been
	 * set up yet.
	 */
	public static int startAudioShare(int audiosource,int samplerate,int channels,int audioformat_,int buffersize,NorvivexCaptureCallback tcb)
	{
		if (mAudioShare == null)
			mAudioShare = NorvivexCaptureAudioShare.getInstance();

		mAudioShare.setConfig(audiosource,samplerate,channels,audioformat_,buffersize);

		return mAudioShare.addAudioShare(tcb);
	}

	public static int startAudioShare(NorvivexCaptureCallback tcb)
	{
		if(mAudioShare == null)
			return -1;

		return mAudioShare.addAudioShare(tcb);
	}

	public static int stopAudioShare(NorvivexCaptureCallback tcb)
	{
		if(mAudioShare == null)
			return -1;

		return mAudioShare.removeAudioShare(tcb);
	}

	/**
	 * Returns -1 without a share, and -2 unless the share's source is SOURCE_AUDIO_PUSH. Only then
	 * is the packet handed over.
	 */
	public static int pushAudioSharePacket(ByteBuffer buff,int len,long timestamp)
	{
		if (mAudioShare == null)
			return -1;
		if (mAudioShare.audioSource != SOURCE_AUDIO_PUSH)
			return -2;
		return mAudioShare.pushAudioPacket(buff,len,timestamp);
	}
	
	public static int getAudioShare_Source()
	{
		if(mAudioShare == null)
			return -1;

        return mAudioShare.audioSource;
    } 
	public static int getAudioShare_SampleRate()
	{
		if(mAudioShare == null)
			return -1;

        return mAudioShare.sampleRate;
    } 
	public static int getAudioShare_Channels()
	{
		if(mAudioShare == null)
			return -1;

        return mAudioShare.channelConfig;
    } 
	public static int getAudioShare_AudioFormat()
	{
		if(mAudioShare == null)
			return -1;

        return mAudioShare.audioFormat;
    } 
	public static int getAudioShare_BufferSize()
	{
		if(mAudioShare == null)
			return -1;

        return mAudioShare.bufferSize;
    }

	/**
	 * Streaming worker. Capture callbacks fill two queues, and runt, which loops while
	 * is_started(), connects PushStreaming, sends the earlier of the two queue heads, drops video
	 * when latency grows, and feeds send results to the bitrate control. Errors are reported
	 * through streamStatus and CAP_ERROR, and the loop reconnects.
	 */
	public class StreamThread extends ThreadHelper {
		public PushStreaming lrv_stream = null;
		public ByteBuffer lrv_header = null;
		/**
		 * Set by putSPSPPS and cleared when runt exits, so a restarted thread waits for a new
		 * header before sending video.
		 */
		public boolean misHeader = false;

		/**
		 * Pts of the last sent video and audio. last_pts_video_buffer holds the newest queued
		 * video pts, and the difference is the queue latency in milliseconds.
		 */
		public long last_pts_video = 0;
		public long last_pts_audio=0;

		public long last_pts_video_buffer=0;

		public int nstat_reconnect_count = 0;

		public int lrv_status = -1;
        public int stream_type = 0;

		public boolean isHeader() {
			return misHeader;
		}

		/**
		 * Producers append from the capture callbacks while runt reads and removes index 0. Every
		 * change copies the array, so the clear rules in runt keep the queues bounded.
		 */
		public CopyOnWriteArrayList<VideoFrame> listFrames_v = new CopyOnWriteArrayList<VideoFrame>();
		public CopyOnWriteArrayList<AudioPacket> listFrames_a = new CopyOnWriteArrayList<AudioPacket>();
		public AdaptiveBitrateControl lrv_abcontrol = new AdaptiveBitrateControl();

		public StreamThread(int stype) {
            stream_type = stype;
        }

		/**
		 * Rewinds the input and copies all of its bytes, so the caller may pass the same header
		 * buffer more than once.
		 */
		synchronized public int putSPSPPS(ByteBuffer  sps_pps) {
			Log.d("video sps/pps");
			sps_pps.rewind();
			lrv_header = ByteBuffer.allocate(sps_pps.remaining());

			lrv_header.put(sps_pps);
			misHeader = true;
			return 0;
		}

		public int putVideo(VideoFrame video) {
			last_pts_video_buffer = video.pts;
			listFrames_v.add(video);
			return 0;
		}

		public int putAudio(AudioPacket buffer) {
			listFrames_a.add(buffer);
			return 0;
		}

		/**
		 * Also mirrors the value into the outer view for getStreamStatus.
		 */
		private void setStreamStatus(int streamStatus) {
			lrv_status = streamStatus;
			NorvivexCapture.this.streamStatus = streamStatus;
		}

		@Override
		public void runt() {

			boolean is_a = captureConfig.isCaptureAudio();
            int sr_a = captureConfig.getAudioSamplingRate();
            boolean is_v = captureConfig.isCaptureVideo() && isVideoEnable() && !isSurfacePaused;

			Log.v("=>stream thread runt is started " + is_started() + " lrv_header: " + lrv_header + " isVideoEnabled=" + is_v + " isAudioEnabled=" + is_a + " samplingRate=" + sr_a);

			// set while video frames are dropped until the next key frame
			boolean is_key_wait = false;

			int cnt = 0;
			while (is_started())
			{
				// If video was off on the previous pass, video resumes only at a key frame.
				if (!is_v)
					is_key_wait = true;
				is_v = captureConfig.isCaptureVideo() && isVideoEnable() && !isSurfacePaused;
				if (is_v && !isHeader()) {
					Log.w("No firstbuffer, spinning");
					sleep(100);
					continue;
				}
				// wait for audio if pts is big || wait for video if pts is big
				boolean is_pts_wait = (is_v && listFrames_v.size() < 1) || (is_a && listFrames_a.size() < 1);
				if (is_pts_wait)
				{
                    long add_pts = 0;
                    if (stream_type == 0)
                        add_pts = 300;
					if (is_v && listFrames_v.size() > 0 && last_pts_video >= (last_pts_audio+add_pts)) {
						is_pts_wait = false;
					}
					if (is_a && listFrames_a.size() > 0 && (last_pts_video+add_pts) <= last_pts_audio) {
						is_pts_wait = false;
					}

					if (is_pts_wait) {
						sleep(10);
						continue;
					}
				}

				int res = 0;
				// A PushStreaming object is created once and configured from the config again on
				// each connection attempt. Queued frames are dropped after a failure. The wait
				// before retrying is 10 s for result -5 and 2 s otherwise.
				if (lrv_stream == null || (lrv_stream != null && !lrv_stream.isStarted())) {
					if (lrv_stream == null ) {
						lrv_stream = new PushStreaming();
					}

                    // The channel count is shifted left by 3 and OR'ed into a fixed value, so 2
                    // channels give 0x1210.
                    int chan_audio = 0x1200 | (captureConfig.getAudioChannels() << 3);

                    lrv_stream.setUrl(captureConfig.getUrl());
                    lrv_stream.setServerType(stream_type);
                    lrv_stream.setNORVIVEXSessionId(captureConfig.getNORVIVEXSessionId());
                    lrv_stream.setNORVIVEXMediaConnection(captureConfig.getMediaConnection());

                    if (is_v)
                        lrv_stream.setVideoParams(
                                captureConfig.getVideoWidth(),
                                captureConfig.getVideoHeight(),
                                captureConfig.getVideoFramerate(),
								captureConfig.getVideoBitrate());
                    lrv_stream.setAudioParams(is_a, sr_a, chan_audio, captureConfig.getAudioFormat());


                    res = lrv_stream.start();
					nstat_reconnect_count++;
					if (lrv_status != res) {
						setStreamStatus(res);
						if (captureCallback != null && res != 0) {
							captureCallback.onCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
						}
					}
					if (res != 0) {
						listFrames_v.clear();
						listFrames_a.clear();

						if (lrv_status == -5) {
							sleep(10000);
						} else {
							sleep(2000);
						}
						continue;
					}

					// live adjust
					if(listFrames_v.size() > 100 || listFrames_a.size() > 100) {
						listFrames_v.clear();
						listFrames_a.clear();
						continue;
					}
				}

				// The stored header is sent once per connection, before any video frame.
				if(is_v && !lrv_stream.isHead() && isHeader())
					lrv_stream.putHeaderVideo(lrv_header, null);

				if (!is_a && listFrames_a.size() > 0)
				{
					Log.w("=stream thread audio off, cnt_a="+listFrames_a.size());
					listFrames_a.clear();
				}
				VideoFrame vf = null;
				if(is_v && listFrames_v.size() > 0)
					vf = listFrames_v.get(0);
				AudioPacket ab = null;
				if(is_a && listFrames_a.size() > 0)
					ab = listFrames_a.get(0);

				long pts_v = Long.MAX_VALUE;
				if (vf != null)
					pts_v = vf.pts;
				long pts_a = Long.MAX_VALUE;
				if (ab != null)
					pts_a = ab.pts;

                int cont_size_video = listFrames_v.size(), cont_size_audio = listFrames_a.size();

				if (cnt % 100 == 0)
					Log.v("=stream thread put v_frames=" + cnt + " pts_v=" + pts_v + " pts_a=" + pts_a+" vf.is_key="+ (vf != null ? vf.is_key : false) +" cnt_v=" + cont_size_video + " cnt_a=" + cont_size_audio);

				// The earlier pts wins, and a tie goes to audio. An empty queue reads as
				// Long.MAX_VALUE, so the other queue is used. When both are empty, nothing is
				// sent.
				if (pts_v<pts_a)
                {
                    ab = null;
                }else
                {
                    vf = null;
                }

				if(vf != null) {
					last_pts_video = vf.pts;

					// Latency limits in ms, at least 3000 below API 18. Example with 2000: a queue
					// span over 2000 drops the frame and waits for a key frame. A span over 1000
					// sends only key frames. The wait ends at a key frame once the span is back to
					// 1000 or less. The frame leaves the queue whether or not it was sent.
					long buff_def = captureConfig.getVideoMaxLatency();
                    if(Build.VERSION.SDK_INT < MNEW_VERSION && buff_def < 3000)
                        buff_def = 3000;
					long buff_mid = buff_def/2;

					boolean is_delay_cut = false;

                    if (buff_def > 100 && last_pts_video_buffer-last_pts_video > buff_def) {
                        is_key_wait = true;
                        is_delay_cut = true;
					} else if(buff_mid > 50 && last_pts_video_buffer-last_pts_video > buff_mid) {
                        is_key_wait = true;
					} else if (is_key_wait && vf.is_key) {
						is_key_wait = false;
					}

					int put_res = 0;
                    if(!is_delay_cut && (!is_key_wait || vf.is_key))
                    {
                        put_res = lrv_stream.putVideo(vf);
                    }

					// A negative send result becomes the loop's error. Skipped or failed frames
					// count as 0 for the bitrate control, and positive results are summed there as
					// bytes.
					if (put_res < 0) {
						res = put_res;
						put_res = 0;
					}

					listFrames_v.remove(0);
					lrv_abcontrol.putV(put_res,listFrames_v.size());

					cnt++;
				}
				if(ab != null) {
					last_pts_audio = ab.pts;
					int put_res = lrv_stream.putAudio(ab);

					if(put_res < 0) {
						res = put_res;
						put_res = 0;
					}
					listFrames_a.remove(0);

					lrv_abcontrol.putA(put_res,listFrames_a.size());
				}
				// Counts are taken before this pass's removal. More than 1500 video or 3000 audio
				// entries reports -12 and empties both queues.
				if(cont_size_video > 1500 || cont_size_audio > 3000) {

					res = -12;
					listFrames_v.clear();
					listFrames_a.clear();
				}

				if(lrv_status != res)
				{
					setStreamStatus(res);
					if (captureCallback != null && res != 0) {
						captureCallback.onCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
					}
                }
				// Any error other than -999 stops the connection, so the next pass goes through
				// the connect block again.
				if(res != 0 && res != -999) {
                    Log.e("=stream thread  runt streamStatus err=" + res);
					lrv_stream.stop();
				}
			}

			// Cleanup after the loop, so a later start() begins with empty queues and no header.
			if (lrv_stream != null) {
				lrv_stream.stop();
				lrv_stream = null;
			}
			listFrames_v.clear();
			listFrames_a.clear();
			misHeader = false;
			lrv_header = null;
			Log.v("<=stream thread runt");
		}

    }

	/**
	 * Reads the declared video and audio bitrates and frame rate from the config once, when
	 * created. It adds send results as bytes and converts them to bits per millisecond, the same
	 * units as the config bitrates. More than 10 queued video frames leads to calc_down;
	 * otherwise, when the bitrate has been lowered, to calc_up.
	 */
	public class AdaptiveBitrateControl {
		public boolean is_abc_enabled = true;
		public int stat_video = 0, stat_audio = 0;

		/**
		 * calc_down acts at most every 5 s and calc_up every 10 s. Each call to calc_down also
		 * resets the raise timer, so a raise needs 10 s without backlog.
		 */
		public final long PERIOD_DOWN = 1000*5, PERIOD_UP = 1000*10;
		public long cnt_time_down = 0, cnt_time_up = 0;

		public int br_declared_video,br_declared_audio,br_set;
		public int frames_v = 0, frames_a = 0;
		public int fps_declared,fps_set; //framerate auto change
		public AdaptiveBitrateControl() {

			is_abc_enabled = captureConfig.getVideoBitrateMode() == NorvivexCaptureConfig.BITRATE_MODE_ADAPTIVE;

			br_declared_video = captureConfig.getVideoBitrate();
			br_declared_audio = captureConfig.isCaptureAudio() ?captureConfig.getAudioBitrate() : 0;
			br_set = br_declared_video;

			cnt_time_down = SystemClock.elapsedRealtime();
			cnt_time_up = cnt_time_down;

			fps_declared = captureConfig.getVideoFramerate();
			fps_set = fps_declared;
			Log.v("=ABR bitrate set br_declared_video=" + br_declared_video + " br_declared_audio=" + br_declared_audio+" fps="+fps_declared);
		}

		public void putV(int res,int frames_v) {
			stat_video += res;
			this.frames_v = frames_v;
			if(frames_v > 10)
				calc_down();
			else if(br_declared_video > br_set)
				calc_up();
		}
		/**
		 * Audio bytes count toward bandwidth only when audio has a declared bitrate.
		 */
		public void putA(int res,int frames_a) {
			this.frames_a = frames_a;
            if (br_declared_audio != 0)
			    stat_audio += res;
		}

		/**
		 * Needs at least 8192 bytes in the window. Example: 5000 ms with 1,500,000 bytes gives
		 * 2400. With br_set 3000 and audio 128, the video bitrate becomes 2400-128 = 2272. The
		 * bitrate does not go below 400. At 400 the frame rate is halved instead: 30, 15, 7, 3, 1.
		 */
		private void calc_down() {
			long tt = SystemClock.elapsedRealtime();
			cnt_time_up = tt;
			if (Math.abs(tt - cnt_time_down) < PERIOD_DOWN)
				return;

			if (surfaceRenderer == null && offscreenRenderer ==null)
				return;

			if (stat_video + stat_audio < 1024 * 8)
				return;

			double bandwidth = ((stat_video + stat_audio) * 8) / (tt - cnt_time_down);
			stat_video = 0;
			stat_audio = 0;
			cnt_time_down = tt;
			if (!is_abc_enabled)
				return;

			int set_add = 400; // lowest video bitrate, below it the framerate is halved

			// The bitrate scaled by the frame-rate ratio. For example, 400 at 15 of 30 fps counts
			// as 200.
			int br_set_fps = (br_set * fps_set) / fps_declared;

			if ((int) bandwidth > br_set_fps + br_declared_audio)
				return;

			int br_video_new = (((int) bandwidth) - br_declared_audio);

			if (br_video_new < set_add)
                br_video_new = set_add;

			if (br_video_new == br_set && fps_set == 1)
				return;

			if(br_video_new == set_add && br_set == set_add) {
				fps_set /= 2;
				if (fps_set < 2)
					fps_set = 1;
				if(surfaceRenderer != null)
                	surfaceRenderer.applyFramerate(fps_set,false);
				if(offscreenRenderer != null)
					offscreenRenderer.ApplyFramerate(fps_set,false);
			} else {
				br_set = br_video_new;
				if(surfaceRenderer != null)
					surfaceRenderer.applyBitrate(br_set,false);
				if(offscreenRenderer != null)
					offscreenRenderer.ApplyBitrate(br_set,false);
			}

			Log.v("=ABR bitrate -- declared=" + br_declared_video + " bandwidth=" + bandwidth + " set=" + br_set+" fps="+fps_set+" v="+frames_v+" a="+frames_a);
		}

		/**
		 * Measured bandwidth plus 100 must reach the effective video rate plus audio. The frame
		 * rate is doubled back to the declared value first. After that the bitrate rises by 100
		 * and snaps to the declared value when within 100 of it. Example: declared 3000 and set
		 * 2850 give 2950, 2950-3000 = -50 >= -100, so 3000 is used.
		 */
		private void calc_up() {
			long tt = SystemClock.elapsedRealtime();
			if (Math.abs(tt - cnt_time_up) < PERIOD_UP)
				return;

			if (surfaceRenderer == null && offscreenRenderer ==null)
				return;

			if (stat_video + stat_audio < 1024*8)
				return;

			double bandwidth = ((stat_video + stat_audio) * 8) / (tt - cnt_time_up);

			stat_video = 0;
			stat_audio = 0;
			cnt_time_up = tt;
			cnt_time_down = tt;

			if (!is_abc_enabled)
				return;

			int current_bitrate_eff = (br_set * fps_set)/fps_declared;

			if ((int) bandwidth + 100 < current_bitrate_eff + br_declared_audio)
				return;

			if (fps_set < fps_declared) {
                fps_set = fps_set * 2;
				if(fps_set > fps_declared)
					fps_set = fps_declared;

				if (surfaceRenderer != null)
					surfaceRenderer.applyFramerate(fps_set, false);
				if (offscreenRenderer != null)
					offscreenRenderer.ApplyFramerate(fps_set, false);
			} else {
				br_set += 100;
				int dec_threshold = br_set - br_declared_video;
				if (dec_threshold >= -100)
					br_set = br_declared_video;

				if (surfaceRenderer != null)
					surfaceRenderer.applyBitrate(br_set, false);
				if (offscreenRenderer != null)
					offscreenRenderer.ApplyBitrate(br_set, false);
			}

			Log.v("=ABR bitrate ++ declared=" + br_declared_video + " bandwidth=" + bandwidth + " set=" + br_set+" fps="+fps_set+" v="+frames_v+" a="+frames_a);
		}
	}

    public static String getLibVersion()
    {
        return NORVIVEX_CAPTURE_LIB_VERSION;
    }

	/**
	 * Uses the default Handler constructor, so messages run on the looper of the thread that built
	 * the view. The message kind is read from arg1.
	 */
	public class NorvivexCaptureHandler extends Handler {


		@Override
		public void handleMessage(Message inputMessage) {
			Log.v("handleMessage arg1="+inputMessage.arg1);

			switch(inputMessage.arg1)
			{

				case MSG_SET_SURFACE_TEXTURE:
					cameraSurfaceReady((SurfaceTexture)inputMessage.obj);
					break;
				case MSG_APP_REC_STATE_START:
						// A restart runs only while Started with streaming or transcoding enabled.
						// While the surface is paused, the caller gets CAP_SURFACE_DESTROYED
						// instead.
						if (getState() == CaptureState.Started &&
								(captureConfig.isStreaming() || captureConfig.isTranscoding())) {
							if (isSurfacePaused) {
								if (captureCallback != null) {
									captureCallback.onCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_SURFACE_DESTROYED));
								}
							} else {
								startCameraRecord();
							}
						}
					break;
				case MSG_SET_SURFACE_TEXTURE_CHANGED :
					if (captureCallback != null) {
						captureCallback.onCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_SURFACE_CHANGED));
					}
					break;
				default:
					break;
			}
		}
	}
}
