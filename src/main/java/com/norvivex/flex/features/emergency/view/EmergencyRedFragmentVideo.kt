/*
 * Streams live camera video and Opus audio from an emergency screen, with buttons to switch
 * between front and back camera, toggle flash and turn video on or off. Camera choices live in
 * fields that are written to the default SharedPreferences and read back on creation. Each change
 * that needs a new capture session pushes true into mCameraSubject, which is debounced and then
 * closes and reopens the NorvivexCapture view with a fresh config on the main thread. Streaming
 * starts only after both the config is applied and the camera surface exists, and the surface is
 * reported through onCaptureStatus. Resume and pause bind and unbind the presenter and take and
 * drop a wake lock.
 */
package com.norvivex.flex.features.emergency.view

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.hardware.Camera
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Bundle
import android.os.PowerManager
import android.preference.PreferenceManager
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.app.StateLossDialogFragment
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.fwk.FwkDevice
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.libcapture.MLog
import com.norvivex.libcapture.NorvivexCapture
import com.norvivex.libcapture.NorvivexCapture.CaptureNotifyCodes
import com.norvivex.libcapture.NorvivexCapture.CaptureState
import com.norvivex.libcapture.NorvivexCaptureCallback
import com.norvivex.libcapture.NorvivexCaptureConfig
import com.norvivex.libcapture.NorvivexCaptureConfig.CaptureModes
import com.norvivex.libcapture.NorvivexCaptureConfig.CaptureSources
import com.norvivex.libcapture.NorvivexCaptureConfig.CaptureVideoResolution

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

class EmergencyRedFragmentVideo : StateLossDialogFragment(), IEmergencyView, View.OnClickListener, NorvivexCaptureCallback {

    /**
     * Created on first access and scoped to this fragment; it supplies sessionId, mediaConnection,
     * the external camera and the disposer that owns the capture subscription.
     */
    private val viewModel by lazy {
            ViewModelProviders.of(this).get(EmergencyRedFragmentVideoViewModel::class.java)
    }

    //region NorvivexAudioManager section
    // Helper property to get NorvivexAudioManager instance.
    private val systemAudioManager : AudioManager by lazy { activity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager}

    /**
     * Entered through use {} in onResume and onPause to reach the emergency presenter.
     */
    val feature: FeatureHelper<EmergencyCallFeature> = FeatureHelper(EmergencyCallFeature::class.java)

    /**
     * Looked up with !!, so this throws if no NorvivexAudioManager is registered; only its
     * isVideoFeatureOn flag is touched here.
     */
    private val norvivexAudioManager : NorvivexAudioManager by lazy { ServiceManagers[NorvivexAudioManager::class.java]!!}
    //endregion NorvivexAudioManager section

    //region Camera section
    private var settings: Settings? = null
    /**
     * Stays null until onCreateView runs; until then configLoad and configSave do nothing.
     */
    private var preferences: SharedPreferences? = null

    private var mNumberOfCameras: Int = 0 // The number of cameras
    private var misCameraBack: Boolean = false
    private var misCameraVideo: Boolean = true
    private var misCameraFlash: Boolean = false
    private var misUseExternalCamera: Boolean = false
    /**
     * Set once initCapture has applied a config; together with misSurfaceCreated it gates
     * prepareCapture.
     */
    private var misConfigured: Boolean = false
    /**
     * Set by CAP_SURFACE_CREATED, or directly in initCapture when no video is captured; cleared by
     * CAP_SURFACE_DESTROYED.
     */
    private var misSurfaceCreated: Boolean = false
    /**
     * Replaced with a new lock on every acquireWakeLock call.
     */
    private var wlMain: PowerManager.WakeLock? = null

    /**
     * Reads the four stored flags, then lets the hardware override them. With zero cameras and no
     * external camera, video is forced off. With exactly one camera, misCameraBack follows that
     * camera's facing, so a single back camera gives true even if false was stored. With two or
     * more cameras the stored values stand.
     */
    private fun configLoad() {
        preferences?.let {
            misCameraBack = it.getBoolean("emv_camera_back", false)
            misCameraVideo = it.getBoolean("emv_camera_video", true)
            misCameraFlash = it.getBoolean("emv_camera_flash", false)
            misUseExternalCamera = it.getBoolean("emv_external_camera", false)
            mNumberOfCameras = Camera.getNumberOfCameras()
            when (mNumberOfCameras) {
                0 -> if (!misUseExternalCamera) misCameraVideo = false
                1 -> {
                    val cameraInfo = Camera.CameraInfo()
                    Camera.getCameraInfo(0, cameraInfo)
                    misCameraBack = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK
                }
            }
        }
    }

    /**
     * apply() writes asynchronously, so the values are visible to a later configLoad in this
     * process right away.
     */
    private fun configSave() {
        preferences?.let {
            val editor = it.edit()
            editor.putBoolean("emv_camera_back", misCameraBack)
            editor.putBoolean("emv_camera_video", misCameraVideo)
            editor.putBoolean("emv_camera_flash", misCameraFlash)
            editor.putBoolean("emv_external_camera", misUseExternalCamera)
            editor.apply()
        }
    }

    /** == Lifecycle == */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Copies the companion DEBUG flag into the capture library's logging switch.
        MLog.isSignedWithDebugKey = DEBUG
        val v = inflater.inflate(R.layout.activity_emergency_video, container, false)
        // Must be set before configSave and configLoad below, or both would silently do nothing.
        preferences = PreferenceManager.getDefaultSharedPreferences(v.context)
        // The context is cast to Activity so the screen stays on and the fragment shows over the
        // lock screen.
        context?.let {
            val window = (it as Activity).window
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            settings = Settings(it)
        }

        // On a fresh start the choices are reset to front camera, video on and flash off, with the
        // external camera used only if one is connected. They are saved so that configLoad reads
        // them back. On recreation the stored choices are kept.
        if (savedInstanceState == null) {
            misCameraBack = false
            misCameraVideo = true
            misCameraFlash = false
            misUseExternalCamera = viewModel.isExternalCameraConnected()
            configSave()
        }

        // Runs in both cases, so the hardware overrides in configLoad always apply.
        configLoad()

        // initialize UI
        initUI(v)

        //initialize UI capture
        initUICapture(v)

        // Each new session id requests a capture restart.
        viewModel.sessionId.observe(this, Observer<Long> {
            Log.d(TAG, "onCreate restartCapture sessionId=$it")
            restartCapture()
        })

        return v
    }

    private fun initUI(v: View) {
        v.findViewById<ConstraintLayout>(R.id.switch_camera_layout).setOnClickListener(this)

        // The video toggle starts hidden, although its listener is still attached.
        v.findViewById<ConstraintLayout>(R.id.camera_on_of_layout).visibility = View.INVISIBLE
        v.findViewById<ConstraintLayout>(R.id.camera_on_of_layout).setOnClickListener(this)
        v.findViewById<ConstraintLayout>(R.id.flash_on_of_layout).setOnClickListener(this)

        v.findViewById<ImageView>(R.id.camera_on_of_button).setImageResource(if (misCameraVideo) R.drawable.ic_ptv_cam_on else R.drawable.ic_ptv_camera_off)
        // Flash controls are shown only for the back camera, matching the rule in initCapture that
        // flash needs misCameraBack.
        v.findViewById<ConstraintLayout>(R.id.flash_on_of_layout).visibility = if (misCameraBack) View.VISIBLE else View.INVISIBLE
        v.findViewById<ImageView>(R.id.flash_on_of_button).setImageResource(if (misCameraFlash) R.drawable.ic_ptv_flash_on else R.drawable.ic_ptv_flash_off)
        v.findViewById<ImageView>(R.id.camera_switch_button).setImageResource(if (misCameraBack) R.drawable.ic_ptv_cam_change_back else R.drawable.ic_ptv_cam_change_front)

        // A long press cancels the emergency, and returning true consumes the event.
        v.findViewById<ConstraintLayout>(R.id.flEmergency).setOnLongClickListener {
            viewModel.cancelEmergency()
            true
        }
    }

    /**
     * The 200 ms debounce merges a burst of restart requests, such as onResume, a new sessionId
     * and a click, into a single reopen that uses the last value. The filter drops events that
     * arrive once the view is gone, and the subscription lives in viewModel.disposer.
     */
    private fun initUICapture(v: View) {
        viewModel.disposer.add(mCameraSubject.debounce(200,TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter{view != null} //Do not update content of fragment if it is not visible.
                .subscribe{initCapture(view!!, it)})
    }

    private fun initCapture(v: View, use: Boolean) {
        Log.d(TAG, "=>action initCapture")

        // Any state other than Closed, including a null state, closes the current capture first,
        // so a reopen never stacks on a running session.
        val state = v.findViewById<NorvivexCapture>(R.id.videoViewCapture).state
        if (state != null) {
            when (state) {
                CaptureState.Closed -> {
                }
                else -> v.findViewById<NorvivexCapture>(R.id.videoViewCapture).close()
            }
        } else
            v.findViewById<NorvivexCapture>(R.id.videoViewCapture).close()
        // A false value only closes the capture.
        if (!use)
            return // Do nothing more (capture already closed)

        val config = v.findViewById<NorvivexCapture>(R.id.videoViewCapture).config
        config.setCaptureMode(CaptureModes.PP_MODE_ALL.`val`())
        config.setUrl(settings?.getServer() + ":" + settings?.getPort())
        config.mediaConnection = viewModel.mediaConnection
        config.isStreaming = true
        // Facing is 1 for front and 0 for back; later checks compare against 1 to detect the front
        // camera.
        config.cameraFacing = if (!misCameraBack) 1 else 0
        // The filter is 1 only for the built-in front camera; the back camera and any external
        // camera get 0.
        config.setCameraFilter(if (config.cameraFacing == 1 && !misUseExternalCamera) 1 else 0) // could use only for front camera...
        // Portrait with a built-in camera rotates by 90; landscape or an external camera uses 0.
        config.setVideoOrientation(if (v.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT && !misUseExternalCamera) 90 else 0) // could use only for portrait...
        config.setCaptureSource(CaptureSources.PP_MODE_CAMERA.`val`())
        config.setCaptureContinuePts(true)
        // Flash is on only when both the back camera and the flash flag are set.
        config.setCameraFlashOn(misCameraBack && misCameraFlash) // could use only for back camera
        config.setExternalCamera(if (misUseExternalCamera) viewModel.norvivexExternalCamera else null) // could use only from external camera

        // The stored setting is a frame width, except that 721 picks 720x576 to tell it apart from
        // 720x480. For example, 1280 gives VR_1280x720, while an unknown value or missing settings
        // falls back to VR_320x240.
        val videoResolution = settings?.videoResolution(Settings.VideoType.VIDEO_EM)
        config.setVideoResolution(when (videoResolution) {
            176 -> CaptureVideoResolution.VR_176x144
            320 -> CaptureVideoResolution.VR_320x240
            352 -> CaptureVideoResolution.VR_352x288
            640 -> CaptureVideoResolution.VR_640x480
            720 -> CaptureVideoResolution.VR_720x480
            721 -> CaptureVideoResolution.VR_720x576
            1280 -> CaptureVideoResolution.VR_1280x720
            1920 -> CaptureVideoResolution.VR_1920x1080
            3840 -> CaptureVideoResolution.VR_3840x2160
            else -> CaptureVideoResolution.VR_320x240
        })
        // When settings is null, the frame rate defaults to 20 and the bitrate below defaults to
        // 200.
        config.setVideoFramerate(settings?.videoFramerate(Settings.VideoType.VIDEO_EM) ?: 20)
        config.setVideoKeyFrameInterval(1)
        config.setVideoBitrate(settings?.videoBitrate(Settings.VideoType.VIDEO_EM) ?: 200)
        config.setVideoBitrateMode(1) //1:"VBR" for small video size
        config.setVideoMaxLatency(500)
        Log.i(TAG, "=initCapture isWiredHeadsetOn=" + systemAudioManager.isWiredHeadsetOn)
        // A wired headset uses the plain MIC source; otherwise VOICE_COMMUNICATION is used.
        config.setAudioSource(if (systemAudioManager.isWiredHeadsetOn) MediaRecorder.AudioSource.MIC else MediaRecorder.AudioSource.VOICE_COMMUNICATION)
        // The audio is Opus at 48000 Hz mono with a bitrate value of 10.
        config.setAudioBitrate(10)
        config.setAudioFormat("audio/opus")
        config.setAudioSamplingRate(48000)
        config.setAudioChannels(1)
        if (VERBOSE)
            config.print()

        v.findViewById<NorvivexCapture>(R.id.videoViewCapture).setVideoEnable(misCameraVideo)
        v.findViewById<NorvivexCapture>(R.id.videoViewCapture).visibility = View.VISIBLE
        v.findViewById<NorvivexCapture>(R.id.videoViewCapture).open(config, this, true)
        // The session id and media connection are set on the capture's config after open; a
        // missing session id becomes 0.
        v.findViewById<NorvivexCapture>(R.id.videoViewCapture).config.setNORVIVEXSessionId(viewModel.sessionId.value ?: 0L)
        v.findViewById<NorvivexCapture>(R.id.videoViewCapture).config.setMediaConnection(viewModel.mediaConnection)

        misConfigured = true
        // Without video capture no surface-created callback will come, so the surface is marked
        // ready here to let prepareCapture start at once.
        if (!v.findViewById<NorvivexCapture>(R.id.videoViewCapture).config.isCaptureVideo)
            misSurfaceCreated = true // No camera surface
        prepareCapture(v)

        Log.d(TAG, "<=action initCapture")
    }

    /**
     * Called from both initCapture and the CAP_SURFACE_CREATED callback; whichever of the two
     * comes second starts the capture. The view and its surface are hidden when video is disabled,
     * but audio still starts.
     */
    private fun prepareCapture(v: View) {
        if (misConfigured && misSurfaceCreated) {
            v.findViewById<NorvivexCapture>(R.id.videoViewCapture).visibility = if (v.findViewById<NorvivexCapture>(R.id.videoViewCapture).isVideoEnable) View.VISIBLE else View.INVISIBLE
            if (v.findViewById<NorvivexCapture>(R.id.videoViewCapture).surfaceView != null)
                v.findViewById<NorvivexCapture>(R.id.videoViewCapture).surfaceView?.visibility = if (v.findViewById<NorvivexCapture>(R.id.videoViewCapture).isVideoEnable) View.VISIBLE else View.INVISIBLE
            v.findViewById<NorvivexCapture>(R.id.videoViewCapture).start()
        }
    }

    /**
     * Only queues the request; the close and reopen happen after the debounce in initUICapture.
     */
    private fun restartCapture() {
        mCameraSubject.onNext(true)
    }

    override fun onStart() {
        Log.d(TAG, "=>onStart")
        // Forwards to the capture view before the fragment's own onStart.
        view?.findViewById<NorvivexCapture>(R.id.videoViewCapture)?.onStart()
        super.onStart()
        Log.d(TAG, "<= onStart")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "=>onCreate")
        super.onCreate(savedInstanceState)
        // Plays the alarm once for each creation of the fragment.
        viewModel.playAlarmSignal()
    }

    override fun onResume() {
        Log.d(TAG, "=>onResume")
        super.onResume()
        // Resuming always requests a fresh capture session, then binds the presenter and holds the
        // screen awake.
        restartCapture()
        view?.findViewById<NorvivexCapture>(R.id.videoViewCapture)?.onResume()
        feature.use {
            it.emergencyPresenter?.bindView(this)
        }

        acquireWakeLock()
        Log.d(TAG, "<=onResume")
    }

    private fun acquireWakeLock() {
        val pm = context?.getSystemService(Context.POWER_SERVICE) as PowerManager
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on; it is acquired without a
        // timeout and held until releaseWakeLock in onPause.
        wlMain = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "norvivex:EmergencyRedFragmentVideo")
        wlMain?.acquire()
    }

    override fun onPause() {
        Log.d(TAG, "=>onPause")
        view?.findViewById<NorvivexCapture>(R.id.videoViewCapture)?.onPause()
        super.onPause()
        // Unbinding and pausing the feature both happen inside use {}.
        feature.use {
            it.emergencyPresenter?.unbindView(this)
            feature.pause()
        }
        releaseWakeLock()
        Log.d(TAG, "<=onPause")
    }

    /**
     * Releases only if the lock is held, and any exception from release is ignored.
     */
    private fun releaseWakeLock() {
        wlMain?.apply {
            try {
                if (isHeld) release()
            } catch (e: Exception) {
            }
        }
    }

    override fun onStop() {
        Log.d(TAG, "=>onStop")
        view?.findViewById<NorvivexCapture>(R.id.videoViewCapture)?.onStop()
        super.onStop()
        // Cleared here and again in onDestroyView.
        norvivexAudioManager.isVideoFeatureOn = false
        Log.d(TAG, "<= onStop")
    }

    override fun onDestroyView() {
        Log.d(TAG, "=>onDestroyView")
        // Completing the subject ends the debounced subscription, so later restartCapture calls
        // start nothing.
        mCameraSubject.onComplete()
        view?.findViewById<NorvivexCapture>(R.id.videoViewCapture)?.onDestroy()
        super.onDestroyView()
        norvivexAudioManager.isVideoFeatureOn = false
        // Stores the current choices so a recreated fragment reloads them in configLoad.
        configSave()
        if (misUseExternalCamera) {
            viewModel.closeExternalCamera()
        }
        Log.d(TAG, "<=onDestroyView")
    }

    /**
     * Every key goes to FwkDevice, and true reports it as handled whatever the key.
     */
    override fun handleKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        FwkDevice.instance.onKeyDown(keyCode, event)
        return true
    }

    /**
     * The work is posted to the UI thread because it changes view state and may call
     * prepareCapture. Surface codes update misSurfaceCreated, and a created surface can trigger
     * the start. Unknown codes map to null and log nothing. The return value is always 0.
     */
    override fun onCaptureStatus(arg: Int): Int {
        val capStatus: CaptureNotifyCodes? = CaptureNotifyCodes.forValue(arg)
        view?.let { v ->
            (context as Activity).runOnUiThread {
                val str = when (capStatus) {
                    CaptureNotifyCodes.CAP_OPENED -> "Opened"
                    CaptureNotifyCodes.CAP_STARTED -> "Started"
                    CaptureNotifyCodes.CAP_ERROR -> "Error=" + v.findViewById<NorvivexCapture>(R.id.videoViewCapture)?.streamStatus
                    CaptureNotifyCodes.CAP_STOPPED -> "Stopped"
                    CaptureNotifyCodes.CAP_CLOSED -> "Closed"
                    CaptureNotifyCodes.CAP_SURFACE_CREATED -> {
                        misSurfaceCreated = true
                        prepareCapture(v)
                        "Camera surface created surfaceView="
                    }
                    CaptureNotifyCodes.CAP_SURFACE_DESTROYED -> {
                        misSurfaceCreated = false
                        "Camera surface destroyed"
                    }
                    else -> null
                }
                str?.let{
                    with(v) {
                        Log.i(TAG, "=Status handleMessage str=" + str)
                    }
                }
            }
        }
        return 0
    }

    /**
     * Returns early when the fragment view or the clicked item is null.
     */
    override fun onClick(vItem: View?) {
        view?.let { v ->
            vItem?.let{
                Log.d(TAG, "=>action onClick id=" + it.id)
                when (it.id) {
                    R.id.camera_on_of_layout -> {
                        Log.d(TAG, "=onClick camera_on_of_layout")
                        // Toggling video only enables or disables it on the running capture, with
                        // no restart.
                        misCameraVideo = !misCameraVideo
                        v.findViewById<NorvivexCapture>(R.id.videoViewCapture).setVideoEnable(misCameraVideo)
                        v.findViewById<ImageView>(R.id.camera_on_of_button).setImageResource(if (misCameraVideo) R.drawable.ic_ptv_cam_on else R.drawable.ic_ptv_camera_off)
                    }

                    R.id.switch_camera_layout -> {
                        Log.d(TAG, "=onClick switch_camera_layout")
                        misCameraBack = !misCameraBack
                        // Moving to the front camera clears flash, so back with flash on becomes
                        // front with flash off, and flash stays off when switching back.
                        misCameraFlash = misCameraFlash && misCameraBack
                        // Facing is part of the config, so the capture has to be reopened.
                        restartCapture()
                        v.findViewById<ConstraintLayout>(R.id.flash_on_of_layout).visibility = if (misCameraBack) View.VISIBLE else View.INVISIBLE
                        v.findViewById<ImageView>(R.id.camera_switch_button).setImageResource(if (misCameraBack) R.drawable.ic_ptv_cam_change_back else R.drawable.ic_ptv_cam_change_front)
                        v.findViewById<ImageView>(R.id.flash_on_of_button).setImageResource(if (misCameraFlash) R.drawable.ic_ptv_flash_on else R.drawable.ic_ptv_flash_off)
                    }

                    R.id.flash_on_of_layout -> {
                        Log.d(TAG, "=onClick flash_on_of_layout")
                        misCameraFlash = !misCameraFlash
                        // Flash is also set only in the config, so toggling it reopens the
                        // capture.
                        restartCapture()
                        v.findViewById<ImageView>(R.id.flash_on_of_button).setImageResource(if (misCameraFlash) R.drawable.ic_ptv_flash_on else R.drawable.ic_ptv_flash_off)
                    }
                }
                Log.d(TAG, "<=action onClick id=" + it.id)
            } ?: return
        }?: return
    }

    /**
     * Incoming media data is ignored and 0 is returned.
     */
    override fun onCaptureReceiveData(buf: ByteBuffer?, rem: Int, trackIndex: Int, pts: Long): Int {
        return 0
    }


    /**
     * The push-to-talk methods of IEmergencyView only log a warning here.
     */
    override fun showPtt() {
        Log.w(TAG, "showPtt() not implemented")
    }

    override fun setPttTimeoutProgressMax(progressMax: Long?) {
        Log.w(TAG, "setPttTimeoutProgressMax not implemented")
    }

    override fun updatePttTimeoutProgress(timerValue: Long) {
        Log.w(TAG, "updatePttTimeoutProgress not implemented")
    }

    /**
     * A field initializer, so it exists from construction, before onCreateView subscribes to it.
     */
    val mCameraSubject: PublishSubject<Boolean> = PublishSubject.create()

    companion object {
        var TAG: String = EmergencyRedFragmentVideo::class.java.simpleName
        // Copied into MLog.isSignedWithDebugKey in onCreateView.
        internal const val DEBUG = false // Debug logging in the capture library
        private const val VERBOSE = false // DEBUG: verbose logging
        internal const val TIMEOUT_MS_CAMERA_CHANGE = 200L  //ms

        @JvmStatic
        fun showEmergencyScreen() {
            Log.d(TAG, "showEmergencyScreen")
            // Try to start new instance on emergency screen.
            // If same dialog fragment is already managed, then does not add new or make visible.
            ServiceManagers[IFlexDialogManager::class.java]?.let {
                // Adds the dialog only if the manager is not already showing it; if no dialog
                // manager is registered, nothing happens.
                if (!it.showingDialog(EmergencyRedFragmentVideo::class.java)) {
                    it.addDialog(EmergencyRedFragmentVideo::class.java)
                }
            }
        }

        @JvmStatic
        fun finishEmergencyScreen() {
            Log.d(TAG, "finishEmergencyScreen")
            // Try to finish already created emergency screen if any one exist.
            ServiceManagers[IFlexDialogManager::class.java]?.let {
                // Asks the dialog manager to remove the emergency dialog; if no manager is
                // registered, nothing happens.
                it.removeDialog(EmergencyRedFragmentVideo::class.java)
            }
        }
    }
}
