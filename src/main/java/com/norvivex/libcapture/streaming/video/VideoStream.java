/*
 * Wraps one video source for a capture session, chosen from the session config: a legacy Camera
 * API device, an external camera object supplied by the config, or a screen capture that
 * MediaProjection renders into a VirtualDisplay. The constructor picks the source and the camera
 * index. prepare_preview opens the source and starts preview into the holder, texture or Surface
 * set earlier. prepare hands the unlocked camera to the inherited MediaRecorder, and stop,
 * stop_preview and release take things down in that order. The quality fields, the camera handle,
 * the zoom and focus flags and the projection objects are shared state that these methods read and
 * reset, and subclasses supply generateSessionDescription.
 */
package com.norvivex.libcapture.streaming.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.norvivex.libcapture.INorvivexExternalCamera;
import com.norvivex.libcapture.INorvivexExternalCameraStatusCallback;
import com.norvivex.libcapture.MLog;
import com.norvivex.libcapture.NorvivexCaptureConfig;
import com.norvivex.libcapture.NorvivexCaptureConfig.CaptureSources;
import com.norvivex.libcapture.streaming.MediaStream;
import com.norvivex.libcapture.streaming.Session;
import com.norvivex.libcapture.streaming.SessionBuilder;

import java.io.IOException;
import java.util.List;

/** 
 * Don't use this class directly.
 */
public abstract class VideoStream extends MediaStream 
{
    /**
     * Level for the single static MLog below, which every instance shares under the same tag.
     */
    public static final int LOG_LEVEL = 2;
    public static final String TAG = "VideoStream";
    public static MLog Log = new MLog(TAG, LOG_LEVEL);
    /**
     * Starts as a clone of VideoQuality.defaultVideoQuality. setVideoSize, setVideoFramerate and
     * setVideoEncodingBitrate edit its fields in place, while setVideoQuality replaces the whole
     * object.
     */
    public VideoQuality mQuality = VideoQuality.defaultVideoQuality.clone();
    /**
     * Passed unchanged to MediaRecorder.setVideoEncoder in prepare, so it has to hold one of the
     * MediaRecorder.VideoEncoder values.
     */
    public int mVideoEncoder;
    /**
     * Open camera handle. It stays null until prepare_preview or prepare opens it, and goes back
     * to null after stop_preview releases it or after a failed prepare.
     */
    public Camera mCamera;
    /**
     * Kept so that setPreviewDisplay can remove this callback from the old holder before it
     * attaches a new one.
     */
    public SurfaceHolder.Callback mSurfaceHolderCallback = null;
    public SurfaceHolder mSurfaceHolder = null;
    public SurfaceTexture mSurfaceTexture = null;

    /**
     * Read only when preview or recording is prepared, so a change takes effect at the next
     * prepare_preview or prepare. In prepare, a true value on a camera without a flash mode
     * throws.
     */
    public boolean mFlashState = false;

    /**
     * Set by the setters only when a value really differs, and cleared at the end of a successful
     * prepare.
     */
    public boolean mQualityHasChanged = false;
    /**
     * Camera index used by Camera.open and CamcorderProfile lookups; setCamera picks it, and it
     * stays 0 if setCamera finds no match.
     */
    public int mCameraId = 0;
    /**
     * Facing and sensor orientation of the chosen camera; both feed the rotation math in
     * prepare_preview and prepare.
     */
    public Camera.CameraInfo m_cameraInfo = null;
    /**
     * Current index into Camera.Parameters.getZoomRatios(). mZoomMax is its upper bound, where 0
     * means not yet read; prepare reads it once and reopening the camera resets both.
     */
    public int mZoomVal = 0;
    public int mZoomMax = 0;
    /**
     * isAutoFocusing is true while an autoFocus call is pending. isFocused records its last
     * success, and any zoom step clears it.
     */
    public boolean isAutoFocusing = false;
    public boolean isFocused = false;
    /**
     * Set by check_device. When true, the zoom methods drive zoom through string parameters
     * instead of setZoom.
     */
    public boolean isSamsungS4Zoom = false;
    /**
     * Only used on the flagged device: true between the first zoom step and setZoomStop, so the
     * start action is sent once per gesture.
     */
    public boolean isZoomStarted = false;
    public boolean isSmoothZoom = false;

    /**
     * Taken from the config by setCamera; when non-null, prepare_preview and stop_preview drive it
     * instead of mCamera.
     */
    public INorvivexExternalCamera mExternalCamera = null;

    /**
     * Filled from the default display in virtual-display mode; its densityDpi is handed to
     * createVirtualDisplay.
     */
    public DisplayMetrics mMetrics = new DisplayMetrics();
    public DisplayManager mDisplayManager = null;
    public VirtualDisplay mVirtualDisplay = null;
    public DisplayManager.DisplayListener mDisplayListener = null;

    public MediaProjectionManager mProjectionManager = null;
    public MediaProjection mProjection = null;
    public MediaProjection.Callback mProjectionCallback;

    /**
     * Result of the screen-capture permission request, stored by setResultCodeData and passed to
     * getMediaProjection.
     */
    public int mResultCode = -1;
    public Intent mResultData = null;
    /**
     * Surface wrapping mSurfaceTexture, used as the virtual display target or the external camera
     * preview. Each time a new one is built, the old one is released first.
     */
    public Surface mSurface = null;

    /**
     * Copied from mQuality when the virtual display is created, so they show the size of the
     * display that actually exists.
     */
    public int mWidth;
    public int mHeight;

    /**
     * Uses CAMERA_FACING_FRONT as the fallback facing; a config facing still overrides it in
     * setCamera.
     */
    public VideoStream(Context context) {
    	this(Camera.CameraInfo.CAMERA_FACING_FRONT, context);
    }
    
    /**
     * The second argument is a facing value compared against CameraInfo.facing, not a camera
     * index.
     */
    public VideoStream(int defaultCameraId, Context context)
    {
        super(context);

        // Runs first so the device flag is ready before any zoom call.
        check_device();
        
        // The session config must be set on the SessionBuilder singleton before construction,
        // because every branch below reads it.
        mConfig = SessionBuilder.getInstance().getConfig();

        if (mConfig.getCaptureSource() == CaptureSources.PP_MODE_CAMERA.val() || 
            mConfig.getCaptureSource() == CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val())
        {
            // Camera modes only choose the camera here; opening happens in prepare_preview or
            // prepare.
            setCamera(defaultCameraId);
        }
        else if (mConfig.getCaptureSource() == CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val())
        {
            final WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Display d = w.getDefaultDisplay();
            // The display metrics supply the DPI for the virtual display created later.
            d.getMetrics(mMetrics);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                // Remembers the id of the first display added and forgets it when that display is
                // removed; a change event on that display clears the new-display flag.
                mDisplayListener = new DisplayManager.DisplayListener()
                {
                    public boolean mNewDisplayAdded = false;
                    public int mCurrentDisplayId = -1;

                    public void onDisplayAdded(int displayId)
                    {
                        Log.d("onDisplayAdded id=" + displayId);
                        if (!mNewDisplayAdded && mCurrentDisplayId == -1)
                        {
                            mNewDisplayAdded = true;
                            mCurrentDisplayId = displayId;
                        }
                    }

                    public void onDisplayRemoved(int displayId)
                    {
                        Log.d("onDisplayRemoved id=" + displayId);
                        if (mCurrentDisplayId == displayId)
                        {
                            mNewDisplayAdded = false;
                            mCurrentDisplayId = -1;
                        }
                    }

                    public void onDisplayChanged(int displayId)
                    {
                        Log.d("onDisplayChanged id=" + displayId);
                        if (mCurrentDisplayId == displayId)
                        {
                            if (mNewDisplayAdded)
                            {
                                mNewDisplayAdded = false;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                                {
                                    Display newDisplay = mDisplayManager.getDisplay(displayId);
                                }
                            }
                        }
                    }
                };

                mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                // With a null handler, callbacks arrive on the looper of the constructing thread;
                // release unregisters the listener.
                mDisplayManager.registerDisplayListener(mDisplayListener, null);
            }
        }
	    else if (mConfig.getCaptureSource() == CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val())
	    {
            setCamera(defaultCameraId);
        }
    }

    /**
     * Reuses an existing projection; otherwise it obtains one, which needs setProjectionManager
     * and setResultCodeData to have been called first.
     */
    private void startScreenCapture()
    {
        if (mProjection != null) {
            Log.i("The media projection is already gotten");
            createVirtualDisplay();
        } else {
            Log.i("Get media projection with the existing permission");
            mProjection = getProjection();

            createVirtualDisplay();
        }
    }

    private void stopScreenCapture() {
        destroyVirtualDisplay();
    }

    /**
     * prepare_preview refuses virtual-display mode unless this code equals Activity.RESULT_OK and
     * the data is non-null.
     */
    public void setResultCodeData(int code, Intent data)
    {
        Log.d("SetResult " + code + " " + data);
        mResultCode = code;
        mResultData = data;
    }

    public void setProjectionManager(MediaProjectionManager mgr)
    {
        mProjectionManager = mgr;
    }

    /**
     * Below Lollipop this returns null, and createVirtualDisplay then does nothing. The onStop
     * callback destroys the display and clears mProjection, so the next startScreenCapture
     * requests a fresh projection.
     */
    private MediaProjection getProjection()
    {
        MediaProjection projection = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            projection = mProjectionManager.getMediaProjection(mResultCode, mResultData);

            // MediaProjection API : be sure to call MediaProjection.stop() 
            // when the client is done using the projection.
            mProjectionCallback = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    Log.d("MediaProjection.Callback onStop obj:" + toString());
                    destroyVirtualDisplay();
                    mProjection = null;
                }
            };
            projection.registerCallback(mProjectionCallback, null);
        }
        return projection;
    }

    /**
     * The guard means repeated calls create at most one display. The size comes from mQuality at
     * call time; for example, a 1280x720 quality gives a 1280x720 display at the screen DPI. It
     * renders into mSurface, which setPreviewTexture can replace later.
     */
    private void createVirtualDisplay()
    {
        if (mProjection != null && mVirtualDisplay == null)
        {
            mWidth = mQuality.resX;
            mHeight = mQuality.resY;

            Log.d("createVirtualDisplay WxH (px): " + mWidth + "x" + mHeight + ", dpi: " + mMetrics.densityDpi);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                mVirtualDisplay = mProjection.createVirtualDisplay("MyVirtualDisplay", mWidth, mHeight, mMetrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, mSurface, null, null);
            }
        }
    }

    /**
     * Does nothing when no display exists, so both the projection's onStop and stop_preview can
     * call it in either order.
     */
    private void destroyVirtualDisplay()
    {
        Log.d("destroyVirtualDisplay");
        if (mVirtualDisplay != null) {
            Log.d("destroyVirtualDisplay release");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
    }

    public void check_device() {
        Log.v("=VideoStream manufacturer="+Build.MANUFACTURER + " model="+Build.MODEL);
        // A case-insensitive substring match on both manufacturer and model; null build fields
        // leave the flag false.
        if (Build.MANUFACTURER != null && Build.MODEL != null && Build.MANUFACTURER.toLowerCase().contains("samsung") && Build.MODEL.toLowerCase().contains("sm-c101")) {
            Log.i("Samsung S4 Zoom!");
            isSamsungS4Zoom = true;
        }
    }

	/**
	 * If the config carries an external camera, it is stored and no built-in camera is chosen.
	 * Otherwise the facing comes from the config when one exists, else from the argument.
	 */
	public void setCamera(int defaultCameraId) {
        if (mConfig != null)
        {
            if (mConfig.getExternalCamera() != null)
            {
                mExternalCamera = mConfig.getExternalCamera();
                return;
            }
            defaultCameraId = mConfig.getCameraFacing();
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        int number = Camera.getNumberOfCameras();

        for (int i = 0; i < number; i++) {
            Camera.getCameraInfo(i, info);
            // With exactly one camera, index 0 is taken whatever its facing.
            if (number == 1) { //for smartphones without front camera
                mCameraId = i;
                m_cameraInfo = info;
                break;
            }
            // With several cameras, the first whose facing matches wins; for example, a facing of
            // CAMERA_FACING_BACK picks the lowest-indexed back camera.
            if (info.facing == defaultCameraId) {
                mCameraId = i;
                m_cameraInfo = info;
                break;
            }
        }
        // Ensures m_cameraInfo is non-null after this call even when no camera matched.
        if (m_cameraInfo == null)
            m_cameraInfo = info;
    }


	/**
     * Sets a Surface to show a preview of recorded media (video). 
     */
    public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
        // Detaches the previous callback so an old holder no longer reports to this stream.
        if (mSurfaceHolderCallback != null && mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(mSurfaceHolderCallback);
        }
        // A null holder only detaches; mSurfaceHolder keeps its old reference.
        if (surfaceHolder == null) {
            return;
        }
        mSurfaceHolderCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Losing the surface during streaming is reported the same way as a dead camera.
                if (VideoStream.this.isStreaming()) {
                    Log.d("Surface destroyed: video streaming stopped.");
                    if (media_callback != null)
                        media_callback.onCameraDied();
                }
            }
            
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
        };
        mSurfaceHolder = surfaceHolder;
        mSurfaceHolder.addCallback(mSurfaceHolderCallback);
    }

    /**
     * Sets a SurfaceTexture to show a preview of recorded media (video).
     */
    public void setPreviewTexture(SurfaceTexture surfaceTexture)
    {
        // The texture is stored for every mode; prepare_preview later gives it to the camera or to
        // the external camera.
        mSurfaceTexture = surfaceTexture;

        Log.d("Set surfaceTexture " + mSurfaceTexture + " prevSurface: " + mSurface);

        // Any Surface built earlier from a previous texture is released before a new one replaces
        // it.
        if (mSurface != null)
            mSurface.release();

        if (mConfig.getCaptureSource() == CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val())
        {
            Log.d("Wrap surface texture");
            // The buffer size matches the quality so the virtual display's frames fill the texture
            // at full resolution.
            mSurfaceTexture.setDefaultBufferSize(mQuality.resX, mQuality.resY);
            mSurface = new Surface(mSurfaceTexture);

            // If capture is already running, the existing display is pointed at the new Surface
            // (API 20 and up) instead of being rebuilt.
            if (mVirtualDisplay != null)
            {
                Log.d("Set surface " + mSurface);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                    mVirtualDisplay.setSurface(mSurface);
            }
        }
    }

    public void setFlashState(boolean state)
    {
        mFlashState = state;
    }

    /**
     * Sets the video resolution of the stream.
     */
    public void setVideoSize(int resX, int resY) {
        // The change flag is set only if the resolution differs; for example, calling it twice
        // with 1280x720 marks one change.
        if (mQuality.resX != resX || mQuality.resY != resY) {
            mQuality.resX = resX;
            mQuality.resY = resY;
            mQualityHasChanged = true;
        }
    }

    public void setVideoFramerate(int framerate)
    {
        if (mQuality.framerate != framerate) {
            mQuality.framerate = framerate;
            mQualityHasChanged = true;
        }
    }

    public void setVideoEncodingBitrate(int bitrate)
    {
        if (mQuality.bitrate != bitrate) {
            mQuality.bitrate = bitrate;
            mQualityHasChanged = true;
        }
    }

    /**
     * Sets the configuration of the stream.
     * @param videoQuality Quality of the stream
     */
    public void setVideoQuality(VideoQuality videoQuality)
    {
        // Keeps the caller's object itself, so later edits through the setters also change that
        // object.
        if (!mQuality.equals(videoQuality)) {
            mQuality = videoQuality;
            mQualityHasChanged = true;
        }
    }

    public void setVideoEncoder(int encoder)
    {
        mVideoEncoder = encoder;
    }
    
    /** 
     * Stops the stream.
     */
    @Override
    public synchronized void stop() 
    {
        // The camera stays open after this: it is reconnected and its preview stopped, and
        // stop_preview does the release.
        super.stop();
        if (mConfig.getCaptureSource() == CaptureSources.PP_MODE_CAMERA.val() || 
            mConfig.getCaptureSource() == CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val())
        {
            Log.v("=>stop() mCamera="+mCamera);
    	    if (mCamera != null) {
                try {
                    // prepare unlocked the camera for MediaRecorder; reconnect takes it back
                    // before it is used again. Failures are only logged.
                    mCamera.reconnect();
                } catch (Exception ex) {
                    Log.e(ex.getMessage() != null?ex.getMessage():"unknown error");
                }
    		    // A pending autofocus is cancelled and the flag reset so setAutoFocus can start a
    		    // new one.
    		    if (isAutoFocusing)
    			    mCamera.cancelAutoFocus();
    		    isAutoFocusing = false;
    		    mCamera.stopPreview();
    	    }
            Log.v("<=stop() mCamera="+mCamera);
        }
    }
    
    public void stop_preview()
    {
    	if (mExternalCamera != null)
        {
    		mExternalCamera.stopPreview();
    	}
    	
    	// Camera modes release the camera; virtual-display mode only destroys the display and
    	// keeps the projection, so the next prepare_preview can reuse it.
    	if (mConfig.getCaptureSource() == CaptureSources.PP_MODE_CAMERA.val() || 
            mConfig.getCaptureSource() == CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val())
        {
    		if (mCamera != null) {
                Log.v("=stop_preview");
                try {
                    mCamera.release();
                } catch (Exception ex) {
                    Log.e(ex.getMessage() != null?ex.getMessage():"unknown error");
                }
                mCamera = null;
            }
        }
        else 
            stopScreenCapture();
    }

    /** 
     * Some data (camera device, encoding profiles, encoder profiles...) must be configured before we can start streaming.</br> 
     */
    public void prepare_preview() 
    throws IllegalStateException,IOException {
        // Works with one of three sources, checked in order: the external camera (if the config
        // supplied one), the built-in camera in camera or offscreen mode, or the virtual display.
        // Preview targets should be set first, since each branch reads them.
        Log.d("PREPARE_PREVIEW");
        if (mExternalCamera != null)
        {
            int width, height;

            // A status of -1 from the external camera is reported as a dead camera.
            mExternalCamera.setStatusCallback(new INorvivexExternalCameraStatusCallback()
            {
                public void onStatus(int val)
                {
                    if (val == -1 && media_callback != null)
                        media_callback.onCameraDied();
                }
            });

            if (mSurfaceHolder != null)
                mExternalCamera.setPreviewDisplay(mSurfaceHolder.getSurface());

            // The width that counts is the config width in landscape (orientation 0) and the
            // height otherwise. It is bucketed to a fixed size: 1280 gives 1280x720, 700 gives
            // 720x480, and 640 or less gives 640x480.
            int resX = mConfig.getVideoOrientation() == 0 ? mConfig.getVideoWidth() : mConfig.getVideoHeight();
            if (resX <=  640) {
                width = 640;
                height = 480;
            } else {
                if (resX <=  720) {
                    width = 720;
                    height = 480;
                } else {
                    width = 1280;
                    height = 720;
                }
            }

            // When a texture exists, a fresh Surface sized to the chosen bucket becomes the
            // external camera's preview target, replacing the holder surface set just above.
            if (mSurfaceTexture != null)
            {
                mSurfaceTexture.setDefaultBufferSize(width, height);
                if (mSurface != null)
                    mSurface.release();
                mSurface = new Surface(mSurfaceTexture);
                mExternalCamera.setPreviewDisplay(mSurface);
            }
            mExternalCamera.setPreviewSize(width, height, 1);
            mExternalCamera.startPreview();
        }
        else if (mConfig.getCaptureSource() == CaptureSources.PP_MODE_CAMERA.val() || 
                 mConfig.getCaptureSource() == CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val())
        {
        	// The camera is opened only when none is held, so a second prepare_preview reuses the
        	// open camera and its callbacks.
        	if (mCamera == null) {
                Log.v("CameraID="+mCameraId);
        		mCamera = Camera.open(mCameraId);
                mCamera.setErrorCallback(new Camera.ErrorCallback() {
                    @Override
                    public void onError(int error, Camera camera) {
                        // Server-died and unknown errors always report a dead camera; other error
                        // codes do so only while Session.GetClipin() returns more than 100, and
                        // otherwise are just logged.
                        if (error == Camera.CAMERA_ERROR_SERVER_DIED || error == Camera.CAMERA_ERROR_UNKNOWN) {
                            // In this case the application must release the camera and instantiate a new one
                            Log.e("Media server died ! error="+error);
                            if (media_callback != null)
                                media_callback.onCameraDied();
                        }
                        else if (Session.GetClipin() > 100) {
                            Log.e("Error with the camera: " + error + " Media server died");
                            if (media_callback != null)
                                media_callback.onCameraDied();
                        }
                        else
                            Log.e("Error unknown with the camera: " + error);
                    }
                });
                mCamera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
                    @Override
                    public void onZoomChange(int zoomValue, boolean stopped, Camera cam) {
                        Log.v("onZoomChange zoomValue="+zoomValue + " stopped="+stopped + " camera="+cam);
                    }
                });
                // A freshly opened camera has unknown zoom limits; prepare reads mZoomMax again
                // when it is 0.
                mZoomVal = 0;
                mZoomMax = 0;
            }
        
            Camera.Parameters parameters = mCamera.getParameters();
            Log.e("camera parameters: " + parameters.flatten());

            try { 
	            // Continuous video focus is used when supported; otherwise the driver's default
	            // focus mode stays.
	            List<String> focusModes = parameters.getSupportedFocusModes();
	            if (focusModes != null && 
	            		focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
	            	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	            	Log.v("=prepare_preview set Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO mode");
	            	mCamera.setParameters(parameters);
	            }
	            else
	            	Log.v("=prepare_preview set Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO mode does not supported");

                // The torch mode follows mFlashState; a camera reporting no flash mode is left
                // untouched here.
                if (parameters.getFlashMode()!=null) {
            	    parameters.setFlashMode(mFlashState?Camera.Parameters.FLASH_MODE_TORCH:Camera.Parameters.FLASH_MODE_OFF);
            	    mCamera.setParameters(parameters);
                }

                // Rotation is set up only for non-zero video orientations. It uses the camera's
                // sensor orientation and the current screen rotation in degrees.
                if (mConfig.getVideoOrientation() != 0) {
                    int picture_orientation = m_cameraInfo.orientation;
                    Log.v("CameraInfo orientation="+picture_orientation + " mConfig.getVideoOrientation()=" +mConfig.getVideoOrientation());
                
                    Camera.Parameters rotationParameters = mCamera.getParameters();
                    WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                    int rotation = manager.getDefaultDisplay().getRotation();

                    int degrees = 0;
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            degrees = 0;
                            break;
                        case Surface.ROTATION_90:
                            degrees = 90;
                            break;
                        case Surface.ROTATION_180:
                            degrees = 180;
                            break;
                        case Surface.ROTATION_270:
                            degrees = 270;
                            break;
                    }

                    boolean portrait = mConfig.getVideoOrientation() == 90;

                    int displayRotation;

                    int cameraOrientationOffset = picture_orientation;

                    // Front camera with sensor 270 and screen at ROTATION_0: (270+0)%360=270, then
                    // without the FLIP_X filter (360-270)%360=90. A back camera with sensor 90 at
                    // ROTATION_90 gives (90-90+360)%360=0. FLIP_X inverts which facing gets the
                    // mirror step.
                    if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        displayRotation = (cameraOrientationOffset + degrees) % 360;
                        if (mConfig.getCameraFilter() != NorvivexCaptureConfig.CAMERA_FILTER_FLIP_X)
                            displayRotation = (360 - displayRotation) % 360; // compensate the mirror
                    } else { // back-facing
                        displayRotation = (cameraOrientationOffset - degrees + 360) % 360;
                        if (mConfig.getCameraFilter() == NorvivexCaptureConfig.CAMERA_FILTER_FLIP_X)
                            displayRotation = (360 - displayRotation) % 360; // compensate the mirror
                    }

                    mCamera.setDisplayOrientation(displayRotation);

                    int rotate;
                    // The +360 keeps the result non-negative before the modulo; front 270 at 0
                    // degrees gives rotate 270, back 90 at 90 degrees gives 0.
                    if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        rotate = (picture_orientation + 360 + degrees) % 360;
                    } else {
                        rotate = (picture_orientation + 360 - degrees) % 360;
                    }
                    Log.v("CameraInfo displayRotation="+displayRotation + " degrees="+degrees+" cameraRotationOffset="+picture_orientation+" rotate="+rotate);

                    rotationParameters.set("orientation", mConfig.getVideoOrientation() == 90 ? "portrait" : "landscape");
                    rotationParameters.setRotation(rotate);
                    mCamera.setParameters(rotationParameters);
                    // Re-read because rotationParameters was written. Later setParameters calls with
                    // the old object would otherwise send the stale rotation back.
                    parameters = mCamera.getParameters();
                }

                // Chooses a preview size whose width is at most the target width cx and whose
                // aspect ratio matches within 0.001, keeping the widest such size. In portrait
                // both the ratio and cx use the swapped config values.
                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                if (sizes != null && sizes.size()>0) {
                    // Fit view to full screen (with camera rotate case)
                    double screenAspectRatio = mConfig.getVideoOrientation() == 0
                            ? (double) mConfig.getVideoWidth() / mConfig.getVideoHeight()
                            : (double) mConfig.getVideoHeight() / mConfig.getVideoWidth();

                    int preview_x = 0, preview_y = 0; //save if set resolution is matched with aspect ratio

                    int preview_mismatch_sizes_cx = 0;
                    int preview_mismatch_sizes_cy = 0;
                    String size_str =
                            "getSupportedPreviewSizes=";
                    for (Camera.Size size : sizes) {
                        size_str += " " + size.width + "x" + size.height + ";";
                        if (size.height < 1)
                            continue;
                        int cx = mConfig.getVideoOrientation() == 0
                                ? mConfig.getVideoWidth()
                                : mConfig.getVideoHeight();

                        // Example: target 1280x720 gives ratio 1.778; among 1920x1080, 1280x720
                        // and 640x480 the first exceeds cx, and 1280x720 matches and is kept.
                        if (true
                                && preview_x <= size.width && size.width <= cx
                                && Math.abs(screenAspectRatio - ((double) size.width / size.height)) < 0.001) {
                            preview_x = size.width;
                            preview_y = size.height;
                        }
                        // Until an exact match is found, the widest size not above cx is also
                        // tracked as a fallback. For instance, with only 1024x768 and 800x600 for
                        // a 1280-wide target, 1024x768 is used.
                        if(true
                                && preview_x == 0
                                && preview_mismatch_sizes_cx <= size.width && size.width <= cx 
                                ) {
                            preview_mismatch_sizes_cx = size.width;
                            preview_mismatch_sizes_cy = size.height;
                        }
                    }
                    if (preview_x == 0) {
                        preview_x = preview_mismatch_sizes_cx;
                        preview_y = preview_mismatch_sizes_cy;
                    }

                    Log.v("=prepare_preview cam_preview_sizes="+size_str);

                    // If no size fits under cx at all, the camera keeps its default preview size.
                    if (preview_x > 0) {
                        Log.v("=prepare_preview surface aspect setPreviewSize="+preview_x+"x"+preview_y+
                                " aspect="+screenAspectRatio);
                        parameters.setPreviewSize(preview_x, preview_y);
                        mCamera.setParameters(parameters);
                    }
                }

	            // Supported video sizes are only logged here; nothing is chosen from them.
	            List<Camera.Size> vsizes = parameters.getSupportedVideoSizes();
	            if (vsizes != null 
	            		&& vsizes.size() > 0) {
	                String size_str = "getSupportedVideoSizes=";
	                for (Camera.Size size : vsizes) {
	                    size_str += " " + size.width + "x" + size.height + ";";
	                }
	                Log.v("=prepare_preview cam_video_sizes="+size_str);
	            }

                // Finally we are ready to start the preview
    	        if (mSurfaceHolder != null)
    	            mCamera.setPreviewDisplay(mSurfaceHolder);
                // A holder and a texture may both be set; each is handed to the camera, the
                // texture last.
                if (mSurfaceTexture != null)
                    mCamera.setPreviewTexture(mSurfaceTexture);
    	        mCamera.startPreview();
            } catch (RuntimeException e) {
            	// On failure the camera is released and nulled before rethrowing, so the next call
            	// reopens it.
            	mCamera.release();
                mCamera = null;
                throw e;
            } catch (IOException e) {
            	mCamera.release();
                mCamera = null;
                throw e;
            }
        }
        else if (mConfig.getCaptureSource() == CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val())
        {
            // Screen capture starts only after the permission result has been stored through
            // setResultCodeData.
            if (mResultCode == Activity.RESULT_OK && mResultData != null)
                startScreenCapture();
            else
                throw new RuntimeException("ResultCode != Activity.RESULT_OK, you have to ask permission first!");
        }
    }   


    /**
     * Prepares the inherited MediaRecorder to record from the camera: it opens the camera if
     * needed, applies flash, zoom limits and rotation, then unlocks the camera and configures the
     * recorder from mQuality.
     */
    @Override
    public void prepare(String media_filename) throws IllegalStateException, IOException {
        int picture_orientation = 0;
        // The recorder is reset first so settings from an earlier preparation don't carry over.
        mMediaRecorder.reset();
        
        if (mCamera == null) {
            mCamera = Camera.open(mCameraId);
            mCamera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera camera) {
                    if (error == Camera.CAMERA_ERROR_SERVER_DIED || error == Camera.CAMERA_ERROR_UNKNOWN) {
                        // In this case the application must release the camera and instantiate a new one
                        Log.e("Media server died !. error="+error);
                        if (media_callback != null)
                            media_callback.onCameraDied();
                    }
                    else if (Session.GetClipin() > 100) {
                        Log.e("Error with the camera: " + error + " Media server died");
                        if (media_callback != null)
                            media_callback.onCameraDied();
                    }
                    else
                        Log.e("Error unknown with the camera: " + error);
                }
            });
            mZoomVal = 0;
            mZoomMax = 0;
        }
        Camera.Parameters parameters = mCamera.getParameters();

        // Preview fps ranges come scaled by 1000, so dividing gives frames per second; for
        // example, 30000 logs as 30.
        for (int[] fpsRange : parameters.getSupportedPreviewFpsRange()) {
          StringBuffer buff = new StringBuffer();
          buff.append("supportedPreviewRate: ");
          for (int rate : fpsRange) {
            buff.append(rate/1000 + ", ");
          }
          Log.d(buff.toString());
        }

        // Profile lookups are only logged and do not affect the recorder settings below.
        if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P)) {
            CamcorderProfile p = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P);
            Log.v("QUALITY_TIME_LAPSE_720P " + p.toString());
        } else
            Log.v("NO PROFILE QUALITY_TIME_LAPSE_720P ");

        if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_720P)) {
            CamcorderProfile p = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_720P);
            Log.v("QUALITY_720P quality="+p.quality + " bitrate="+p.videoBitRate+" fps="+p.videoFrameRate + " x="+p.videoFrameWidth + " y="+p.videoFrameHeight);
        } else
            Log.v("NO PROFILE QUALITY_720P ");

        try {
            parameters = mCamera.getParameters();

        	// Asking for flash on a camera that reports no flash mode fails the whole prepare
        	// through the catch below.
        	if (mFlashState) {
        		if (parameters.getFlashMode()==null) {
        			// The phone has probably no flash or the driver is bad
        			throw new IllegalStateException("Can't turn the flash on !");
        		} else {
        			parameters.setFlashMode(mFlashState?Camera.Parameters.FLASH_MODE_TORCH:Camera.Parameters.FLASH_MODE_OFF);
    				mCamera.setParameters(parameters);
        		}
        	}

            // The maximum zoom is read only once per opened camera, while mZoomMax is still 0.
            if (mZoomMax == 0) {
        		if (parameters.isZoomSupported()) {
        			mZoomMax = parameters.getMaxZoom();
        			Log.v("Zoom supported! max_zoom=" + mZoomMax);
        		}
        		else
        			Log.v("Zoom NOT supported :(");
            }

			if (parameters.isSmoothZoomSupported())
				Log.v("Smooth Zoom supported! max_zoom=" + mZoomMax);
			else
				Log.v("Smooth Zoom NOT supported :(");

            // Only portrait quality (90) sets rotation here. Unlike prepare_preview, the front
            // camera is always mirror-compensated whatever the camera filter is.
            if (mQuality.orientation == 90) {
                picture_orientation = m_cameraInfo.orientation;
                Log.v("CameraInfo orientation="+picture_orientation);
                
                WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                int rotation = manager.getDefaultDisplay().getRotation();

                int degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }

                int displayRotation;

                int cameraOrientationOffset = picture_orientation;

                if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    displayRotation = (cameraOrientationOffset + degrees) % 360;
                    displayRotation = (360 - displayRotation) % 360; // compensate the mirror
                } else { // back-facing
                    displayRotation = (cameraOrientationOffset - degrees + 360) % 360;
                }

                mCamera.setDisplayOrientation(displayRotation);

                int rotate;
                if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    rotate = (picture_orientation + 360 + degrees) % 360;
                } else {
                    rotate = (picture_orientation + 360 - degrees) % 360;
                }
                Log.v("CameraInfo displayRotation="+displayRotation + " degrees="+degrees+" cameraRotationOffset="+picture_orientation+" rotate="+rotate);

                parameters.set("orientation", "portrait");
                parameters.setRotation(rotate);
                mCamera.setParameters(parameters);
            }
            // Preview must stop and the camera must be unlocked before MediaRecorder.setCamera can
            // take it over.
            mCamera.stopPreview();
            mCamera.unlock();
        
            mMediaRecorder.setCamera(mCamera);

            // MediaRecorder requires this order: source, then output format, then encoder and
            // stream settings.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            int mode = this.mode;
            mMediaRecorder.setVideoEncoder(mVideoEncoder);

            mMediaRecorder.setVideoSize(mQuality.resX, mQuality.resY);
            Log.v("resX="+mQuality.resX + " resY="+mQuality.resY);
            mMediaRecorder.setVideoFrameRate(mQuality.framerate);
            Log.v("HRV bitrate="+mQuality.bitrate);
            mMediaRecorder.setVideoEncodingBitRate(mQuality.bitrate);

            // Orientation 0 needs no hint; any other value is written as rotation metadata.
            if (mQuality.orientation != 0) {
            	mMediaRecorder.setOrientationHint(mQuality.orientation);
            }

        	if (mSurfaceHolder != null)
                mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());

            // The change flag clears only if the superclass prepare succeeds; an exception leaves
            // it set.
            super.prepare(media_filename);
            
            mQualityHasChanged = false;
        } catch (RuntimeException e) {
        	// The camera is released and nulled on failure, so the next prepare or prepare_preview
        	// opens a fresh one.
        	mCamera.release();
            mCamera = null;
            throw e;
        } catch (IOException e) {
        	mCamera.release();
            mCamera = null;
            throw e;
        }
    }
    
    @Override
    public void release() 
    {
        // stop must run before stop_preview, because stop reconnects the camera and stop_preview
        // then releases it.
        stop();
        stop_preview();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            if (mDisplayManager != null)
                mDisplayManager.unregisterDisplayListener(mDisplayListener);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mProjection != null)
        {
            Log.v("stop Virtual Display");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // The callback is unregistered before stop so onStop does not run while the
                // projection is cleared here.
                mProjection.unregisterCallback(mProjectionCallback);
                mProjection.stop();
                mProjection = null;
            }
        }
        if (mProjectionManager != null)
            mProjectionManager = null;
        
        super.release();
    }

    /**
     * Each call advances the zoom index by one step and returns the resulting ratio; a missing
     * camera returns 0. At mZoomMax the current ratio is returned unchanged.
     */
    public int setZoomIn(int zoomVal)
    {
        if (mCamera == null) return 0;
        boolean need_set = false;
    	Camera.Parameters parameters = mCamera.getParameters();

    	if (!isSamsungS4Zoom && mZoomVal >= mZoomMax) {

        	return getZoomVal();
    	}

		// Any zoom step invalidates focus so that the next setAutoFocus focuses again.
		isFocused = false;
    	// On the flagged device only the first step of a gesture sends the optical tele-start
    	// action; the driver then zooms until setZoomStop.
    	if (isSamsungS4Zoom) {
    		if (!isZoomStarted) {
    			need_set = true;
        		parameters.set("mode", "smart-auto");
        		parameters.set("zoom-action", "optical-tele-start");
			}
    		isZoomStarted = true;
    	}
    	else {
    		mZoomVal++;
            parameters.setZoom(mZoomVal);
	        need_set = true;
    	}
        if (need_set) {
            mCamera.setParameters(parameters);
        }
        return getZoomVal();
    }

    /**
     * Mirror of setZoomIn: it steps the index down by one and stops at 0; the flagged device gets
     * a single wide-start action per gesture.
     */
    public int setZoomOut(int zoomVal)
    {
        if (mCamera == null) return 0;
        boolean need_set = false;
    	Camera.Parameters parameters = mCamera.getParameters();
    	if (!isSamsungS4Zoom && mZoomVal <= 0) {

        	return getZoomVal();
    	}

		isFocused = false;
    	if (isSamsungS4Zoom) {
    		if (!isZoomStarted) {
    			need_set = true;
        		parameters.set("mode", "smart-auto");
    			parameters.set("zoom-action", "optical-wide-start");
			}
    		isZoomStarted = true;
    	}
    	else {
    		mZoomVal--;
            parameters.setZoom(mZoomVal);
    		need_set = true;
    	}
        if (need_set) {
            mCamera.setParameters(parameters);
        }
        return getZoomVal();
    }
    
    /**
     * Only sends the stop action after a flagged-device zoom gesture began, and clears the flag so
     * the next step starts a new gesture.
     */
    public void setZoomStop()
    {

		if (mCamera == null) return;
		if (!isZoomStarted) return;
		
		isZoomStarted = false;
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.set("zoom-action", "zoom-stop");
        mCamera.setParameters(parameters);
        Log.v("<=setZoomStop");
    }

    /**
     * Returns the zoom ratio scaled by 100 for the current index; for example, ratios [100, 110,
     * 120] at index 2 give 120. Without a ratio list it reports 100.
     */
    public int getZoomVal()
    {
    	Camera.Parameters parameters = mCamera.getParameters();
    	List<Integer> zoom_ratios = parameters.getZoomRatios();
    	if (zoom_ratios == null)
    		return 100;
        int zoom_ratio;
		if (!isSamsungS4Zoom) {
        	zoom_ratio = zoom_ratios.get(mZoomVal).intValue();
		}
		else {
			// On the flagged device the index comes from the driver's curr_zoom_level, since its
			// zoom runs on its own.
			mZoomVal = parameters.getInt("curr_zoom_level");
			
			zoom_ratio = zoom_ratios.get(mZoomVal).intValue();
		}

		String str = parameters.flatten();
		Log.v("all params1="+str);
		return zoom_ratio;
    }

    /**
     * Starts one autofocus pass unless the last one succeeded and no zoom has happened since. A
     * pending pass is cancelled first.
     */
    public void setAutoFocus() {

		if (mCamera == null) return;
		if (isFocused) return;

		if (isAutoFocusing) {
			mCamera.cancelAutoFocus();
			isAutoFocusing = false;
		}
		isAutoFocusing = true;
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				Log.v("onAutoFocus success="+success);
				// The result decides whether the next setAutoFocus call is skipped.
				isAutoFocusing = false;
				isFocused = success;
			}
        });
    }

    /**
     * Each subclass describes its own encoding for the session.
     */
    @Override
    public abstract String generateSessionDescription() throws IllegalStateException, IOException;

}
