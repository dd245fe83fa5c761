/*
 * Draws camera (or, in surface capture mode, Surface-fed) frames through an external texture to a
 * GLSurfaceView and hands each latched frame to TextureMovieEncoder instances for recording.
 * Callers only set request fields (mRecordingEnabled, mNewFilter, incoming size), and onDrawFrame
 * on the GL thread turns them into encoder starts, program swaps and setTexSize calls.
 * onSurfaceCreated must run before any frame work, because it builds mFullScreen, the texture and
 * the SurfaceTexture. onPause tears these down and stops recording. The audio encoder is started
 * only once every video encoder it expects has registered a muxer.
 */
package com.norvivex.libcapture.recordmc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.Surface;

import com.norvivex.libcapture.InternalDataCallback;
import com.norvivex.libcapture.MLog;
import com.norvivex.libcapture.NorvivexCaptureCallback;
import com.norvivex.libcapture.NorvivexCaptureConfig;
import com.norvivex.libcapture.render.FullFrameRect;
import com.norvivex.libcapture.render.Texture2dProgram;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraSurfaceRenderer implements GLSurfaceView.Renderer {
    public static final String TAG = "CameraSurfaceRenderer";
    public static final boolean VERBOSE = false;
    public static final int LOG_LEVEL = 2;
    public static MLog Log = new MLog(TAG, LOG_LEVEL);

    public Context mContext;
    public NorvivexCaptureConfig mConfig;
    public InternalDataCallback mCallback_internal;
    public NorvivexCaptureCallback mCallback;
    /**
     * Set in the constructor, so it always refers to the most recently constructed renderer.
     */
    public static CameraSurfaceRenderer sCSRenderer;

    public FullFrameRect mFullScreen; // full-screen display
    /**
     * 4x4 matrix refilled from SurfaceTexture.getTransformMatrix on each drawn frame.
     */
    public final float[] mSTMatrix = new float[16]; // texture matrix
    /**
     * -1 until onSurfaceCreated creates the texture object in the GL context.
     */
    public int mTextureId;
    public SurfaceTexture mSurfaceTexture; // receives the output from Camera
    public Surface mSurface;
    /**
     * Its mReadyFence is the lock held around updateTexImage and drawing in onDrawFrame, and
     * internalStartRecording gives the same fence object to the trans encoder.
     */
    public TextureMovieEncoder mVideoEncoderMain = new TextureMovieEncoder();
    public TextureMovieEncoder mVideoEncoderSec = null;
    public TextureMovieEncoder mVideoEncoderTrans = null;
    public AudioEncoderCore mAudioEncoder = null;

    public static final int RECORDING_OFF = 0; // video recording is stopped
    public static final int RECORDING_ON = 1; // video recording is started
    public static final int RECORDING_RESUMED = 2; // video recording is restarted
    /**
     * Starts at -1, which both switches in onDrawFrame reject with a RuntimeException;
     * onSurfaceCreated sets RECORDING_OFF before the first frame.
     */
    public int mRecordingStatus;
    /**
     * Request flag only; onDrawFrame compares it with mRecordingStatus to decide when to start
     * encoders.
     */
    public boolean mRecordingEnabled;

    /**
     * When true, the next drawn frame pushes mIncomingWidth/mIncomingHeight into the program with
     * setTexSize.
     */
    public boolean mIncomingSizeUpdated;
    public int mIncomingWidth;
    public int mIncomingHeight;

    /**
     * The -1 and 0 start values differ, so the first frame with a known size calls updateFilter
     * and installs filter 0.
     */
    public int mCurrentFilter;
    public int mNewFilter;

    public CameraSurfaceRenderer(Context context, NorvivexCaptureConfig config, InternalDataCallback internalCb, NorvivexCaptureCallback cb) {
        super();

        mContext = context;
        sCSRenderer = this;
        mConfig = config;
        mCallback_internal = internalCb;
        mCallback = cb;

        mTextureId = -1;

        mRecordingStatus = -1;
        mRecordingEnabled = false;

        mIncomingSizeUpdated = false;
        mIncomingWidth = mIncomingHeight = -1;

        mCurrentFilter = -1;
        mNewFilter = 0;
    }

    /**
     * Releases the Surface before the SurfaceTexture it wraps, then the display program, then
     * stops any recording.
     */
    public void onPause() {
        Log.d("=>onPause mSurfaceTexture="+mSurfaceTexture);
        if (mSurface != null) {
            Log.d("renderer pausing -- releasing Surface");
            mSurface.release();
            mSurface = null;
        }

        if (mSurfaceTexture != null) {
            Log.d("renderer pausing -- releasing SurfaceTexture");
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mFullScreen != null) {
            mFullScreen.release(false);
            mFullScreen = null;
        }

        internalStopRecording();

        // With the size back at -1, onDrawFrame skips drawing until setCameraPreviewSize is called
        // again.
        mIncomingWidth = mIncomingHeight = -1;
        Log.d("<=onPause");
    }

    /**
     * Takes effect on the next onDrawFrame, which starts the encoders on the GL thread while the
     * status is RECORDING_OFF.
     */
    public void startRecord() {
        mRecordingEnabled = true;
    }

    /**
     * internalStopRecording does nothing unless the status is RECORDING_ON or RECORDING_RESUMED.
     */
    public void stopRecord() {
        mRecordingEnabled = false;

        if (mAudioEncoder != null) {
            mAudioEncoder.release();
        }

        internalStopRecording();
    }

    /**
     * Applied lazily: onDrawFrame calls updateFilter when this differs from mCurrentFilter.
     */
    public void changeFilterMode(int filterMode) {
        mNewFilter = filterMode;
    }

    /**
     * Maps mNewFilter 0 to 5 to a program type plus an optional 3x3 kernel; any other value
     * throws. It dereferences mFullScreen, so it needs onSurfaceCreated to have run.
     */
    public void updateFilter() {
        Texture2dProgram.ProgramType programType;
        float[] kernel = null;
        float colorAdj = 0.0f;

        Log.d("Updating filter to " + mNewFilter);
        String vertSh = "";
        String fragSh = "";
        switch (mNewFilter) {
            case 0:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT;
                // Flip needs the filter value to equal CAMERA_FILTER_FLIP_X exactly, while the
                // custom shader test below checks individual bits; flip wins when both hold.
                boolean flipHorizontal = (mConfig != null && mConfig.getCameraFilter() == NorvivexCaptureConfig.CAMERA_FILTER_FLIP_X);
                // bit 2: custom vertex shader, bit 4: custom fragment shader
                boolean customShaders = mConfig != null
                        && (((mConfig.getCameraFilter() & NorvivexCaptureConfig.CAMERA_FILTER_CUSTOM_VERTEX_SHADER) != 0) || ((mConfig.getCameraFilter() & NorvivexCaptureConfig.CAMERA_FILTER_CUSTOM_FRAGMENT_SHADER) != 0));
                if (flipHorizontal) {
                    programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FLIP;
                    vertSh = "";
                    fragSh = "";
                } else if(customShaders) {
                    programType = Texture2dProgram.ProgramType.TEXTURE_EXT_CUSTOM;
                    // A shader string is taken only when its own bit is set; otherwise an empty
                    // string is passed.
                    vertSh = ((mConfig.getCameraFilter() & NorvivexCaptureConfig.CAMERA_FILTER_CUSTOM_VERTEX_SHADER) != 0) ? mConfig.getCameraCustomVertexShader() : "";
                    fragSh = ((mConfig.getCameraFilter() & NorvivexCaptureConfig.CAMERA_FILTER_CUSTOM_FRAGMENT_SHADER) != 0) ? mConfig.getCameraCustomFragmentShader() : "";
                } else {
                    vertSh = "";
                    fragSh = "";
                }
                break;
            case 1:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_BW;
                break;
            case 2:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                // Weights sum to 16/16 = 1, so flat areas keep their brightness while neighbours
                // are averaged.
                kernel = new float[] {
                        1f/16f, 2f/16f, 1f/16f,
                        2f/16f, 4f/16f, 2f/16f,
                        1f/16f, 2f/16f, 1f/16f };
                break;
            case 3:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                // Sum is 5 - 4 = 1, so flat areas are unchanged and differences from neighbours
                // are amplified.
                kernel = new float[] {
                        0f, -1f, 0f,
                        -1f, 5f, -1f,
                        0f, -1f, 0f };
                break;
            case 4:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                // Sum is 8 - 8 = 0, so a flat area goes to zero and only edges stay.
                kernel = new float[] {
                        -1f, -1f, -1f,
                        -1f, 8f, -1f,
                        -1f, -1f, -1f };
                break;
            case 5:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                // Sum is 2 - 1 - 1 = 0; colorAdj 0.5 is passed along with the kernel to setKernel.
                kernel = new float[] {
                        2f, 0f, 0f,
                        0f, -1f, 0f,
                        0f, 0f, -1f };
                colorAdj = 0.5f;
                break;
            default:
                throw new RuntimeException("Unknown filter mode " + mNewFilter);
        }

        // Only create a new program when the program type changes.
        if (programType != mFullScreen.getProgram().getProgramType())
        {
            // Moving between filters 2 to 5 keeps the same TEXTURE_EXT_FILT program and only swaps
            // the kernel. New shader strings with an unchanged TEXTURE_EXT_CUSTOM type also keep
            // the old program.
            mFullScreen.changeProgram(new Texture2dProgram(programType, vertSh, fragSh));
            // If we created a new program, we need to initialize the texture width/height.
            mIncomingSizeUpdated = true;
        }

        // Update the filter kernel (if any).
        if (kernel != null)
        {
            mFullScreen.getProgram().setKernel(kernel, colorAdj);
        }

        // Recorded last, so a throw in the switch leaves mCurrentFilter unchanged.
        mCurrentFilter = mNewFilter;
    }

    /**
     * mConfig must be non-null here. In surface capture mode with a program present, the size is
     * applied at once and the flag cleared; otherwise it waits for onDrawFrame.
     */
    public void setCameraPreviewSize(int width, int height) {
        Log.d("setCameraPreviewSize width="+width+" height="+height);
        mIncomingWidth = width;
        mIncomingHeight = height;
        mIncomingSizeUpdated = true;
        if (mConfig.getCaptureSource() == NorvivexCaptureConfig.CaptureSources.PP_MODE_SURFACE.val() && mFullScreen != null) {
            mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
            mIncomingSizeUpdated = false;
        }
    }

    /**
     * Ignored outside surface capture mode or before the program exists.
     */
    public void setCameraPreviewViewport(int x, int y, int width, int height) {
        if (mConfig.getCaptureSource() == NorvivexCaptureConfig.CaptureSources.PP_MODE_SURFACE.val() && mFullScreen != null) {
            mFullScreen.getProgram().setViewport(x, y, width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.d("onSurfaceCreated");
        // The flag is cleared just before the test, so the status always becomes RECORDING_OFF and
        // a recording request made earlier has to be made again.
        mRecordingEnabled = false;
        if (mRecordingEnabled) {
            mRecordingStatus = RECORDING_RESUMED;
        } else {
            mRecordingStatus = RECORDING_OFF;
        }
        // Set up the texture blitter that will be used for on-screen display.
        Texture2dProgram.ProgramType progType = Texture2dProgram.ProgramType.TEXTURE_EXT;
        boolean flipHorizontal = (mConfig != null && mConfig.getCameraFilter() == NorvivexCaptureConfig.CAMERA_FILTER_FLIP_X);
        boolean customShaders = mConfig != null
                && (((mConfig.getCameraFilter() & NorvivexCaptureConfig.CAMERA_FILTER_CUSTOM_VERTEX_SHADER) != 0) || ((mConfig.getCameraFilter() & NorvivexCaptureConfig.CAMERA_FILTER_CUSTOM_FRAGMENT_SHADER) != 0));
        String vertSh = "";
        String fragSh = "";
        if (flipHorizontal) {
            progType = Texture2dProgram.ProgramType.TEXTURE_EXT_FLIP;
            vertSh = "";
            fragSh = "";
        } else if(customShaders) {
            progType = Texture2dProgram.ProgramType.TEXTURE_EXT_CUSTOM;
            vertSh = ((mConfig.getCameraFilter() & NorvivexCaptureConfig.CAMERA_FILTER_CUSTOM_VERTEX_SHADER) != 0) ? mConfig.getCameraCustomVertexShader() : "";
            fragSh = ((mConfig.getCameraFilter() & NorvivexCaptureConfig.CAMERA_FILTER_CUSTOM_FRAGMENT_SHADER) != 0) ? mConfig.getCameraCustomFragmentShader() : "";
        }
        mFullScreen = new FullFrameRect(
                new Texture2dProgram(progType, vertSh, fragSh));
        // The texture is created in the current EGL context and the SurfaceTexture is bound to it;
        // both are rebuilt on every surface creation.
        mTextureId = mFullScreen.createTextureObject();

        // Create a SurfaceTexture, with an external texture, in this EGL context.
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        // Outside surface capture mode mSurface stays null, and getSurface returns null.
        if (mConfig.getCaptureSource() == NorvivexCaptureConfig.CaptureSources.PP_MODE_SURFACE.val()) {
            mSurface = new Surface(mSurfaceTexture);
        }

        if (mCallback_internal != null) {
            // Hands the new SurfaceTexture to the internal callback, whose code is not part of
            // this class.
            mCallback_internal.onCameraSurfaceReady(mSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("onSurfaceChanged "+width+"x"+height);

        // The GL viewport covers the whole view.
        gl.glViewport(0,0,width,height);

        if (mCallback_internal != null) {
            mCallback_internal.onCameraSurfaceChanged(mSurfaceTexture, width, height);
        }
    }

    public Surface getSurface() {
        return mSurface;
    }

    /**
     * Must run on the GL thread, because each encoder is given EGL14.eglGetCurrentContext() to
     * share the texture with.
     */
    @SuppressLint("NewApi")
    private void internalStartRecording() {
        int resX = 0, resY = 0, transX = 0, transY = 0, outputBitrate=0, transBitrate=0;
        if (mConfig.getTransType() == NorvivexCaptureConfig.CaptureTransType.VT_RND_WND) {
            if (mVideoEncoderTrans == null) {
                mVideoEncoderTrans = new TextureMovieEncoder();
                mVideoEncoderTrans.mReadyFence = mVideoEncoderMain.mReadyFence;
            }
            transX = mConfig.getTransWidth();
            transY = mConfig.getTransHeight();
            // The config bitrate is multiplied by 1000, so 4000 becomes 4,000,000. The trans
            // encoder uses the same bitrate as the main one.
            transBitrate = mConfig.getVideoBitrate() * 1000;

            // Start transcoding video encoder
            mVideoEncoderTrans.startRecording(new TextureMovieEncoder.EncoderConfig(
                    null, transX, transY, transBitrate, mConfig.getVideoFramerate(), mConfig.getVideoKeyFrameInterval(), EGL14.eglGetCurrentContext(),
                    mContext, mConfig, mCallback_internal, mCallback, false, true
            ));
        } else {
            // Set to null so the stop, resume and frame-feeding paths skip it.
            mVideoEncoderTrans = null;
        }

        resX = mConfig.getVideoWidth();
        resY = mConfig.getVideoHeight();
        outputBitrate = mConfig.getVideoBitrate() * 1000;

        Log.i("=>internalStartRecording resX=" + resX + " resY=" + resY + " bitrate=" + outputBitrate);
        // Start video encoder (regardless of transcoding)
        mVideoEncoderMain.startRecording(new TextureMovieEncoder.EncoderConfig(
                null, resX, resY, outputBitrate, mConfig.getVideoFramerate(), mConfig.getVideoKeyFrameInterval(), EGL14.eglGetCurrentContext(),
                mContext, mConfig, mCallback_internal, mCallback, false, false
        ));

        Log.i("<=internalStartRecording OK");
    }

    /**
     * No-op unless recording is on or resumed. It stops audio, then the sec, main and trans
     * encoders, then reports RECORDING_OFF.
     */
    private void internalStopRecording() {
        // recording state -> off
        if (mRecordingStatus == RECORDING_ON || mRecordingStatus == RECORDING_RESUMED) {
            Log.d("=>internalStopRecording");
            if (mAudioEncoder != null) {
                mAudioEncoder.stop();
            }
            if (mVideoEncoderSec != null) {
                mVideoEncoderSec.stopRecording();
            }
            if (mVideoEncoderMain != null) {
                mVideoEncoderMain.stopRecording();
            }
            if (mVideoEncoderTrans != null) {
                mVideoEncoderTrans.stopRecording();
            }
            mRecordingStatus = RECORDING_OFF;
            if (mCallback_internal != null) {
                mCallback_internal.onRenderStateChanged(mRecordingStatus);
            }
            Log.d("<=internalStopRecording");
        }
    }

    /**
     * Counts the non-null sec and main encoders; the trans encoder is not counted. With only the
     * main encoder, cnt is 1, and the first registered muxer makes the count match, so audio
     * starts.
     */
    synchronized public void onVideoEncoderStarted(VideoEncoderCore videoEncoder) {
        if (mAudioEncoder == null) {
            return;
        }

        if (videoEncoder != null) {
            mAudioEncoder.addMuxer(videoEncoder);
        }
        int cnt = 0;
        if (mVideoEncoderSec != null) {
            cnt++;
        }
        if (mVideoEncoderMain != null) {
            cnt++;
        }
        int mc = mAudioEncoder.getMuxerCount();
        Log.i("=onVideoEncoderStarted mc="+mc+" cnt="+cnt);

        if (mAudioEncoder.getMuxerCount() == cnt) {
            mAudioEncoder.start();
        }
    }

    /**
     * Releases the audio encoder whichever video encoder stopped.
     */
    public void onVideoEncoderStopped(VideoEncoderCore videoEncoder) {
        if (mAudioEncoder != null) {
            mAudioEncoder.release();
        }
    }

    /**
     * Reports RECORDING_OFF to the callback without changing mRecordingStatus.
     */
    public void onVideoEncoderQuit() {
        if (mCallback_internal != null) {
            mCallback_internal.onRenderStateChanged(RECORDING_OFF);
        }
    }

    /**
     * Points existing encoders at the current EGL context after the GL surface was recreated.
     */
    @SuppressLint("NewApi")
    private void internalResumeRecording() {
        if (mVideoEncoderSec != null) {
            mVideoEncoderSec.updateSharedContext(EGL14.eglGetCurrentContext());
        }
        if (mVideoEncoderMain != null) {
            mVideoEncoderMain.updateSharedContext(EGL14.eglGetCurrentContext());
        }
        if (mVideoEncoderTrans != null) {
            mVideoEncoderTrans.updateSharedContext(EGL14.eglGetCurrentContext());
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Null before onSurfaceCreated and after onPause, so no GL work runs then.
        if (mSurfaceTexture == null) {
            return;
        }

        // Latch the data.
        if (mVideoEncoderMain != null) {
            // Latching under mReadyFence keeps it from overlapping any other code synchronized on
            // that same fence object.
            synchronized (mVideoEncoderMain.mReadyFence) {
                mSurfaceTexture.updateTexImage();
            }
        } else {
            mSurfaceTexture.updateTexImage();
        }

        if (mRecordingEnabled) {
            switch (mRecordingStatus) {
                // On API levels below 18 the encoders are not started, yet the status still
                // becomes RECORDING_ON.
                case RECORDING_OFF:
                    Log.d("START recording");
                    // start recording
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        internalStartRecording();
                    }
                    mRecordingStatus = RECORDING_ON;
                    if (mCallback_internal != null) {
                        mCallback_internal.onRenderStateChanged(mRecordingStatus);
                    }
                    break;
                case RECORDING_RESUMED:
                    Log.d("RESUME recording");
                    // update context
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        internalResumeRecording();
                    }
                    mRecordingStatus = RECORDING_ON;
                    break;
                case RECORDING_ON:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        } else {
            // Stopping is done by stopRecord, so this branch only checks that the status is valid.
            switch (mRecordingStatus) {
                case RECORDING_ON:
                case RECORDING_RESUMED:
                case RECORDING_OFF:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        }

        // Each encoder gets the texture id before its frameAvailable call.
        if (mRecordingStatus == RECORDING_ON) {
            if (mVideoEncoderSec != null) {
                mVideoEncoderSec.setTextureId(mTextureId);
            }
            if (mVideoEncoderMain != null) {
                mVideoEncoderMain.setTextureId(mTextureId);
            }
            if (mVideoEncoderTrans != null) {
                mVideoEncoderTrans.setTextureId(mTextureId);
            }

            if (mVideoEncoderSec != null) {
                mVideoEncoderSec.frameAvailable(mSurfaceTexture);
            }
            if (mVideoEncoderMain != null) {
                mVideoEncoderMain.frameAvailable(mSurfaceTexture);
            }
            if (mVideoEncoderTrans != null) {
                mVideoEncoderTrans.frameAvailable(mSurfaceTexture);
            }
        }

        // Encoders were already fed above, so only on-screen drawing waits for a known size.
        if (mIncomingWidth <= 0 || mIncomingHeight <= 0) {
            // Texture size isn't set yet; skip drawing until it is.
            Log.i("Drawing before incoming texture size set; skipping");
            return;
        }

        // Runs before the size check below, because a program swap sets mIncomingSizeUpdated and
        // the new program needs the size.
        if (mCurrentFilter != mNewFilter) {
            updateFilter();
        }
        if (mIncomingSizeUpdated) {
            mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
            mIncomingSizeUpdated = false;
        }

        // Draw texture
        if (mVideoEncoderMain != null) {
            synchronized (mVideoEncoderMain.mReadyFence) {
                // The matrix is read after this frame's updateTexImage, so it matches the latched
                // image.
                mSurfaceTexture.getTransformMatrix(mSTMatrix);
                mFullScreen.drawFrame(mTextureId, mSTMatrix);
            }
        }
    }

    /**
     * When the secondary output is requested but absent, the main encoder gets the bitrate
     * instead.
     */
    public void applyBitrate(int bitrate, boolean outputSecondary)
    {
        if (outputSecondary && mVideoEncoderSec != null){
            mVideoEncoderSec.setBitrate(bitrate);
        } else if (mVideoEncoderMain != null){
            mVideoEncoderMain.setBitrate(bitrate);
        }
    }

    /**
     * Same fallback as applyBitrate: without a secondary encoder the main one is updated.
     */
    public void applyFramerate(int framerate, boolean outputSecondary)
    {
        if (outputSecondary && mVideoEncoderSec != null){
            mVideoEncoderSec.setFramerate(framerate);
        } else if (mVideoEncoderMain != null){
            mVideoEncoderMain.setFramerate(framerate);
        }
    }
}
