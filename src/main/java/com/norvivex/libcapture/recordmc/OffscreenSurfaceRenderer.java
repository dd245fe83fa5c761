/*
 * Sets up an offscreen capture pipeline on its own HandlerThread: it creates an output surface
 * sized from the config (an API-dependent implementation), a main texture encoder, an optional
 * transmission encoder in VT_RND_WND mode and an optional audio encoder. The constructor blocks
 * until the surface and main encoder exist, then hands the SurfaceTexture to the internal
 * callback. FrameAvailable draws the surface image and pushes that frame to every encoder that is
 * present. startRecord, stopRecord and Close post their work to the capture thread, so it runs
 * there in call order. Encoders report start and stop back here, and audio starts once the counted
 * video encoders are running.
 */
package com.norvivex.libcapture.recordmc;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.cts.OutputSurface;
import android.media.cts.OutputSurface16;
import android.media.cts.OutputSurface18;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.WindowManager;

import com.norvivex.libcapture.InternalDataCallback;
import com.norvivex.libcapture.MLog;
import com.norvivex.libcapture.NorvivexCaptureCallback;
import com.norvivex.libcapture.NorvivexCaptureConfig;

public class OffscreenSurfaceRenderer {
    public static final int LOG_LEVEL = 2;
    public static final String TAG = OffscreenSurfaceRenderer.class.getCanonicalName();

    public static MLog Log = new MLog(TAG, 2);;
    public static final boolean VERBOSE = false;           // lots of logging

    // application parameters
    public Context mContext;

    public NorvivexCaptureConfig mConfig;

    public InternalDataCallback mCallback_internal;
    public NorvivexCaptureCallback mCallback;

    public HandlerThread mCaptureThread;
    public Handler mCaptureHandler;

    /**
     * Volatile because the capture thread assigns it while the constructing thread polls it in its
     * wait loop.
     */
    public volatile OutputSurface mOutputSurface = null;

    /**
     * Volatile for the same reason as mOutputSurface: the constructor waits until this is
     * non-null.
     */
    public volatile TextureMovieEncoder mVideoEncoderMain = null;
    public TextureMovieEncoder mVideoEncoderSec = null;
    public TextureMovieEncoder mVideoEncoderTrans = null;
    public AudioEncoderCore mAudioEncoder = null;
    /**
     * The number of start reports received from video encoders; onVideoEncoderStarted compares it
     * with the number of present encoders to decide when audio starts.
     */
    public int mStartedEncoders = 0;

    /**
     *
     * @param context current context for encoding
     * @param config capture configuration
     */
    public OffscreenSurfaceRenderer(Context context, NorvivexCaptureConfig config,
                                    InternalDataCallback internal_callback,
                                    NorvivexCaptureCallback user_callback) {
        Log.v("=>OffscreenSurfaceRenderer()");
        // The static reference is overwritten by each new instance, so it always points at the
        // most recently constructed renderer.
        sVDSRender = this;

        mContext = context;
        mConfig = config;
        mCallback_internal =  internal_callback;
        mCallback = user_callback;

        // Surface creation and every later start, stop and close step run on this thread.
        // startRecord reads EGL14.eglGetCurrentContext() here, so the encoders get the context
        // that is current on this thread.
        mCaptureThread = new HandlerThread("VirtualDisplayConnectorThread");
        mCaptureThread.start();
        mCaptureHandler = new Handler(mCaptureThread.getLooper());
        mCaptureHandler.post(new Runnable() {
            public void run() {
                WindowManager wndw = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
                Point outSize = new Point();
                wndw.getDefaultDisplay().getSize(outSize);

                if (mOutputSurface == null) {

                    // API 18 and above uses OutputSurface18; anything older falls back to
                    // OutputSurface16. Both use the configured video width and height.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Log.i("=init_output_surface Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT);
                        mOutputSurface = new OutputSurface18(mConfig.getVideoWidth(), mConfig.getVideoHeight());
                    }
                    else {
                        Log.i("=init_output_surface Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT);
                        mOutputSurface = new OutputSurface16(mConfig.getVideoWidth(), mConfig.getVideoHeight());
                    }

                    mVideoEncoderMain = new TextureMovieEncoder();

                    mVideoEncoderMain.setTextureId(mOutputSurface.getTextureId());

                    // The transmission encoder shares the main encoder's mReadyFence object rather
                    // than getting its own.
                    if (mConfig.getTransType() == NorvivexCaptureConfig.CaptureTransType.VT_RND_WND && mVideoEncoderTrans == null) {
                        mVideoEncoderTrans = new TextureMovieEncoder();
                        mVideoEncoderTrans.mReadyFence = mVideoEncoderMain.mReadyFence;
                    }

                    if (mConfig.isCaptureAudio())
                        mAudioEncoder = new AudioEncoderCore(mContext, mConfig, mCallback_internal, mCallback);
                }
                Log.i("=init_output_surface Lopper " + Looper.myLooper());
            }
        });

        // Busy-waits in 50 ms steps until the capture thread has assigned both fields; for
        // example, a 120 ms setup costs three sleeps. An interrupt is only printed, and the loop
        // keeps waiting.
        while(mOutputSurface == null || mVideoEncoderMain == null)
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        // The callback receives the texture only after setup has finished, so the caller never
        // sees a null surface.
        if (mCallback_internal != null)
            mCallback_internal.onCameraSurfaceReady(mOutputSurface.getSurfaceTexture());

        Log.v("<=OffscreenSurfaceRenderer()");
    }

    /**
     * Counts started encoders and starts audio once all video encoders are running
     */
    public synchronized void onVideoEncoderStarted(VideoEncoderCore video_encoder)
    {
        Log.i("=oonVideoEncoderStarted video_encoder="+video_encoder);
        // Only the main and secondary encoders are counted, not the transmission encoder. With
        // only the main encoder present, the count is 1 and the first report starts audio. With
        // both present, the second report starts it. Every report also registers the reporting
        // encoder as a muxer target for audio.
        int encoder_count = 0;

        if (mVideoEncoderSec != null)
            encoder_count++;

        if (mVideoEncoderMain != null)
            encoder_count++;

        if (mAudioEncoder != null)
            mAudioEncoder.addMuxer(video_encoder);

        mStartedEncoders++;

        if (mStartedEncoders == encoder_count && mAudioEncoder != null)
            mAudioEncoder.start();
    }

    /**
     * Any single video encoder stopping releases the audio encoder, even if other video encoders
     * are still counted as started.
     */
    public void onVideoEncoderStopped(VideoEncoderCore video_encoder)
    {
        Log.i("=oonVideoEncoderStopped video_encoder="+video_encoder);

        if (mAudioEncoder != null)
            mAudioEncoder.release();

        mStartedEncoders--;
    }

    public void onVideoEncoderQuit()
    {
        Log.i("=onVideoEncoderQuit");
        // Resets the start count so the next round of start reports begins from zero.
        mStartedEncoders = 0;
    }

    /**
     * The texture id is set on each encoder before drawImage, and frameAvailable is called
     * afterward, so every encoder receives the same freshly drawn frame. mOutputSurface must
     * already exist, which the constructor guarantees.
     */
    public void FrameAvailable() {

        if (mVideoEncoderMain != null)
            mVideoEncoderMain.setTextureId(mOutputSurface.getTextureId());

        if (mVideoEncoderSec != null)
            mVideoEncoderSec.setTextureId(mOutputSurface.getTextureId());

        if (mVideoEncoderTrans != null)
            mVideoEncoderTrans.setTextureId(mOutputSurface.getTextureId());

        mOutputSurface.drawImage();

        if(mVideoEncoderMain != null)
            mVideoEncoderMain.frameAvailable(mOutputSurface.getSurfaceTexture());

        if (mVideoEncoderSec != null)
            mVideoEncoderSec.frameAvailable(mOutputSurface.getSurfaceTexture());

        if(mVideoEncoderTrans != null)
            mVideoEncoderTrans.frameAvailable(mOutputSurface.getSurfaceTexture());
    }

    public SurfaceTexture getSurfaceTexture()
    {
        return mOutputSurface.getSurfaceTexture();
    }

    /**
     * The posted task runs on the capture thread. Encoders start only on API 17 and above. The
     * configured bitrate is treated as kbps, so 2000 becomes 2,000,000. The transmission encoder
     * uses the transmission width and height and passes true as the final flag.
     */
    public synchronized void startRecord() {

        mCaptureHandler.post(new Runnable() {
            public void run() {
                Log.v("=>startRecord() start encoders");
                // start recording
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (mVideoEncoderMain != null) {
                        mVideoEncoderMain.startRecording(new TextureMovieEncoder.EncoderConfig(null, mConfig.getVideoWidth(), mConfig.getVideoHeight(),
                                mConfig.getVideoBitrate() * 1000, mConfig.getVideoFramerate(), mConfig.getVideoKeyFrameInterval(),
                                EGL14.eglGetCurrentContext(), mContext, mConfig, mCallback_internal, mCallback, false, false));
                    }

                    if (mVideoEncoderTrans != null) {
                        mVideoEncoderTrans.startRecording(new TextureMovieEncoder.EncoderConfig(null, mConfig.getTransWidth(), mConfig.getTransHeight(),
                                mConfig.getVideoBitrate() * 1000, mConfig.getVideoFramerate(), mConfig.getVideoKeyFrameInterval(),
                                EGL14.eglGetCurrentContext(), mContext, mConfig, mCallback_internal, mCallback, false, true));
                    }
                }
                Log.v("<=startRecord() start encoders");
            }
        });
    }

    /**
     * Because the stop is posted to the same handler, it runs after any startRecord task that is
     * already queued.
     */
    public synchronized void stopRecord() {
        mCaptureHandler.post(new Runnable() {
            public void run() {
                Log.v("=>stopRecord() stop encoders");
                if (mVideoEncoderMain != null)
                    mVideoEncoderMain.stopRecording();

                if (mVideoEncoderSec != null)
                    mVideoEncoderSec.stopRecording();

                if (mVideoEncoderTrans != null)
                    mVideoEncoderTrans.stopRecording();
                Log.v("<=stopRecord() stop encoders");
            }
        });
    }

    /**
     * Order matters: audio is released first, then the video encoders stop, then the surface is
     * released, and finally the thread's looper quits. Tasks posted to the handler after the quit
     * do not run.
     */
    public synchronized void Close() {
        mCaptureHandler.post(new Runnable() {
            public void run() {
                Log.v("=>close() close encoders");
                mStartedEncoders = 0;
                if (mAudioEncoder != null)
                    mAudioEncoder.release();

                if (mVideoEncoderMain != null)
                    mVideoEncoderMain.stopRecording();

                if (mVideoEncoderSec != null)
                    mVideoEncoderSec.stopRecording();

                if (mVideoEncoderTrans != null)
                    mVideoEncoderTrans.stopRecording();

                if (mOutputSurface != null)
                    mOutputSurface.release();
                Log.v("<=close() close encoders");
                mCaptureThread.quit();
            }
        });
    }

    public static OffscreenSurfaceRenderer sVDSRender = null;
    /**
     * When transmitter is true and a secondary encoder exists, it gets the bitrate. In every other
     * case the main encoder gets it; for example, transmitter=true with no secondary encoder
     * updates the main encoder.
     */
    public void ApplyBitrate(int bitrate, boolean transmitter) {

        if (transmitter && mVideoEncoderSec != null)
            mVideoEncoderSec.setBitrate(bitrate);
        else if (mVideoEncoderMain != null)
            mVideoEncoderMain.setBitrate(bitrate);
    }
    /**
     * Routes the framerate the same way ApplyBitrate routes the bitrate: to the secondary encoder
     * only when transmitter is true and it exists, otherwise to the main encoder.
     */
    public void ApplyFramerate(int framerate, boolean transmitter) {

        if (transmitter && mVideoEncoderSec != null)
            mVideoEncoderSec.setFramerate(framerate);
        else if (mVideoEncoderMain != null)
            mVideoEncoderMain.setFramerate(framerate);
    }
}
