package com.norvivex.flex.features.video_call_norvivex.norvivex_video

import android.content.SharedPreferences
import android.content.res.Configuration
import android.hardware.Camera
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.DebugTextViewHelper
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.UdpDataSource
import com.google.android.exoplayer2.util.ErrorMessageProvider
import com.google.android.exoplayer2.util.EventLogger
import com.norvivex.android.exoplayer2.source.norvivex.NorvivexDefaultClient
import com.norvivex.android.exoplayer2.source.norvivex.NorvivexMediaSource
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.app.main.view.BaseActivity
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.usbcamera.UsbCameraFeature
import com.norvivex.flex.features.video_call_norvivex.TTVideoCallFeature
import com.norvivex.flex.features.video_call_norvivex.sip.ITTVideoCallStateMachine
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.model.User
import com.norvivex.libcapture.INorvivexExternalCamera
import com.norvivex.libcapture.MLog
import com.norvivex.libcapture.NorvivexCapture
import com.norvivex.libcapture.NorvivexCapture.CaptureNotifyCodes
import com.norvivex.libcapture.NorvivexCaptureCallback
import com.norvivex.libcapture.NorvivexCaptureConfig

import java.nio.ByteBuffer

/**
 * Activity that also acts as the capture callback, the player's playback preparer, the
 * control-visibility listener and the player's touch listener; the presenter bound in onCreate
 * drives it through ITTVideoActivity and the public onRecv/configureSession methods.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
class TTVideoActivity : BaseActivity(), ITTVideoActivity, View.OnClickListener,
    NorvivexCaptureCallback, PlaybackPreparer, PlayerControlView.VisibilityListener,
    View.OnTouchListener {

    /**
     * Default shared preferences, set at the start of onCreate; configLoad and configSave do
     * nothing while it is null.
     */
    private var preferences: SharedPreferences? = null

    /**
     * Session id text from configureSession; configureCapture parses it with toLong, so a
     * non-numeric name throws NumberFormatException there.
     */
    private var sessionName = ""

    // null, пока initCapture не проверил состояние Bluetooth SCO;
    // управление динамиком системы происходит только при false
    private var misBluetooth: Boolean? = null

    /**
     * Set once configureSession has passed the session id to the capture config; together with
     * misSurfaceCreated it gates startCapture.
     */
    private var misConfigured = false
    /**
     * True once the capture reports CAP_SURFACE_CREATED, or set by hand when video is off and no
     * surface event will come; cleared on CAP_SURFACE_DESTROYED.
     */
    private var misSurfaceCreated = false
    /**
     * Player volume saved when the speaker is muted, so it can be put back on unmute; 0 means
     * nothing was saved.
     */
    private var mSpeakerAudioVolume = 0.0f
    /**
     * Remote stream source rebuilt on each fresh player in initPlayer and passed to prepareAsync.
     */
    private var mediaSource: MediaSource? = null
    /**
     * Gives scoped access to the video call feature; each use block reaches the presenter,
     * cancelClick or the state machine.
     */
    private val videoCallFeature =
        FeatureHelper<TTVideoCallFeature>(TTVideoCallFeature::class.java)

    /**
     * External (USB) camera from UsbCameraFeature, or null when the feature or a camera is absent;
     * it is passed to the capture only when misUseExternalCamera is set.
     */
    private var norvivexExternalCamera: INorvivexExternalCamera? = null

    /**
     * Resolved on first use; the !! throws if the service manager has no NorvivexAudioManager.
     */
    private val norvivexAudioManager: NorvivexAudioManager by lazy {
        ServiceManagers[NorvivexAudioManager::class.java]!!
    }

    private val systemAudioManager: AudioManager by lazy {
        getSystemService(AUDIO_SERVICE) as AudioManager
    }

    /**
     * System audio mode captured in onCreate before anything changes it, and written back in
     * onDestroy.
     */
    private var amSystemAudioManagerMode = AudioManager.MODE_IN_COMMUNICATION
    /**
     * Speakerphone state captured in onCreate; restored in onDestroy only when misBluetooth is
     * false.
     */
    private var amSystemAudioManagerIsSpeakerphoneOn = false
    private var amVolumeControlStream = 0

    /**
     * Resolved on first use; supplies the media connection shared by capture and player.
     */
    private val connectionManager: ConnectionManager by lazy {
        ServiceManagers[ConnectionManager::class.java]!!
    }

    // пользовательские настройки
    private var misCameraBack = false
    /**
     * Each of these toggles is persisted under a "ttvideo_" key by configSave and read back by
     * configLoad.
     */
    private var misCameraVideo = true //Включено ли видео вообще
    private var misCameraMuteMic = false
    private var misSpeakerMute = false
    private var misPlayerVideoEnable = true
    private var misPlayerAudioEnable = true // получаем ли звук вообще
    private var misCameraFlash = false
    private var misUseExternalCamera = false
    /**
     * Count of built-in cameras, read in configLoad; decides which camera buttons initUI shows.
     */
    private var mNumberOfCameras = 0

    /**
     * Decides whether a player error means playback fell behind the live window, in which case
     * onPlayerError re-prepares instead of showing controls.
     */
    private fun isPlayerBehindLiveWindow(e: ExoPlaybackException): Boolean {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false
        }
        // Walks the whole cause chain, so a BehindLiveWindowException wrapped at any depth still
        // matches; a null cause ends the loop with false.
        var cause: Throwable? = e.sourceException
        while (cause != null) {
            if (cause is BehindLiveWindowException) {
                return true
            }
            cause = cause.cause
        }
        return false
    }

    /* player */
    private var player: SimpleExoPlayer? = null
    /**
     * Created only when DEBUG is set and the on-screen hint setting is off.
     */
    private var debugViewHelper: DebugTextViewHelper? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Built in initUIPlayer and applied to every new track selector, so it must exist before
     * initPlayer runs.
     */
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null

    /**
     * Reads the toggles from preferences and then corrects them for the cameras present: the
     * stored values are overridden when the hardware cannot honour them.
     */
    private fun configLoad() {
        preferences?.let {
            misSpeakerMute = it.getBoolean("ttvideo_speaker_mute", false)
            misCameraBack = it.getBoolean("ttvideo_camera_back", false)
            misCameraVideo = it.getBoolean("ttvideo_camera_video", true)
            misCameraMuteMic = it.getBoolean("ttvideo_mute_mic", false)
            misPlayerVideoEnable = it.getBoolean("ttvideo_player_video_enable", true)
            misPlayerAudioEnable = it.getBoolean("ttvideo_player_audio_enable", true)
            misCameraFlash = it.getBoolean("ttvideo_camera_flash", false)
            misUseExternalCamera = it.getBoolean("ttvideo_external_camera", false)

            // With 0 cameras and no external camera, video is forced off; with exactly 1,
            // misCameraBack follows that camera's facing (a phone with only a rear camera gets
            // true); with 2 or more the stored choice stands.
            mNumberOfCameras = Camera.getNumberOfCameras()

            // Без встроенных камер видео остаётся включённым только с внешней камерой
            when(mNumberOfCameras) {
                0 -> if(!misUseExternalCamera) {
                    misCameraVideo = false
                }

                1-> {
                    val info = Camera.CameraInfo()
                    Camera.getCameraInfo(0, info)
                    misCameraBack = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
                }
            }
        }
    }

    /**
     * Writes every toggle back with apply, so the write is asynchronous; called on a fresh start
     * and in onDestroy.
     */
    private fun configSave() {
        preferences?.let {
            val editor = it.edit()
            editor.putBoolean("ttvideo_speaker_mute", misSpeakerMute)
            editor.putBoolean("ttvideo_camera_back", misCameraBack)
            editor.putBoolean("ttvideo_camera_video", misCameraVideo)
            editor.putBoolean("ttvideo_mute_mic", misCameraMuteMic)
            editor.putBoolean("ttvideo_player_video_enable", misPlayerVideoEnable)
            editor.putBoolean("ttvideo_player_audio_enable", misPlayerAudioEnable)
            editor.putBoolean("ttvideo_camera_flash", misCameraFlash)
            editor.putBoolean("ttvideo_external_camera", misUseExternalCamera)
            editor.apply()
        }
    }

    /**
     * Order matters here: preferences, the external camera and the saved system audio state are
     * taken before super.onCreate, then the layout, settings, capture UI and player UI are set up,
     * and the presenter is bound last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (VERBOSE) Log.d(TAG, "=>onCreate")

        MLog.isSignedWithDebugKey = DEBUG

        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        val featureManager = ServiceManagers[FeatureManager::class.java]
        val usbCameraFeature = featureManager?.getFeature(UsbCameraFeature::class.java)
        norvivexExternalCamera = usbCameraFeature?.getExternalCamera()

        // Only a fresh launch resets the toggles to defaults and saves them; on recreation (for
        // example rotation) the saved preferences keep the user's last choices.
        if (savedInstanceState == null) {
            misCameraBack = false
            misCameraVideo = true
            misCameraMuteMic = false
            misSpeakerMute = false
            misPlayerVideoEnable = true
            misPlayerAudioEnable = true
            misCameraFlash = false

            // The external camera is used by default only when it is present and already connected
            // at launch.
            misUseExternalCamera =
                norvivexExternalCamera != null && norvivexExternalCamera!!.isConnected

            configSave()
        }

        // Snapshot of the audio state before the call changes it, so onDestroy can restore the
        // mode and speakerphone.
        this.amVolumeControlStream = volumeControlStream
        this.amSystemAudioManagerMode = systemAudioManager.mode
        this.amSystemAudioManagerIsSpeakerphoneOn = systemAudioManager.isSpeakerphoneOn

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video_norvivex)

        /* load settings */
        configLoad()
        /* setup view */
        initUI()
        // Opens the capture immediately; it will not stream until configureSession and the surface
        // callback arrive.
        initUICapture()
        initUIPlayer()

        val window = window
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)

        //Тут (не в onResume) иннициализируем Presenter, который управляет всеми действиями на экране.
        //А в onDestroy очищаем
        videoCallFeature.use {
            // The presenter is bound here and unbound in onDestroy, so it lives for the whole
            // activity, not just while it is visible.
            it.videoCallProvider.videoActivityPresenter.bindView(this)
        }

        if (VERBOSE) Log.d(TAG, "<=onCreate")
    }

    public override fun onStart() {
        if (VERBOSE) Log.d(TAG, "=>onStart")
        // The capture view is forwarded every lifecycle step, each paired with the same-named step
        // below.
        findViewById<NorvivexCapture>(R.id.captureView).onStart()

        super.onStart()

        // Marks the video feature active in the app audio manager for the visible period; onStop
        // and onDestroy clear it.
        norvivexAudioManager.setRecording(false)

        norvivexAudioManager.isVideoFeatureOn = true

        // Above API 23 the player lives from onStart to onStop, so playback goes on while the
        // activity is visible but paused, as in multi-window mode.
        if (Build.VERSION.SDK_INT > 23) {// Android 7.0+: плеер создаётся в onStart
            initPlayer()
            findViewById<PlayerView>(R.id.playerView)?.onResume()
        }

        if (VERBOSE) Log.d(TAG, "<=onStart")
    }

    public override fun onResume() {
        if (VERBOSE) Log.d(TAG, "=>onResume")
        super.onResume()

        findViewById<NorvivexCapture>(R.id.captureView).onResume()

        // By now initCapture has set misBluetooth, so this is the first point where the
        // speakerphone is actually switched; the calls from initUI ran while it was still null.
        updateSpeaker()
        controlSpeakerMute()

        // The player == null branch also covers API 24+ when onStart did not leave a player, so
        // every resume ends with a prepared player.
        if (Build.VERSION.SDK_INT <= 23 || player == null) {// Android 6.0 и ниже: плеер создаётся в onResume
            initPlayer()
            findViewById<PlayerView>(R.id.playerView)?.onResume()
        }

        if (VERBOSE) Log.d(TAG, "<=onResume")
    }

    public override fun onPause() {
        if (VERBOSE) Log.d(TAG, "=>onPause")
        findViewById<NorvivexCapture>(R.id.captureView).onPause()

        // Android 6.0 и ниже: плеер освобождается в onPause
        if (Build.VERSION.SDK_INT <= 23) {
            // Mirrors onResume: on API 23 and below the player is torn down on every pause.
            findViewById<PlayerView>(R.id.playerView)?.onPause()
            releasePlayer()
        }

        // Puts back a volume saved by a mute; on API 23 and below the player was just released, so
        // this only has an effect on newer versions.
        if (mSpeakerAudioVolume != 0f) {
            if (player != null) player?.volume = mSpeakerAudioVolume
        }

        super.onPause()
        if (VERBOSE) Log.d(TAG, "<=onPause")
    }

    public override fun onStop() {
        if (VERBOSE) Log.d(TAG, "=>onStop")
        findViewById<NorvivexCapture>(R.id.captureView).onStop()

        super.onStop()

        // Android 7.0+: плеер освобождается в onStop
        if (Build.VERSION.SDK_INT > 23) {
            findViewById<PlayerView>(R.id.playerView)?.onPause()
            releasePlayer()
        }

        norvivexAudioManager.isVideoFeatureOn = false

        if (VERBOSE) Log.d(TAG, "<=onStop")
    }

    /**
     * Tears down capture and player first, then persists toggles, restores the system audio state
     * saved in onCreate, closes the external camera if it was used, and unbinds the presenter.
     */
    public override fun onDestroy() {
        if (VERBOSE) Log.d(TAG, "=>onDestroy")

        findViewById<NorvivexCapture>(R.id.captureView).onDestroy()

        releasePlayer()

        super.onDestroy()

        configSave()

        systemAudioManager.mode = amSystemAudioManagerMode

        // Speakerphone is restored only when the SCO check found Bluetooth off; a null (never
        // checked) or true value leaves it untouched.
        if (misBluetooth == false) systemAudioManager.isSpeakerphoneOn = amSystemAudioManagerIsSpeakerphoneOn

        norvivexAudioManager.isVideoFeatureOn = false

        if (misUseExternalCamera && norvivexExternalCamera != null) {
            norvivexExternalCamera!!.close()
        }

        videoCallFeature.use {
            it.videoCallProvider.videoActivityPresenter.unbindView(this)
        }

        if (VERBOSE) Log.d(TAG, "<=onDestroy")
    }

    /**
     * Back does not call super; it goes through the call provider's cancel, the same path as the
     * on-screen exit button.
     */
    override fun onBackPressed() {
        videoCallFeature.use {
            it.videoCallProvider.cancelClick()
        }
    }

    override fun finish() {
        if (VERBOSE) Log.d(TAG, "=>finish")
        super.finish()
        if (VERBOSE) Log.d(TAG, "<=finish")
    }

    /**
     * Sets visibility, icon and click handling for each call button from the loaded toggles; it
     * must run after configLoad.
     */
    private fun initUI() {
        /* переключение фронт/бэк камера */
        findViewById<ConstraintLayout>(R.id.switchCameraActionFab).apply {
            // The switch button needs video on, a built-in camera and at least two of them; for
            // example one rear camera gives GONE.
            visibility =
                if (misCameraVideo && !misUseExternalCamera && mNumberOfCameras > 1) View.VISIBLE else View.GONE
        }

        findViewById<ConstraintLayout>(R.id.switchCameraActionFab).setOnClickListener(this)

        findViewById<ImageView>(R.id.camera_switch_button).setImageResource(
            if (misCameraBack)
                R.drawable.ic_ptv_cam_change_back
            else R.drawable.ic_ptv_cam_change_front
        )

        findViewById<ConstraintLayout>(R.id.flash_on_of_layout).apply {
            // Flash is offered only for a built-in rear camera.
            visibility = if (misCameraBack && !misUseExternalCamera) View.VISIBLE else View.GONE
        }

        findViewById<ImageView>(R.id.flash_on_of_button).setImageResource(
            if (misCameraFlash) R.drawable.ic_ptv_flash_on else R.drawable.ic_ptv_flash_off
        )

        findViewById<ConstraintLayout>(R.id.flash_on_of_layout).setOnClickListener(this)

        /* вкл выкл видео */
        findViewById<ConstraintLayout>(R.id.localVideoActionFab).apply {
            // The video toggle is hidden only when there is neither an external camera nor any
            // built-in camera.
            visibility = if (misUseExternalCamera || mNumberOfCameras > 0) View.VISIBLE else View.GONE
        }

        findViewById<ConstraintLayout>(R.id.localVideoActionFab).setOnClickListener(this)

        findViewById<ImageView>(R.id.camera_on_of_button).setImageResource(
            if (misCameraVideo)
                R.drawable.ic_ptv_cam_on
            else R.drawable.ic_ptv_camera_off
        )

        /* вкл выкл микрофон */
        findViewById<ConstraintLayout>(R.id.muteActionFab).apply {
            visibility = View.VISIBLE
        }

        findViewById<ConstraintLayout>(R.id.muteActionFab).setOnClickListener(this)

        findViewById<ImageView>(R.id.mute_icon).setImageResource(
            if (!misCameraMuteMic)
                R.drawable.ic_ptv_mic_on
            else R.drawable.ic_ptv_mic_off
        )

        /* включить выключить спикер */
        findViewById<ConstraintLayout>(R.id.switchPhoneActionFab).apply {
            visibility = View.VISIBLE
        }

        findViewById<ConstraintLayout>(R.id.switchPhoneActionFab).setOnClickListener(this)

        // Runs before initCapture, so misBluetooth is still null and both speaker calls leave the
        // system speakerphone alone; controlSpeakerMute still sets the icon.
        updateSpeaker()

        controlSpeakerMute()

        /* кнопка выйти */
        findViewById<ImageView>(R.id.ptv_ptt_background_cancel).apply {
            setOnClickListener {
                // Выйти можно кнопочкой или системной
                videoCallFeature.use {
                    it.videoCallProvider.cancelClick()
                }
            }
        }
    }

    /** разрешена ли нам камера вообще */
    fun onRecvCamera(user: User, isOn: Boolean) {
        if (misPlayerVideoEnable == isOn) return
        if (!playerVideoEnable(isOn)) {
            releasePlayer()
            initPlayer()
            if (misSpeakerMute) player?.volume = 0f
        }
        Toast.makeText(
            this@TTVideoActivity,
            user.name + " camera " + (if (isOn) "On" else "Off"),
            Toast.LENGTH_SHORT
        ).show()
    }

    /** разрешен ли нам микрофон  */
    fun onRecvMic(user: User, isOn: Boolean) {
        if (misPlayerAudioEnable == isOn) return
        misPlayerAudioEnable = isOn
        Toast.makeText(
            this@TTVideoActivity,
            user.name + " mic " + (if (isOn) "On" else "Off"),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Dispatches the call buttons; each branch flips its toggle, updates the capture or speaker,
     * and redraws its icon. Toggles are persisted later by configSave.
     */
    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                // включение/выключение микрофона
                R.id.muteActionFab -> {
                    misCameraMuteMic = !misCameraMuteMic

                    //Отключение/включение аудио немедленно обрабатывается
                    val captureConfig = findViewById<NorvivexCapture>(R.id.captureView).config
                    captureConfig.setAudioMute(misCameraMuteMic)

                    findViewById<ImageView>(R.id.mute_icon).setImageResource(
                        if (!misCameraMuteMic)
                            R.drawable.ic_ptv_mic_on
                        else R.drawable.ic_ptv_mic_off
                    )

                    // Tells the far side the new mic state; the event carries true when the mic is
                    // live.
                    videoCallFeature.use {
                        it.videoCallProvider.stateMachine.fire(
                            ITTVideoCallStateMachine.EventSendMic(!misCameraMuteMic)
                        )
                    }
                } // переключение камеры
                R.id.switchCameraActionFab -> {

                    misCameraBack = !misCameraBack
                    // Moving to the front camera always clears flash; moving to the back keeps it
                    // off until the flash button is pressed.
                    misCameraFlash = misCameraFlash && misCameraBack

                    // Changing camera needs a full reopen of the capture; streaming resumes when
                    // the new surface is reported.
                    initCapture()

                    findViewById<ConstraintLayout>(R.id.flash_on_of_layout).apply {
                        visibility = if (misCameraBack) View.VISIBLE else View.GONE
                    }

                    findViewById<ImageView>(R.id.flash_on_of_button).setImageResource(
                        if (misCameraFlash) R.drawable.ic_ptv_flash_on else R.drawable.ic_ptv_flash_off
                    )

                    findViewById<ImageView>(R.id.camera_switch_button).setImageResource(
                        if (misCameraBack)
                            R.drawable.ic_ptv_cam_change_back
                        else R.drawable.ic_ptv_cam_change_front
                    )
                } // показывать видео или нет
                R.id.localVideoActionFab -> {
                    misCameraVideo = !misCameraVideo

                    val captureConfig = findViewById<NorvivexCapture>(R.id.captureView)
                    // Turning video on when the capture was opened without video needs a full
                    // reopen; every other case toggles video on the open capture and starts it,
                    // which only happens if configured and a surface exists.
                    if (!captureConfig.isVideoEnable && misCameraVideo) {
                        initCapture()
                    } else {
                        findViewById<NorvivexCapture>(R.id.captureView).setVideoEnable(misCameraVideo)

                        startCapture()
                    }

                    findViewById<ImageView>(R.id.camera_on_of_button).setImageResource(
                        if (misCameraVideo)
                            R.drawable.ic_ptv_cam_on
                        else R.drawable.ic_ptv_camera_off
                    )

                    findViewById<ConstraintLayout>(R.id.switchCameraActionFab).apply {
                        visibility =
                            if (misCameraVideo && !misUseExternalCamera && mNumberOfCameras > 1) View.VISIBLE else View.GONE
                    }
                } // спикер or наушник
                R.id.switchPhoneActionFab -> {
                    misSpeakerMute = !misSpeakerMute
                    controlSpeakerMute()
                }

                // Flash state is part of the capture config, so toggling it reopens the capture.
                R.id.flash_on_of_layout -> {
                    Log.d(TAG, "=onClick flash_on_of_layout")

                    misCameraFlash = !misCameraFlash

                    initCapture()

                    // With video disabled no surface event follows the reopen, so the capture is
                    // started here.
                    if (!misCameraVideo) {
                        misSurfaceCreated = true
                        startCapture()
                    }

                    findViewById<ImageView>(R.id.flash_on_of_button).setImageResource(
                        if (misCameraFlash) R.drawable.ic_ptv_flash_on else R.drawable.ic_ptv_flash_off
                    )
                }
            }
        }
    }

    // Спикер включаем, только если проверка показала, что Bluetooth SCO выключен
    private fun updateSpeaker() {
        if (misBluetooth != false) {
            return
        }

        systemAudioManager.isSpeakerphoneOn = true
    }

    //управление звуком в активитии (капсула, спикер)
    private fun controlSpeakerMute() {
        if (misBluetooth == false) {
            systemAudioManager.isSpeakerphoneOn = !misSpeakerMute
        }

        val mapResId: Int

        if (misSpeakerMute) {
            mapResId = R.drawable.ic_ptv_mute
            mSpeakerAudioVolume = if (player != null) player!!.volume else 0f
            if (player != null) player?.volume = 0f
        } else {
            mapResId = R.drawable.ic_ptv_unmute
            if (mSpeakerAudioVolume != 0f) {
                if (player != null) player?.volume = mSpeakerAudioVolume
            }
        }

        findViewById<ImageView>(R.id.switch_phone_icon).setImageResource(mapResId)
    }

    /**
     * Entry point once the session is known; must come after initCapture has opened the capture,
     * because it writes into the live capture config and then tries to start.
     */
    fun configureSession(sessionName: String) {
        this.sessionName = sessionName
        configureCapture()

    }

    /** ******** Capture's controller ******** */
    private fun initUICapture() {
        initCapture()
    }

    /**
     * Closes any open capture and rebuilds its whole config from settings, toggles and audio
     * routing, then reopens it with this activity as callback. Callers that change camera, flash
     * or video-on rely on this full reopen.
     */
    private fun initCapture() {

        // Перед повторной настройкой capture нужно закрыть
        when(findViewById<NorvivexCapture>(R.id.captureView).state) {
            NorvivexCapture.CaptureState.Closed ->{
                //do not need to close
            }
            else -> findViewById<NorvivexCapture>(R.id.captureView).close()
        }

        val settings = Settings(this)

        val captureConfig = findViewById<NorvivexCapture>(R.id.captureView).config
        // Capture target is built as "server:port" from Settings.
        val url = settings.getServer() + ":" + settings.getPort()
        captureConfig.setUrl(url)

        captureConfig.setMediaConnection(connectionManager.mediaConnection)

        captureConfig.setStreaming(true)

        // 1 - фронтальная камера, 0 - задняя
        captureConfig.setCameraFacing(if (misCameraBack) 0 else 1)
        // Filter 1 is applied only to a built-in front camera; back and external cameras get 0.
        captureConfig.setCameraFilter(if (captureConfig.cameraFacing == 1 && !misUseExternalCamera) 1 else 0)

        val orientation = this.resources.configuration.orientation

        // Portrait rotates a built-in camera by 90; external cameras and landscape use 0.
        captureConfig.setVideoOrientation(if (orientation == Configuration.ORIENTATION_PORTRAIT && !misUseExternalCamera) 90 else 0)
        captureConfig.setCaptureSource(NorvivexCaptureConfig.CaptureSources.PP_MODE_CAMERA.`val`())

        captureConfig.setCameraSurfaceOnTop(true)
        captureConfig.setCaptureContinuePts(true)

        // flash
        captureConfig.setCameraFlashOn(misCameraBack && misCameraFlash)

        captureConfig.setExternalCamera(if(misUseExternalCamera) norvivexExternalCamera else null)

        val vr = settings.videoResolution(Settings.VideoType.VIDEO_CALL)

        // Maps the settings width to a preset; 720 and 721 both mean width 720, so 721 selects
        // 720x576. Any other value, for example 480, falls back to 320x240.
        when (vr) {
            176 -> captureConfig.setVideoResolution(NorvivexCaptureConfig.CaptureVideoResolution.VR_176x144)
            320 -> captureConfig.setVideoResolution(NorvivexCaptureConfig.CaptureVideoResolution.VR_320x240)
            352 -> captureConfig.setVideoResolution(NorvivexCaptureConfig.CaptureVideoResolution.VR_352x288)
            640 -> captureConfig.setVideoResolution(NorvivexCaptureConfig.CaptureVideoResolution.VR_640x480)
            720 -> captureConfig.setVideoResolution(NorvivexCaptureConfig.CaptureVideoResolution.VR_720x480)
            721 -> captureConfig.setVideoResolution(NorvivexCaptureConfig.CaptureVideoResolution.VR_720x576)
            1280 -> captureConfig.setVideoResolution(NorvivexCaptureConfig.CaptureVideoResolution.VR_1280x720)
            1920 -> captureConfig.setVideoResolution(NorvivexCaptureConfig.CaptureVideoResolution.VR_1920x1080)
            3840 -> captureConfig.setVideoResolution(NorvivexCaptureConfig.CaptureVideoResolution.VR_3840x2160)
            else -> captureConfig.setVideoResolution(NorvivexCaptureConfig.CaptureVideoResolution.VR_320x240)
        }

        captureConfig.setVideoFramerate(settings.videoFramerate(Settings.VideoType.VIDEO_CALL))

        captureConfig.setVideoKeyFrameInterval(1)
        captureConfig.setVideoBitrate(settings.videoBitrate(Settings.VideoType.VIDEO_CALL))
        captureConfig.setVideoBitrateMode(1)

        captureConfig.setVideoMaxLatency(500)

        Log.i(TAG, "=initCapture isWiredHeadsetOn=" + systemAudioManager.isWiredHeadsetOn())

        // A wired headset records from the plain mic; otherwise the voice-communication source is
        // used.
        captureConfig.setAudioSource(if (systemAudioManager.isWiredHeadsetOn()) MediaRecorder.AudioSource.MIC else MediaRecorder.AudioSource.VOICE_COMMUNICATION)

        captureConfig.setAudioBitrate(10)
        captureConfig.setAudioFormat("audio/opus")
        captureConfig.setAudioSamplingRate(48000)
        captureConfig.setAudioChannels(1)
        captureConfig.setAudioMute(misCameraMuteMic)

        // SCO is off by default and turned on below only when API 23+, a stored Bluetooth device
        // id is non-empty, SCO is on, and an SCO input device is listed.
        captureConfig.setAudioSCO(false)

        val uuid = preferences?.getString("bt_device_uuid", null)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !TextUtils.isEmpty(uuid)) {
            if (systemAudioManager.isBluetoothScoOn) {
                val inDevices =
                    systemAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
                var isOk = false

                if (inDevices != null) {
                    for (inDevice in inDevices) {
                        if (inDevice.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                            isOk = true
                            break
                        }
                    }
                }

                if (isOk) {
                    captureConfig.setAudioSCO(true)
                }
            }
        }

        // Recorded regardless of the stored device id; this value later decides whether
        // speakerphone calls and player audio usage treat the call as Bluetooth.
        misBluetooth = systemAudioManager.isBluetoothScoOn()

        if (VERBOSE) {
            captureConfig.print() //debug only
        }

        // When the hint setting is on, the send format is shown, for example "Send 320x240@15 256
        // kbps".
        if (settings.videoScreenHint(Settings.VideoType.VIDEO_CALL)) {
            val msgStr = "Send ${captureConfig.videoWidth}x${captureConfig.videoHeight}@${captureConfig.videoFramerate} ${captureConfig.videoBitrate} kbps"

            findViewById<TextView>(R.id.debugTextView).text = msgStr
            findViewById<TextView>(R.id.debugTextView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.debugLayout).visibility = View.VISIBLE
        }

        // Video enable is set just before open, so the open uses the current misCameraVideo.
        findViewById<NorvivexCapture>(R.id.captureView).setVideoEnable(misCameraVideo)

        findViewById<NorvivexCapture>(R.id.captureView).open(captureConfig,this)
    }

    /**
     * Injects the session id and media connection into the open capture and marks it configured.
     */
    private fun configureCapture() {

        val captureConfig = findViewById<NorvivexCapture>(R.id.captureView).config

        /* set NORVIVEX session id */

        captureConfig.setNORVIVEXSessionId(sessionName.toLong())

        val cc =  findViewById<NorvivexCapture>(R.id.captureView).config
        cc.setMediaConnection(connectionManager.mediaConnection)
        findViewById<NorvivexCapture>(R.id.captureView).setVideoEnable(misCameraVideo)

        misConfigured = true

        // Without video no surface callback will come, so the surface is treated as ready to let
        // startCapture proceed.
        if (!findViewById<NorvivexCapture>(R.id.captureView).isVideoEnable) misSurfaceCreated = true

        startCapture()
    }

    /** ******** Capture's modal ******** */

    private fun startCapture() {

        if (misConfigured && misSurfaceCreated) {

            findViewById<NorvivexCapture>(R.id.captureView).start()

            findViewById<NorvivexCapture>(R.id.captureView).visibility =
                if (findViewById<NorvivexCapture>(R.id.captureView).isVideoEnable)
                    View.VISIBLE
                else View.INVISIBLE

            findViewById<NorvivexCapture>(R.id.captureView).surfaceView?.visibility =
                if (!findViewById<NorvivexCapture>(R.id.captureView).isVideoEnable)
                    View.INVISIBLE
                else View.VISIBLE

            videoCallFeature.use {
                it.videoCallProvider.stateMachine.fire(
                        ITTVideoCallStateMachine.EventSendCamera(findViewById<NorvivexCapture>(R.id.captureView).isVideoEnable)
                )
            }

            videoCallFeature.use {
                it.videoCallProvider.stateMachine.fire(
                        ITTVideoCallStateMachine.EventSendMic(!misCameraMuteMic)
                )
            }
        }
    }

    /**
     * Capture callback; unknown codes return 0 at once. Handling moves to the UI thread because it
     * touches views and start/stop logic; the return value is 0 in every case.
     */
    override fun onCaptureStatus(arg: Int): Int {

        val code = CaptureNotifyCodes.forValue(arg) ?: return 0
        this.runOnUiThread {

            var msgStr:String? = null

            when (code) {
                CaptureNotifyCodes.CAP_OPENED -> {
                    msgStr = "Opened"
                }
                CaptureNotifyCodes.CAP_CLOSED -> {
                    msgStr = "Closed"
                }
                CaptureNotifyCodes.CAP_STARTED -> {
                    msgStr = "Started"
                }
                CaptureNotifyCodes.CAP_STOPPED -> {
                    msgStr = "Stopped"
                }
                CaptureNotifyCodes.CAP_ERROR ->{
                    msgStr = "Error=${findViewById<NorvivexCapture>(R.id.captureView)?.streamStatus}"
                    // Any capture error ends the call through the provider's cancel.
                    videoCallFeature.use {
                        it.videoCallProvider.cancelClick()
                    }
                }
                CaptureNotifyCodes.CAP_SURFACE_CREATED -> {
                    msgStr = "Camera surface created surfaceView="
                    misSurfaceCreated = true
                    startCapture()
                }

                CaptureNotifyCodes.CAP_SURFACE_DESTROYED -> {
                    msgStr = null
                    // Guarded so the camera-off event fires once per created surface, even if
                    // destroy is reported again.
                    if (misSurfaceCreated) {
                        misSurfaceCreated = false
                        videoCallFeature.use {
                            it.videoCallProvider.stateMachine.fire(ITTVideoCallStateMachine.EventSendCamera(false))

                        }
                        msgStr = "Camera surface destroyed"
                    }
                }

                else -> {
                    msgStr = null
                }
            }
            if (msgStr != null) {
                Log.i(TAG, "=Status handleMessage str=$msgStr")
            }
        }
        return 0
    }

    /** ******** Player's controller ******** */
    private fun initUIPlayer() {
        findViewById<PlayerView>(R.id.playerView).setControllerVisibilityListener(this)
        findViewById<PlayerView>(R.id.playerView).setErrorMessageProvider(PlayerErrorMessageProvider())
        findViewById<PlayerView>(R.id.playerView).requestFocus()

        trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
    }

    /** ******** Player's modal ******** */
    private fun initPlayer() {

        if (player == null) {

            val settings = Settings(this)

            val trackSelectionFactory = AdaptiveTrackSelection.Factory()
            val drmSessionManager: DrmSessionManager<FrameworkMediaCrypto>? = null
            val renderersFactory = DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)

            trackSelector = DefaultTrackSelector(trackSelectionFactory).also {
                trackSelector = it

                it.parameters = trackSelectorParameters
            }

            player = ExoPlayerFactory.newSimpleInstance(this, renderersFactory, trackSelector, drmSessionManager)
                .apply {
                    this@TTVideoActivity.player = this
                }.also {
                    it?.addListener(PlayerEventListener())
                    it?.playWhenReady = true
                    it?.addAnalyticsListener(EventLogger(trackSelector))
                }

            findViewById<PlayerView>(R.id.playerView).player = player
            findViewById<PlayerView>(R.id.playerView).setPlaybackPreparer(this)

            // Both branches are skipped when the hint setting is on, leaving the debug layout as
            // initCapture set it.
            if ((DEBUG) && !settings.videoScreenHint(Settings.VideoType.VIDEO_CALL)) {
                // in debug only
                findViewById<LinearLayout>(R.id.debugLayout).visibility = View.VISIBLE
                debugViewHelper = DebugTextViewHelper(
                    player!!,
                    findViewById<TextView>(R.id.debugTextView)
                )
                debugViewHelper?.start()
            } else
            // in both debug and dist versions
                if (!settings.videoScreenHint(Settings.VideoType.VIDEO_CALL)) {
                    findViewById<LinearLayout>(R.id.debugLayout).visibility = View.GONE
                }

            // DEBUG is a false constant, so the player controller is always hidden and never
            // auto-shown.
            findViewById<PlayerView>(R.id.playerView).controllerAutoShow =
                VERBOSE && DEBUG
            findViewById<PlayerView>(R.id.playerView).useController =
                VERBOSE && DEBUG

            findViewById<PlayerView>(R.id.playerView).setOnTouchListener(this)


            val uri =
                "norvivex://" + settings.getServer() + ":" + settings.getPort() + if (!misPlayerVideoEnable) "/audio" else ""
            // Player and capture share the connection manager's media connection; this is set on
            // the UdpDataSource class, not on this player.
            UdpDataSource.mediaConnection = connectionManager.mediaConnection
            val norvivexDataSourceFactory = NorvivexDefaultClient.factory().setNatMethod(1)
            mediaSource = NorvivexMediaSource.Factory(norvivexDataSourceFactory).createMediaSource(Uri.parse(uri))

            // Together with retry on STATE_ENDED, this keeps the live stream playing after it
            // ends.
            player?.repeatMode = Player.REPEAT_MODE_ALL

            var playbackParameters = PlaybackParameters(1.05f)
            player?.playbackParameters = playbackParameters

            var usage = C.USAGE_VOICE_COMMUNICATION

            // Voice-communication usage is kept when Bluetooth is on or the audio mode is
            // in-communication; otherwise media usage, so a null misBluetooth also takes the media
            // branch if the mode differs.
            if(misBluetooth != true && systemAudioManager.mode != AudioManager.MODE_IN_COMMUNICATION){
                usage = C.USAGE_MEDIA
            }

            val attributes = AudioAttributes.Builder()
                    .setContentType(C.CONTENT_TYPE_MUSIC)
                    .setUsage(usage).build()
            player?.setAudioAttributes(attributes)
        }

        player?.prepareAsync(mediaSource, true, false)

        playerUpdateButtonVisibilities()

        Log.i(
            TAG,
            "<=initPlayer resizeMode=" + findViewById<PlayerView>(R.id.playerView).resizeMode
        )
    }

    /**
     * Returns the DEBUG constant, so touches are not consumed and the player view handles them
     * itself.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return DEBUG
    }

    private fun playerShowControls() {
        if (DEBUG) findViewById<LinearLayout>(R.id.debugRootView).visibility =
            View.VISIBLE
    }

    /**
     * Stores the requested remote video state first, so onTracksChanged can reapply it once tracks
     * exist. Returns true only if a video renderer with tracks was found and switched; before
     * tracks are mapped it returns false and changes nothing else.
     */
    private fun playerVideoEnable(mode: Boolean): Boolean {
        misPlayerVideoEnable = mode

        var result = false
        val mappedTrackInfo = trackSelector?.getCurrentMappedTrackInfo() ?: return false

        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
            if (trackGroups.length != 0) {
                val trackType = player?.getRendererType(rendererIndex)
                val isVideoRenderer = trackType == C.TRACK_TYPE_VIDEO
                if (isVideoRenderer) {
                    var trackSelectionParametersBuilder =
                        if (trackSelector != null) trackSelector?.buildUponParameters() else null

                    // Disabling the renderer stops video decoding while audio continues; the view
                    // is only made invisible so the layout keeps its space.
                    trackSelectionParametersBuilder?.setRendererDisabled(rendererIndex, !mode)
                    trackSelector?.setParameters(trackSelectionParametersBuilder)

                    findViewById<PlayerView>(R.id.playerView)?.visibility =
                        if (mode) View.VISIBLE else View.INVISIBLE

                    result = true
                }
            }
        }

        return result
    }

    /**
     * Debug-only: rebuilds one labelled button per audio, video or text renderer that has tracks,
     * tagging each with its renderer index; other renderer types are skipped.
     */
    private fun playerUpdateButtonVisibilities() {
        if (!DEBUG) return
        findViewById<LinearLayout>(R.id.debugRootView).removeAllViews()
        if (player == null) {
            return
        }

        val mappedTrackInfo = trackSelector?.currentMappedTrackInfo ?: return
        for (i in 0 until mappedTrackInfo.rendererCount) {
            val trackGroups = mappedTrackInfo.getTrackGroups(i)
            if (trackGroups.length != 0) {
                val button = Button(this)
                val label: String
                when (player!!.getRendererType(i)) {
                    C.TRACK_TYPE_AUDIO -> label = "Audio"
                    C.TRACK_TYPE_VIDEO -> label = "Video"
                    C.TRACK_TYPE_TEXT -> label = "Text"
                    else -> continue
                }
                button.text = label
                button.tag = i
                findViewById<LinearLayout>(R.id.debugRootView).addView(button)
            }
        }
    }

    /**
     * Nulls the field after release so initPlayer builds a fresh instance next time.
     */
    private fun releasePlayer() {
        if (player != null) {
            player?.release()
            player = null
        }
    }

    /**
     * Retry from the player view re-enters initPlayer, which re-prepares the existing player.
     */
    override fun preparePlayback() {
        initPlayer()
    }

    override fun onVisibilityChange(visibility: Int) {
        if (DEBUG) findViewById<LinearLayout>(R.id.debugRootView).visibility =
            visibility
    }

    // Не используется
    override fun onCaptureReceiveData(buffer: ByteBuffer?, type: Int, size: Int, pts: Long): Int {
        return 0
    }

    /**
     * Keeps the player in step with stream changes: reapplies the remote video toggle when tracks
     * change and recovers from end of stream and live-window errors.
     */
    private inner class PlayerEventListener : Player.EventListener {
        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
            playerUpdateButtonVisibilities()

            // Tracks are only mapped after preparation, so a video toggle received earlier takes
            // effect here.
            playerVideoEnable(misPlayerVideoEnable)
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                playerShowControls()
                // Ending is treated as a break in the live stream and playback is retried.
                player?.retry()
            }
            playerUpdateButtonVisibilities()
        }

        override fun onPlayerError(e: ExoPlaybackException) {
            if (isPlayerBehindLiveWindow(e)) {
                // The player still exists, so this only re-prepares the media source from the live
                // edge.
                initPlayer()
            } else {
                playerUpdateButtonVisibilities()
                playerShowControls()
            }
        }

        override fun onPositionDiscontinuity(reason: Int) {
        }
    }

    /**
     * Turns renderer errors into text for the player view; decoder initialization failures get
     * specific messages, everything else the generic one.
     */
    private inner class PlayerErrorMessageProvider : ErrorMessageProvider<ExoPlaybackException> {
        val errorGeneric = "Playback failed"
        val errorQueryingDecoders = "Unable to query device decoders"
        val errorNoSecureDecoder = "This device does not provide a secure decoder for mime_type "
        val errorNoDecoder = "This device does not provide a decoder for mime_type"
        val errorInstantiatingDecoder = "Unable to instantiate decoder"

        override fun getErrorMessage(e: ExoPlaybackException): Pair<Int, String> {
            var errorString: String = errorGeneric
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                val cause = e.rendererException
                if (cause is MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    errorString = if (cause.decoderName == null) {
                        if (cause.cause is MediaCodecUtil.DecoderQueryException) {
                            errorQueryingDecoders
                        } else if (cause.secureDecoderRequired) {
                            errorNoSecureDecoder + cause.mimeType
                        } else {
                            errorNoDecoder + cause.mimeType
                        }
                    } else {
                        errorInstantiatingDecoder + cause.decoderName
                    }
                }
            }
            // Only the string is meant for display; the first element is always 0.
            return Pair.create(0, errorString)
        }
    }


    companion object {

        private const val TAG = "TTVideoActivity"

        /**
         * A false constant, so every DEBUG and VERBOSE branch in this class is skipped.
         */
        const private val DEBUG: Boolean = false

        const private val VERBOSE = DEBUG

        const val SESSION_NAME: String = "SESSION_NAME"
    }


}
