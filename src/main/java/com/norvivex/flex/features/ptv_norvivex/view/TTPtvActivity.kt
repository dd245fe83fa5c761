/*
 * Runs the full-screen push-to-video call screen. Local camera and microphone go out through the
 * NorvivexCapture view, and the group stream plays through a SimpleExoPlayer attached to a
 * PlayerView. Lifecycle callbacks open and close the capture and build or release the player:
 * above API 23 the player lives from onStart to onStop, otherwise from onResume to onPause. The
 * activity binds itself to the feature's presenter and exposes updateUsersInList, onPttUpdate,
 * onRecvCamera, onRecvMic and configureSession, which update per-user state and the shown views.
 * Button toggles change flags that capture config, player URL and UI all read, and these are
 * persisted to shared preferences; camera changes pass through a debounced subject so bursts
 * reopen the capture once.
 */
package com.norvivex.flex.features.ptv_norvivex.view

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.hardware.Camera
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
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
import com.norvivex.flex.app.NorvivexTypeface
import com.norvivex.flex.app.main.view.BaseActivity
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature
import com.norvivex.flex.features.ptv_norvivex.sip.ITTPtvStateMachine
import com.norvivex.flex.features.ptv_norvivex.view.user_list.ConnectedUsersButton
import com.norvivex.flex.features.ptv_norvivex.view.user_list.UsersListView
import com.norvivex.flex.features.usbcamera.UsbCameraFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.service.model.User
import com.norvivex.libcapture.INorvivexExternalCamera
import com.norvivex.libcapture.MLog
import com.norvivex.libcapture.NorvivexCapture
import com.norvivex.libcapture.NorvivexCaptureCallback
import com.norvivex.libcapture.NorvivexCaptureConfig

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import java.nio.ByteBuffer
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Acts as the capture callback (status and data), as PlaybackPreparer so the PlayerView can ask
 * for playback via preparePlayback, and as touch and click listener for the control buttons. The
 * mis* flags hold the camera, microphone, flash and playback state that initUI, initCapture,
 * initPlayer and configSave all read.
 */
@RequiresApi(16)
class TTPtvActivity : BaseActivity(), ITTPtvActivity, View.OnClickListener, View.OnTouchListener, NorvivexCaptureCallback,
        PlaybackPreparer, PlayerControlView.VisibilityListener {

    companion object {

        private const val TAG = "TTPtvActivity"

        /**
         * Intent extra key read in onCreate into isOutgoing, defaulting to false when absent.
         */
        const val IN_OUT_CALL = "in_out_call"
        const val SESSION_NAME = "SESSION_NAME"

        /**
         * When false, MLog's debug flag stays off and playerUpdateButtonVisibilities returns at
         * once.
         */
        private val DEBUG = false
        /**
         * Gates the entry/exit trace logs and the capture config print in initCapture.
         */
        val VERBOSE = false

        /**
         * Delay between finger-up and releasing PTT. A new ACTION_DOWN arriving inside this window
         * makes the delayed release skip itself.
         */
        private const val TIMEOUT_MS_TOUCH_UP = 300L
        /**
         * Debounce window for mCameraSubject. Several restartCapture calls within 200 ms collapse
         * into a single initCapture(true).
         */
        private const val TIMEOUT_MS_CAMERA_CHANGE = 200L
    }

    /**
     * USB camera obtained through FeatureManager in onCreate; null when the manager, the feature
     * or the camera is missing.
     */
    private var norvivexExternalCamera: INorvivexExternalCamera? = null

    /**
     * Every call into the feature's presenter or state machine goes through use on this helper.
     */
    private val videoCallFeature = FeatureHelper<TTPtvFeature>(TTPtvFeature::class.java)

    /**
     * A fresh wake lock is created and acquired in each onResume and released in onPause only if
     * still held.
     */
    private var wlMain: PowerManager.WakeLock? = null

    private lateinit var userListView : UsersListView


    /**
     * When true, flash and camera switching are hidden, video is not rotated for portrait, capture
     * config gets the external camera, and onDestroy closes it.
     */
    private var misUseExternalCamera = false
    /**
     * Filled from the IN_OUT_CALL extra; in this class it only appears in the onPttUpdate log.
     */
    var isOutgoing = false


    /**
     * Snapshot of the system audio state taken in onCreate before anything changes it; onDestroy
     * puts back the mode and, when not on Bluetooth, the speakerphone setting.
     */
    private var amVolumeControlStream = 0
    private var amSystemAudioManagerMode = 3 // AudioManager.MODE_IN_COMMUNICATION
    private var amSystemAudioManagerIsSpeakerphoneOn = false


    private val systemAudioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    /**
     * Its isVideoFeatureOn flag is true only between onStart and onStop here, and it gates capture
     * opening, capture display and player reloads.
     */
    private val norvivexAudioManager by lazy { TTPtvActivityAudioManager() }

    /**
     * Stays null until initCapture records Bluetooth SCO state. Speakerphone is only changed when
     * this is exactly false, so before the first capture configuration the speakerphone is never
     * touched.
     */
    private var misBluetooth : Boolean? = null
    /**
     * Last nonzero player volume saved when muting; 0 means nothing is saved, so unmute leaves the
     * volume alone.
     */
    private var mAudioVolume = 0f


    private var preferences: SharedPreferences? = null

    /**
     * Set by configureSession and parsed with toLong into the capture session id.
     */
    var sessionName : String = ""


    /**
     * Becomes true in configureSession; prepareCapture needs it together with misSurfaceCreated
     * and the video feature flag.
     */
    private var misConfigured = false

    /**
     * Set by CAP_SURFACE_CREATED, cleared by CAP_SURFACE_DESTROYED, and forced true when the
     * capture config carries no video, since no surface will arrive then.
     */
    private var misSurfaceCreated = false
    /**
     * Whether local video is sent. configLoad forces it false on a device with no built-in camera
     * unless an external camera is used.
     */
    private var misCameraVideo = true
    /**
     * True selects the back camera; it is also the condition for the flash to be applied.
     */
    private var misCameraBack = false
    private var mNumberOfCameras = 0
    /**
     * Only takes effect with the back camera, since initCapture sets isCameraFlashOn to back and
     * flash.
     */
    private var misCameraFlash = false
    /**
     * Mutes outgoing audio in the capture config; the state machine is told the inverse through
     * EventSendMic.
     */
    private var misCameraMuteMic = false
    /**
     * Playback mute: the player volume goes to 0 and, when not on Bluetooth, speakerphone is
     * turned off.
     */
    private var misAudioMute = false
    /**
     * Whether remote video is rendered. When false, a newly built player requests the URL with the
     * /audio suffix.
     */
    private var misPlayerVideoEnable = true


    /**
     * Null whenever released. initPlayer builds a new instance only when this is null.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Assigned only when initPlayer builds a new player, and reused by every later prepareAsync
     * call on that player.
     */
    private lateinit var mediaSource: MediaSource
    /**
     * Built once with defaults and handed to each new track selector. Renderer changes made by
     * playerVideoEnable go to the live selector only, so a rebuilt player starts from defaults
     * until onTracksChanged reapplies them.
     */
    private lateinit var trackSelectorParameters: DefaultTrackSelector.Parameters
    private var trackSelector: DefaultTrackSelector? = null
    private var debugViewHelper: DebugTextViewHelper? = null

    /**
     * Supplies the media connection used by both the capture config and UdpDataSource.
     */
    private val connectionManager by lazy { TTPtvActivityConnectionManager() }

    private val currentUser by lazy { TTPtvActivityCurrentUser() }
    private val mPttManager by lazy { TTPtvActivityPttManager() }


    /**
     * Each onNext(true) asks for a capture reopen. It is debounced in initUICapture and completed
     * in onDestroy.
     */
    private val mCameraSubject = PublishSubject.create<Boolean>()

    /**
     * Order matters. Flags are reset and saved before super.onCreate, and audio state is captured
     * before anything changes it. configLoad then runs before the UI is built, because
     * visibilities and icons depend on the flags. The view is bound to the presenter last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (VERBOSE) Log.d(TAG, "=>onCreate")
        MLog.isSignedWithDebugKey = DEBUG


        preferences = PreferenceManager.getDefaultSharedPreferences(this)


        val featureManager = ServiceManagers.get(FeatureManager::class.java)
        val usbFeature = featureManager?.getFeature(UsbCameraFeature::class.java)
        norvivexExternalCamera = usbFeature?.getExternalCamera()


        // A fresh launch writes the defaults so configLoad reads them back, while a recreated
        // activity (for example after rotation) keeps the stored flags. External camera use
        // defaults to whether that camera is connected right now.
        if (savedInstanceState == null) {
            misCameraBack = false
            misCameraVideo = true
            misCameraFlash = false
            misCameraMuteMic = false
            misAudioMute = false
            misPlayerVideoEnable = true
            misUseExternalCamera = norvivexExternalCamera?.isConnected ?: false

            configSave()
        }

        // Original values kept so onDestroy can restore mode and speakerphone after this screen
        // changes them.
        amVolumeControlStream = volumeControlStream
        amSystemAudioManagerMode = systemAudioManager.mode
        amSystemAudioManagerIsSpeakerphoneOn = systemAudioManager.isSpeakerphoneOn


        super.onCreate(savedInstanceState)

        val intent = intent
        val extras = intent.extras
        if (extras != null)
            isOutgoing = extras.getBoolean(IN_OUT_CALL, false)

        setContentView(R.layout.activity_force_video_norvivex)

        // initUICapture opens the capture only if the video feature flag is already on; otherwise
        // initCapture just closes and returns.
        configLoad()
        initUI()
        initUICapture()
        initUIPlayer()
        initUsersListView()


        val window = window
        // Keeps the screen on and lets the activity show over the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)

        // Registers this activity with the feature's presenter; onDestroy unregisters it.
        videoCallFeature.use {
            it.videoCallProvider.videoActivityPresenter.bindView(this)
        }

        if (VERBOSE) Log.d(TAG, "<=onCreate")
    }

    override fun onStart() {
        if (VERBOSE) Log.d(TAG, "=>onStart")
        // Capture onStart runs before super.onStart, the reverse of onStop, where super runs
        // second.
        val videoCapture = norvivexCapture
        videoCapture.onStart()
        super.onStart()


        // Turns the video feature flag on so later initCapture, prepareCapture and onPttUpdate
        // calls act. Speakerphone is forced on only when Bluetooth is known to be off.
        norvivexAudioManager.setRecording(false)
        norvivexAudioManager.isVideoFeatureOn = true
        if (misBluetooth == false) systemAudioManager.isSpeakerphoneOn = true

        // Above API 23 the player is built here and released in onStop, so it keeps running while
        // the activity is visible but paused.
        if (Build.VERSION.SDK_INT > 23) {
            initPlayer()
            val playerView = norvivexPlayer
            playerView?.onResume()
        }



        // Tells the state machine whether the local camera is sending, using the flag loaded or
        // toggled so far.
        videoCallFeature.use {
            it.videoCallProvider.stateMachine.fire(ITTPtvStateMachine.EventSendCamera(misCameraVideo))
        }



        if (VERBOSE) Log.d(TAG, "<= onStart")
    }


    override fun onResume() {
        if (VERBOSE) Log.d(TAG, "=>onResume")
        super.onResume()
        // lock prevent
        @Suppress("DEPRECATION")
        wlMain =
            (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
                PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "norvivex:ttptvactivity"
            )
        wlMain?.acquire()

        norvivexCapture.onResume()


        // At or below API 23 the player lives between onResume and onPause. On newer APIs a player
        // is also built here if none exists.
        if (Build.VERSION.SDK_INT <= 23 || player == null) {
            initPlayer()
            val playerView = norvivexPlayer
            playerView?.onResume()
        }


        // Reapplies mute state and icon, since the player may be new and start at full volume.
        controlAudioMute()

        if (VERBOSE) Log.d(TAG, "<=onResume")
    }

    override fun onPause() {
        if (VERBOSE) Log.d(TAG, "=>onPause")

        norvivexCapture.onPause()

        // Older APIs release the player here. Newer ones keep playing and only set the volume back
        // to the last saved nonzero level.
        if (Build.VERSION.SDK_INT <= 23) {
            norvivexPlayer?.onPause()
            releasePlayer()
        } else {
            if (mAudioVolume != 0f)
                player?.volume = mAudioVolume
        }

        super.onPause()
        // Releases the lock only if still held; any exception from release is swallowed.
        wlMain?.let { wakeLock ->
            try {
                if (wakeLock.isHeld())
                    wakeLock.release()
            } catch (e : Exception) {
                // ignoring
            }

        }
        if (VERBOSE) Log.d(TAG, "<=onPause")
    }

    override fun onStop() {
        if (VERBOSE) Log.d(TAG, "=>onStop")

        norvivexCapture.onStop()
        super.onStop()

        // Newer APIs release the player here, matching the build in onStart.
        if (Build.VERSION.SDK_INT > 23) {
            norvivexPlayer?.onPause()
            releasePlayer()
        }

        // Drops any pending PTT request once the screen is no longer visible.
        mPttManager.requestPtt(false, -1)

        // Clearing the flag makes later initCapture, prepareCapture, onPttUpdate and onRecvCamera
        // calls skip capture and player work.
        norvivexAudioManager.isVideoFeatureOn = false

        videoCallFeature.use(TTPtvActivityOnStopSendCamera)

        if (VERBOSE) Log.d(TAG, "<= onStop")
    }

    override fun onDestroy() {
        if (VERBOSE) Log.d(TAG, "=>onDestroy")


        // Ends the camera-change stream so no further reopen requests are accepted.
        mCameraSubject.onComplete()

        userListView.destroy();

        norvivexCapture.onDestroy()
        releasePlayer()
        // Capture and player are released first, then PTT is dropped with argument 0.
        mPttManager.requestPtt(false, 0)
        super.onDestroy()

        // Saves flags toggled during the session so the next launch or recreation sees them.
        configSave()

        // Restores the snapshot from onCreate; speakerphone is only restored when Bluetooth was
        // known to be off.
        systemAudioManager.mode = amSystemAudioManagerMode
        if (misBluetooth == false) systemAudioManager.isSpeakerphoneOn = amSystemAudioManagerIsSpeakerphoneOn


        norvivexAudioManager.isVideoFeatureOn = false


        // The external camera is closed only when this session used it.
        if (misUseExternalCamera) {
            norvivexExternalCamera?.close()
        }

        videoCallFeature.use {
            it.videoCallProvider.videoActivityPresenter.unbindView(this)
        }

        if (VERBOSE) Log.d(TAG, "<=onDestroy")
    }

    /**
     * super is not called, so Back never finishes the activity directly; the press is handed to
     * the feature with TTPtvActivityOnBackPressedCancel.
     */
    override fun onBackPressed() {
        videoCallFeature.use(TTPtvActivityOnBackPressedCancel)
    }

    override fun finish() {
        if (VERBOSE) Log.d(TAG, "=>finish")

        super.finish()

        if (VERBOSE) Log.d(TAG, "<=finish")
    }


    /**
     * Reads the saved flags with defaults matching onCreate's reset, then lets the camera count
     * override them. With exactly one camera, misCameraBack follows that camera's facing whatever
     * was saved; for example, a device with only a back camera shows the flash button and hides
     * the switch button. With no camera, video is turned off unless an external camera is used.
     */
    private fun configLoad() {
        preferences?.let {
            misCameraBack = it.getBoolean("ttptv_camera_back", false)
            misCameraVideo = it.getBoolean("ttptv_camera_video", true)
            misCameraFlash = it.getBoolean("ttptv_camera_flash", false)
            misCameraMuteMic = it.getBoolean("ttptv_camera_mute", false)
            misAudioMute = it.getBoolean("ttptv_audio_mute", false)
            misPlayerVideoEnable = it.getBoolean("ttptv_player_video_enable", true)
            misUseExternalCamera = it.getBoolean("ttptv_external_camera", false)
        }

        mNumberOfCameras = Camera.getNumberOfCameras()
        when (mNumberOfCameras) {
            1 -> {
                val cameraInfo = Camera.CameraInfo()
                Camera.getCameraInfo(0, cameraInfo)
                misCameraBack = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK
            }
            0 -> {
                if (!misUseExternalCamera) misCameraVideo = false
            }
            else -> {
            }
        }
    }

    /**
     * Writes every flag with apply(), which commits in memory at once and writes to disk in the
     * background.
     */
    private fun configSave() {
        preferences?.let {
            val editor = it.edit()
            editor.putBoolean("ttptv_camera_back", misCameraBack) // is front or is back - direction
            editor.putBoolean("ttptv_camera_video", misCameraVideo) // is active
            editor.putBoolean("ttptv_camera_flash", misCameraFlash) // is active
            editor.putBoolean("ttptv_player_video_enable", misPlayerVideoEnable) // is active
            editor.putBoolean("ttptv_camera_mute", misCameraMuteMic) // is active
            editor.putBoolean("ttptv_audio_mute", misAudioMute) // is active
            editor.putBoolean("ttptv_external_camera", misUseExternalCamera) // is active
            editor.apply()
        }
    }

    private fun initUsersListView(){
        userListView = UsersListView(this)
    }

    /**
     * Updates the count badge and the popup list, and adds a UserPtv (camera and mic on) only for
     * users not seen before. Existing entries keep their state, and users who leave are not
     * removed. Own camera and mic state are then sent again on every call.
     */
    fun updateUsersInList( users : List<User>){

        findViewById<ConnectedUsersButton>(R.id.display_userlist_button)
                .setUsersCount(users.size)

        userListView.updateUserList( users )


        users.forEach {
            if(usersPtv[it] == null){
                usersPtv[it] = UserPtv()
            }
        }

        videoCallFeature.use { it.videoCallProvider.stateMachine.fire(ITTPtvStateMachine.EventSendCamera(misCameraVideo)) }
        videoCallFeature.use { it.videoCallProvider.stateMachine.fire(ITTPtvStateMachine.EventSendMic(!misCameraMuteMic)) }
    }

    private fun initUI() {
        val controlPanel = findViewById<View>(R.id.switchPhoneActionFab)
        controlPanel.visibility = VISIBLE
        findViewById<View>(R.id.switchPhoneActionFab).setOnClickListener(this)
        controlAudioMute()

        findViewById<View>(R.id.flash_on_of_layout).setOnClickListener(this)
        // Flash is offered only for the built-in back camera.
        findViewById<View>(R.id.flash_on_of_layout).visibility = if (misCameraBack && !misUseExternalCamera) VISIBLE else GONE
        findViewById<ImageView>(R.id.flash_on_of_button).setImageResource(
                if (misCameraFlash) R.drawable.ic_ptv_flash_on
                else R.drawable.ic_ptv_flash_off
        )
        // Switching is offered only while video is on, with built-in cameras, and when there are
        // at least two of them.
        findViewById<View>(R.id.switchCameraActionFab).visibility =
                if (misCameraVideo && !misUseExternalCamera && mNumberOfCameras > 1) VISIBLE else GONE
        findViewById<View>(R.id.switchCameraActionFab).setOnClickListener(this)
        findViewById<ImageView>(R.id.camera_switch_button)
                .setImageResource(
                        if (misCameraBack) R.drawable.ic_ptv_cam_change_back
                        else R.drawable.ic_ptv_cam_change_front
                )

        // The camera on/off button appears when there is any camera source, built-in or external.
        findViewById<View>(R.id.localVideoActionFab).visibility = if (misUseExternalCamera || mNumberOfCameras > 0) VISIBLE else GONE
        findViewById<View>(R.id.localVideoActionFab).setOnClickListener(this)
        findViewById<ImageView>(R.id.camera_on_of_button).setImageResource(
                if (misCameraVideo) R.drawable.ic_ptv_cam_on
                else R.drawable.ic_ptv_camera_off
        )

        val button = findViewById<View>(R.id.muteActionFab)
        button.visibility = VISIBLE
        button.setOnClickListener(this)
        findViewById<ImageView>(R.id.mute_icon)
                .setImageResource(if (!misCameraMuteMic) R.drawable.ic_ptv_mic_on else R.drawable.ic_ptv_mic_off)

        findViewById<ImageView>(R.id.ptv_ptt_image).setImageResource(R.drawable.ptv_video_image_selector)
        findViewById<ImageView>(R.id.ptv_ptt_background_accept).setImageResource(R.drawable.ptv_accept_background_selector)
        findViewById<ImageView>(R.id.ptv_ptt_background_cancel).setOnClickListener {
            videoCallFeature.use(TTPtvActivityInitUICancel)
        }
        // The big button drives PTT through onTouch, with delayed release.
        findViewById<View>(R.id.big_ptt_ptv_button).setOnTouchListener(this)

        // Toggles the users popup anchored over the badge button.
        findViewById<ConnectedUsersButton>(R.id.display_userlist_button).setOnClickListener {
            if (userListView.isDialogOpened) {
                userListView.closePopupWindow()
            } else {
                userListView.showPopupWindowOver( findViewById<ConnectedUsersButton>( R.id.display_userlist_button))
            }
        }

        // title
        run {
            findViewById<TextView>(R.id.talkingUser).typeface = NorvivexTypeface.REGULAR
        }
    }


    /**
     * Per-user camera/mic state keyed by User, so lookups depend on User's equals and hashCode.
     * Users absent from the map are skipped by the ?. lookups.
     */
    val usersPtv = HashMap<User, UserPtv>()
     /**
      * Last user passed to onPttUpdate; it is never reset, so it stays set after that user stops
      * talking.
      */
     var userPtt: User? = null
        private set

    /**
     * Handles a talk-state change. It warns about another user's camera or mic being off, sets
     * remote video from that user's camera state, and rebuilds the player when the talking user
     * changes. It then shows the talker's name and either starts local capture (own PTT granted)
     * or stops it and shows or hides the remote video.
     */
    fun onPttUpdate(user: User, isOn: Boolean) {
        Log.d(TAG, "=onPttUpdate isOutgoing=$isOutgoing user=${user.id} currentUser=${currentUser.id} isOn=$isOn")
        // show hint camera or mic off
        usersPtv[user]?.let {
            // Warns only for other users lacking camera or mic. With camera off and mic on, the
            // text is the name followed by " camera Off".
            if (user != currentUser && !(it.isCam && it.isMic)) {
                val msgIsCam = if (it.isCam) "" else " camera Off"
                val msgIsMic = if (it.isMic) "" else " mic Off"
                Toast.makeText(this, user.name.plus(msgIsCam).plus(msgIsMic), Toast.LENGTH_SHORT).show()
            }
        }

        // for player turn On/Off
        misPlayerVideoEnable = usersPtv[user]?.isCam ?: true

        // start
        var needReloadPlayer = false
        // A player rebuild happens only when a different user takes over while the video feature
        // is on. The first update, with userPtt null, never rebuilds. The rebuilt player uses the
        // /audio URL if the new talker's camera is off.
        userPtt?.let {
            if (user != it && norvivexAudioManager.isVideoFeatureOn) {
                needReloadPlayer = true
            }
        }
        userPtt = user
        if (needReloadPlayer) {
            releasePlayer()
            initPlayer()
        }

        // show who talking
        setTalkingUser( isOn, user )

        // start or stop sending media
        if (user == currentUser && isOn) {
            val btn = findViewById<ImageView>(R.id.ptv_ptt_background_accept)
            btn.isPressed = true
            val ptt = findViewById<ImageView>(R.id.ptv_ptt_image)
            ptt.isPressed = true

            if (norvivexAudioManager.isVideoFeatureOn) {
                norvivexCapture.setVideoEnable(misCameraVideo)
                prepareCapture()
                norvivexCapture.start()
            }
        } else {
            // Anyone else talking, or own PTT ending. If own button was pressed, sending stops and
            // the capture view is hidden.
            val ptt = findViewById<ImageView>(R.id.ptv_ptt_image)
            if (ptt.isPressed) {
                val btn = findViewById<ImageView>(R.id.ptv_ptt_background_accept)
                btn.isPressed = false
                val btnPtt = findViewById<ImageView>(R.id.ptv_ptt_image)
                btnPtt.isPressed = false

                norvivexCapture?.stop()
                norvivexCapture?.setVideoEnable(false)
                norvivexCapture?.visibility = INVISIBLE
            }

            norvivexPlayer?.apply {
                // Remote video is visible only while someone talks with camera enabled.
                visibility = if (isOn && misPlayerVideoEnable) VISIBLE else INVISIBLE
            }

            val btnBg = findViewById<ImageView>(R.id.ptv_ptt_background_accept)
            // While another user holds the floor, the accept background switches to the no-connect
            // image.
            if (isOn) {
                btnBg?.setImageResource(R.drawable.ic_ptv_accept_background_noconnect)
            } else {
                btnBg?.setImageResource(R.drawable.ptv_accept_background_selector)
            }
        }



    }

    /**
     * Shows the talker's name, green_5 for oneself and green_3 for others. When hidden, the text
     * is cleared but the view stays visible in portrait and is removed in landscape.
     */
    private fun setTalkingUser ( needToShow : Boolean , user : User ){
        if ( needToShow ) {
            findViewById<TextView>(R.id.talkingUser)?.apply {
                visibility = VISIBLE
                setTextColor(ContextCompat.getColor(context, if (user.id == currentUser.id) R.color.green_5 else R.color.green_3))
            }
            findViewById<TextView>(R.id.talkingUser)?.text = user.name
        } else {
            findViewById<TextView>(R.id.talkingUser)?.text = ""
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                findViewById<TextView>(R.id.talkingUser)?.apply {
                    visibility = VISIBLE
                    setTextColor(ContextCompat.getColor(context, R.color.green_3))
                }
            } else {
                findViewById<TextView>(R.id.talkingUser)?.visibility = GONE
            }
        }
    }

    /**
     * Records the user's camera state, but only acts for the current talker and only when it
     * differs from what the player shows. A player rebuild is needed only when playerVideoEnable
     * found no video renderer with tracks to toggle.
     */
    fun onRecvCamera(user: User, isOn: Boolean) {
        usersPtv[user]?.isCam = isOn
        if (user != userPtt) return
        if (misPlayerVideoEnable == isOn) return

        // playerVideoEnable stores the new flag first, so a rebuilt player picks the matching URL.
        // When the video feature is off, this check short-circuits and misPlayerVideoEnable is
        // left unchanged.
        if (norvivexAudioManager.isVideoFeatureOn && !playerVideoEnable(isOn)) {
            releasePlayer()
            initPlayer()
        }
        val msg = if (isOn) "On" else "Off"
        Toast.makeText(this, user.name.plus(" camera ").plus(msg), Toast.LENGTH_SHORT).show()
    }

    /**
     * Records mic state for any user, but announces the change only for the current talker.
     */
    fun onRecvMic(user: User, isOn: Boolean) {
        usersPtv[user]?.isMic = isOn
        if (user != userPtt) return

        val msg = if (isOn) "On" else "Off"
        Toast.makeText(this, user.name.plus(" mic ").plus(msg), Toast.LENGTH_SHORT).show()
    }


    /**
     * sessionName must parse as a Long, otherwise configureCapture's toLong throws
     * NumberFormatException.
     */
    fun configureSession(sessionName: String) {
        this.sessionName = sessionName
        configureCapture()
    }


    private fun initUICapture() {
        // The first capture open happens directly, then later reopen requests arrive through the
        // debounced subject on the main thread. The subscription is kept in disposer.
        initCapture(true)
        disposer = (
                mCameraSubject.debounce(TIMEOUT_MS_CAMERA_CHANGE, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { v: Boolean -> initCapture(v) },
                                TTPtvActivityInitUICaptureError
                        ))
    }

    /**
     * A full reopen. Any capture not in the Closed state is closed first, so calling with v false
     * or with the video feature off only closes. Otherwise a new config is built from settings and
     * flags, and the capture is opened hidden with video disabled. The state machine then gets the
     * camera flag again.
     */
    private fun initCapture(v: Boolean) {
        // stop open close
        Log.d(TAG, "=>action initCapture")
        when (norvivexCapture.state) {
            NorvivexCapture.CaptureState.Closed -> {
            }
            else -> norvivexCapture.close()
        }

        if (!v) return
        if (!norvivexAudioManager.isVideoFeatureOn) return


        val sp = Settings(this)

        norvivexCapture.apply {
            config.apply {
                // Capture target is server and port joined with a colon.
                url = sp.getServer().toString().plus(":").plus(sp.getPort())

                mediaConnection = connectionManager.mediaConnection

                isStreaming = true

                // cameraFacing is 1 when the front camera is chosen and 0 for back; cameraFilter
                // is 1 only for a built-in front camera.
                cameraFacing = if (!misCameraBack) 1 else 0
                cameraFilter =
                        if (cameraFacing == 1 && !misUseExternalCamera) 1
                        else 0


                // Portrait gets rotation 90 only for built-in cameras; an external camera is never
                // rotated.
                videoOrientation =
                        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT && !misUseExternalCamera) 90
                        else 0
                captureSource = NorvivexCaptureConfig.CaptureSources.PP_MODE_CAMERA.`val`()
                isCaptureContinuePts = true
                isCameraFlashOn = misCameraBack && misCameraFlash
                externalCamera = if (misUseExternalCamera) norvivexExternalCamera else null

                // The setting value is a key chosen by width, with 721 selecting 720x576 so it
                // differs from 720x480. Any other value falls back to 320x240.
                videoResolution = when (sp.videoResolution(Settings.VideoType.VIDEO_PTV)) {
                    176 -> NorvivexCaptureConfig.CaptureVideoResolution.VR_176x144
                    320 -> NorvivexCaptureConfig.CaptureVideoResolution.VR_320x240
                    352 -> NorvivexCaptureConfig.CaptureVideoResolution.VR_352x288
                    640 -> NorvivexCaptureConfig.CaptureVideoResolution.VR_640x480
                    720 -> NorvivexCaptureConfig.CaptureVideoResolution.VR_720x480
                    721 -> NorvivexCaptureConfig.CaptureVideoResolution.VR_720x576
                    1280 -> NorvivexCaptureConfig.CaptureVideoResolution.VR_1280x720
                    1920 -> NorvivexCaptureConfig.CaptureVideoResolution.VR_1920x1080
                    3840 -> NorvivexCaptureConfig.CaptureVideoResolution.VR_3840x2160
                    else -> NorvivexCaptureConfig.CaptureVideoResolution.VR_320x240
                }
                videoFramerate = sp.videoFramerate(Settings.VideoType.VIDEO_PTV)
                videoKeyFrameInterval = 1


                videoBitrate = sp.videoBitrate(Settings.VideoType.VIDEO_PTV)
                videoBitrateMode = 1
                videoMaxLatency = 500


                audioSource = MediaRecorder.AudioSource.MIC
                audioBitrate = 10
                audioFormat = "audio/opus"
                audioSamplingRate = 48000
                audioChannels = 1
                audioSCO = false
                setAudioMute(misCameraMuteMic)


                // SCO capture is used only on API 23 or higher, when a Bluetooth uuid is stored,
                // SCO is on, and an input device of type TYPE_BLUETOOTH_SCO exists. The stored
                // uuid is only checked for being non-empty.
                val bluetoothDeviceUuid = preferences?.getString("bt_device_uuid", null)
                if (Build.VERSION.SDK_INT >= 23 && !TextUtils.isEmpty(bluetoothDeviceUuid) && systemAudioManager.isBluetoothScoOn) {

                    var deviceBT: AudioDeviceInfo? = null
                    systemAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)?.let {
                        for (device in it) {
                            if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                                deviceBT = device
                                break
                            }
                        }

                        deviceBT?.let { _ ->
                            audioSCO = true
                        }

                    }

                }


                // Recorded on every capture configuration; all later speakerphone changes and the
                // player's audio usage read it.
                misBluetooth = systemAudioManager.isBluetoothScoOn


                if (VERBOSE) print()

                // With a 320x240 resolution, 15 fps and bitrate 200, the hint reads "Send
                // 320x240@15 200 kbps".
                val sb = StringBuffer()
                if (sp.videoScreenHint(Settings.VideoType.VIDEO_PTV)) {

                    sb.append("Send ").append(videoWidth).append("x").append(videoHeight)
                            .append("@").append(videoFramerate).append(" ").append(videoBitrate)
                            .append(" kbps")

                    val tv = this@TTPtvActivity.findViewById<TextView>(R.id.debugTextView)
                    tv.text = sb.toString()
                    tv.visibility = VISIBLE

                    this@TTPtvActivity.findViewById<LinearLayout>(R.id.debugLayout).visibility = VISIBLE
                } else {
                    this@TTPtvActivity.findViewById<LinearLayout>(R.id.debugLayout).visibility = GONE

                    val tv = this@TTPtvActivity.findViewById<TextView>(R.id.debugTextView)
                    tv.visibility = GONE
                }


            }


            // Opens hidden with video off; onPttUpdate enables video and shows the view when own
            // PTT is granted.
            setVideoEnable(false)
            visibility = INVISIBLE

        }.open(norvivexCapture.config, this, true)


        videoCallFeature.use { it.videoCallProvider.stateMachine.fire(ITTPtvStateMachine.EventSendCamera(misCameraVideo)) }


        Log.d(TAG, "<=action initCapture")
    }



    /**
     * Needs initCapture to have built the config already, since only session id and media
     * connection are set here. An audio-only config has no surface to wait for, so it counts as
     * created. A video config without a surface asks for a reopen.
     */
    private fun configureCapture() {
        norvivexCapture.config.apply {
            setNORVIVEXSessionId(sessionName.toLong())
            mediaConnection = connectionManager.mediaConnection
        }


        misConfigured = true
        if (!norvivexCapture.config.isCaptureVideo) {
            misSurfaceCreated = true
        } else if (!misSurfaceCreated) {
            restartCapture()
        }
        prepareCapture()
    }

    /**
     * The capture view is shown only when the session is configured, the surface exists and the
     * video feature is on; its visibility and its surface's visibility follow whether video is
     * enabled.
     */
    private fun prepareCapture() {
        if (misConfigured && misSurfaceCreated && norvivexAudioManager.isVideoFeatureOn) {
            norvivexCapture.visibility = if (norvivexCapture.isVideoEnable()) VISIBLE else INVISIBLE
            (norvivexCapture.surfaceView)?.visibility = if (norvivexCapture.isVideoEnable()) VISIBLE else INVISIBLE

        }
    }

    /**
     * Always requests a reopen with true; the debounce folds rapid requests into one.
     */
    private fun restartCapture() {
        mCameraSubject.onNext(true)
    }

    /**
     * The work is posted to the UI thread and the method returns 0 at once.
     */
    override fun onCaptureStatus(arg: Int) : Int {
        runOnUiThread {
            var str: String? = null
            when (NorvivexCapture.CaptureNotifyCodes.forValue(arg)) {
                NorvivexCapture.CaptureNotifyCodes.CAP_OPENED -> {
                    str = "Opened"
                }
                NorvivexCapture.CaptureNotifyCodes.CAP_STARTED -> {
                    str = "Started"
                }
                NorvivexCapture.CaptureNotifyCodes.CAP_STOPPED -> {
                    str = "Stopped"
                }
                NorvivexCapture.CaptureNotifyCodes.CAP_CLOSED -> {
                    str = "Closed"
                }
                NorvivexCapture.CaptureNotifyCodes.CAP_ERROR -> {
                    // A capture error logs the stream status and cancels through the feature.
                    str = "Error=".plus(norvivexCapture?.streamStatus)
                    videoCallFeature.use(TTPtvActivityOnCaptureStatusCancel)
                }
                // A surface arriving after the user already pressed PTT, or while a toggle-mode
                // PTT request is pending, sends the PTT request again so it is not lost.
                NorvivexCapture.CaptureNotifyCodes.CAP_SURFACE_CREATED -> {
                    misSurfaceCreated = true
                    prepareCapture()

                    val btn = findViewById<ImageView>(R.id.ptv_ptt_image)
                    if ( btn.isPressed ){
                        Log.d(TAG, "=>action onCaptureStatus")
                        onTouchDown()
                        Log.d(TAG, "<=action onCaptureStatus")
                    } else {
                        if ( currentUser.isTogglePTT ) {
                            if (mPttManager.isPttRequested ) {
                                Log.d(TAG, "=>action onCaptureStatus")
                                onTouchDown()
                                Log.d(TAG, "<=action onCaptureStatus")
                            }
                        }
                    }


                    str = "Camera surface created surfaceView="
                }
                NorvivexCapture.CaptureNotifyCodes.CAP_SURFACE_DESTROYED -> {
                    misSurfaceCreated = false
                    str = "Camera surface destroyed"
                }
                else -> {}
            }


            if (str != null ) {
                Log.i(TAG, "=Status handleMessage str=" + str)
            }
        }
        return 0;
    }



    // ########################################################################
    // #### Player Begin
    // ########################################################################


    private fun initUIPlayer() {
        // Starts hidden; onPttUpdate shows it only while a user with camera on is talking.
        norvivexPlayer?.visibility = INVISIBLE
        norvivexPlayer?.setControllerVisibilityListener( this )
        norvivexPlayer?.setErrorMessageProvider( PlayerErrorMessageProvider() )
        norvivexPlayer?.requestFocus()
        trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
    }

    /**
     * Synchronized with releasePlayer. A player, track selector and media source are built only
     * when none exists, but prepareAsync runs on every call. Calling this on a live player (from
     * onPlayerError or preparePlayback) re-prepares it with the current source.
     */
    @Synchronized
    private fun initPlayer() {
        if (player == null) {


            val sp = Settings(this)


            val trackSelectionFactory = AdaptiveTrackSelection.Factory()
            val renderersFactory = DefaultRenderersFactory(this)
            trackSelector = DefaultTrackSelector(trackSelectionFactory).apply {
                parameters = trackSelectorParameters
            }
            player = ExoPlayerFactory.newSimpleInstance(this, renderersFactory, trackSelector).apply {

                addListener(PlayerEventListener())
                playWhenReady = true
                addAnalyticsListener(EventLogger(trackSelector))
            }
            norvivexPlayer?.player = player
            norvivexPlayer?.setPlaybackPreparer(this)
            norvivexPlayer?.controllerAutoShow = false
            norvivexPlayer?.useController = false
            norvivexPlayer?.setOnTouchListener( this )

            val url = StringBuilder().apply {
                append("norvivex://").append(sp.getServer()).append(":").append(sp.getPort()).append(if (!misPlayerVideoEnable) "/audio" else "")
            }.toString()


            // The static media connection is set before the source is created.
            UdpDataSource.mediaConnection = connectionManager.mediaConnection
            val tcpsource = NorvivexDefaultClient.factory().setNatMethod( 1 )

            mediaSource = NorvivexMediaSource.Factory( tcpsource ).createMediaSource(Uri.parse( url ))
            player?.repeatMode = Player.REPEAT_MODE_ALL
            player?.playbackParameters = PlaybackParameters(1.05f)

            // Media usage applies only when Bluetooth is not known to be on and the audio mode is
            // not MODE_IN_COMMUNICATION; otherwise voice communication usage is used.
            val usage = if ( misBluetooth!=true && systemAudioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
                C.USAGE_MEDIA
            } else {
                C.USAGE_VOICE_COMMUNICATION
            }
            player?.audioAttributes =
                AudioAttributes.Builder()
                    .setContentType(C.CONTENT_TYPE_MUSIC)
                    .setUsage( usage )
                    .build()


        }


        player?.prepareAsync(mediaSource, true, false)

        playerUpdateButtonVisibilities()
        controlAudioMute()

        Log.i(TAG, "<=initPlayer resizeMode=" + norvivexPlayer?.resizeMode)
    }


    /**
     * Speakerphone follows the mute flag only when Bluetooth is known off. Muting at volume 1.0
     * stores 1.0 and sets 0; unmuting restores 1.0. Muting again at 0 keeps the stored 1.0.
     */
    private fun controlAudioMute() {
        if (misBluetooth == false) systemAudioManager.isSpeakerphoneOn = !misAudioMute

        if (misAudioMute) {
            if ((player?.volume ?: 0f) != 0f) mAudioVolume = player?.volume ?: 0f
            player?.volume = 0f
        } else {
            if ( mAudioVolume !=0f) player?.volume = mAudioVolume
        }


        // button think unmute
        findViewById<ImageView>(R.id.switch_phone_icon).setImageResource(
                if (!misAudioMute) R.drawable.ic_ptv_unmute
                else R.drawable.ic_ptv_mute
        )
    }

    @Synchronized
    private fun releasePlayer() {
        player?.release()
        player = null
        Log.i(TAG, "<=releasePlayer")
    }


    private fun playerShowControls() {
        if (DEBUG) {

        }
    }

    /**
     * Stores the flag even when nothing can be toggled. Every renderer of video type with track
     * groups is disabled when isEnable is false and enabled when true. It returns false when no
     * track info is mapped yet or no such renderer exists; changes go only to the current
     * selector.
     */
    private fun playerVideoEnable(isEnable: Boolean): Boolean {

        misPlayerVideoEnable = isEnable

        var result = false
        var builder: DefaultTrackSelector.ParametersBuilder?
        trackSelector?.currentMappedTrackInfo?.let { mappedTrackInfo ->
            for (i in 0 until mappedTrackInfo.rendererCount) {
                if (mappedTrackInfo.getTrackGroups(i).length != 0) {

                    if (player?.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                        builder = trackSelector?.buildUponParameters()
                        builder?.setRendererDisabled(i, isEnable.not())

                        trackSelector?.setParameters(builder)
                        result = true
                    }
                }
            }
        }

        return result
    }


    private fun playerUpdateButtonVisibilities() {
        // Returns at once unless DEBUG is on.
        if (!DEBUG) return

        player?.let { player ->
            trackSelector?.let { trackSelector ->

                trackSelector.currentMappedTrackInfo?.let { mappedTrackInfo ->
                    for (i in 0 until mappedTrackInfo.rendererCount) {
                        if (mappedTrackInfo.getTrackGroups(i).length != 0) {
                            val button = Button(this)
                            var label = ""
                            var render = false
                            when (player.getRendererType(i)) {
                                C.TRACK_TYPE_AUDIO -> {
                                    label = "Audio"
                                    render = true
                                }
                                C.TRACK_TYPE_VIDEO -> {
                                    label = "Video"
                                    render = true
                                }
                                C.TRACK_TYPE_TEXT -> {
                                    label = "Text"
                                    render = true
                                }
                                else -> {
                                }
                            }
                            if (render) {
                                button.text = label
                                button.tag = i
                            }

                        }
                    }
                }

            }
        }
    }

    /**
     * Called by the PlayerView when it wants playback; it goes through initPlayer, which builds
     * only if needed.
     */
    override fun preparePlayback() {
        initPlayer()
    }

    override fun onVisibilityChange(visibility: Int) {
        if (DEBUG) {

        }
    }


    inner class PlayerEventListener : Player.EventListener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // When playback ends, the existing player is retried instead of being rebuilt.
            if (playbackState == Player.STATE_ENDED) {
                playerShowControls()

                player?.let {
                    it.retry()
                }
            }
            playerUpdateButtonVisibilities()

            Log.i(TAG, "=onPlayerStateChanged playWhenReady=" + playWhenReady + " playbackState=" + playbackState)
        }

        override fun onPlayerError(e: ExoPlaybackException) {
            Log.e(TAG, "=onPlayerError e=" + e)

            val isBehindLiveWindow = isPlayerBehindLiveWindow(e)
            // Falling behind the live window re-prepares the existing player through initPlayer;
            // other errors are only logged.
            if (isBehindLiveWindow) {

                initPlayer()
            } else {
                playerUpdateButtonVisibilities()
                playerShowControls()
            }
        }

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            playerUpdateButtonVisibilities()
            // Track changes reapply the video renderer setting, since a new selector starts with
            // defaults.
            playerVideoEnable( misPlayerVideoEnable )
        }
    }

    /**
     * Only source errors qualify, and the whole cause chain is searched for
     * BehindLiveWindowException.
     */
    private fun isPlayerBehindLiveWindow(e: ExoPlaybackException): Boolean {
        Log.i(TAG, "=isPlayerBehindLiveWindow e=" + e)
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false
        }
        var cause: Throwable? = e.sourceException
        while (cause != null) {
            if (cause is BehindLiveWindowException) {
                return true
            }
            cause = cause.cause
        }
        return false
    }


    /**
     * Maps decoder initialization failures to fixed texts and returns Playback failed for
     * everything else. For example, a missing decoder name with a DecoderQueryException cause
     * gives Unable to query device decoders; a secure decoder requirement appends the mime type.
     */
    class PlayerErrorMessageProvider : ErrorMessageProvider<ExoPlaybackException> {

        val errorGeneric: String = "Playback failed"
        val errorQueryingDecoders: String = "Unable to query device decoders"
        val errorNoSecureDecoder: String = "This device does not provide a secure decoder for mime_type "
        val errorNoDecoder: String = "This device does not provide a decoder for mime_type"
        val errorInstantiatingDecoder: String = "Unable to instantiate decoder"


        override
        fun getErrorMessage ( e: ExoPlaybackException ) : Pair<Int, String> {
            var errorString = errorGeneric

            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                val cause = e.rendererException
                if (cause is MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    val decoderInitializationException = cause
                    errorString = if (decoderInitializationException.decoderName == null) {
                        if (decoderInitializationException.cause is MediaCodecUtil.DecoderQueryException) {
                            errorQueryingDecoders
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorNoSecureDecoder + decoderInitializationException.mimeType
                        } else {
                            errorNoDecoder + decoderInitializationException.mimeType
                        }
                    } else {
                        (errorInstantiatingDecoder
                                + decoderInitializationException.decoderName)
                    }
                }
            }
            // The chosen text is returned paired with 0.
            return Pair.create(0, errorString)
        }
    }

    // ########################################################################
    // #### Player End
    // ########################################################################



    // ########################################################################
    // #### Extension Begin
    // ########################################################################

    private val ITTPtvActivity.norvivexCapture : NorvivexCapture get() = findViewById( R.id.videoViewCapture )
    /**
     * Both views are looked up by id on every access rather than cached. The capture accessor is
     * declared non-null, so it expects the layout to contain videoViewCapture.
     */
    private val ITTPtvActivity.norvivexPlayer: PlayerView? get() = findViewById( R.id.videoViewPlayer )

    // ########################################################################
    // #### Extension End
    // ########################################################################




    override fun onCaptureReceiveData(buffer: ByteBuffer?, type: Int, size: Int, pts: Long): Int {
        // Captured data is not used here; every buffer is answered with 0.
        return 0
    }


    /**
     * New users start with camera and mic on until onRecvCamera or onRecvMic say otherwise.
     */
    class UserPtv(
            var isCam : Boolean = true,
            var isMic : Boolean = true
    )



    /* Touch Events Begin */

    // valid last my touch event
    private var lastTouchEvent: MotionEvent? = null

    // valid event
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Only the big PTT button is handled, yet every touch is consumed, including those on the
        // player view.
        if (v != null && v.id == R.id.big_ptt_ptv_button) {

            val cmd = if (event != null) event.action else null
            if (cmd != null) {
                when (cmd) {
                    MotionEvent.ACTION_DOWN -> {
                        // The event is copied with obtain because the system reuses MotionEvent
                        // objects after dispatch.
                        lastTouchEvent = event?.let { MotionEvent.obtain(it) }
                        Log.d(TAG, "=>action onTouch event.action=" + lastTouchEvent?.action)

                        val btnPttRequested = findViewById<ImageView>(R.id.ptv_ptt_image)
                        // When the button already shows pressed, a new press re-requests PTT only
                        // in toggle mode with a request pending; otherwise it is ignored.
                        if (btnPttRequested.isPressed) {
                            if (!currentUser.isTogglePTT || !mPttManager.isPttRequested) {
                                return true
                            }
                        }
                        onTouchDown()
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        lastTouchEvent = event?.let { MotionEvent.obtain(it) }
                        Log.d(TAG, "=>action onTouch event.action=" + lastTouchEvent?.action)
                        // Release is delayed by TIMEOUT_MS_TOUCH_UP. If a new DOWN arrives first,
                        // for example up then down within 300 ms, lastTouchEvent is DOWN and the
                        // release is skipped.
                        v.postDelayed({
                            if (!(lastTouchEvent?.action == MotionEvent.ACTION_DOWN)
                                        ) {
                                onTouchUp()
                            }
                        }, TIMEOUT_MS_TOUCH_UP)
                    }
                }
            }
        }
        return true
    }

    private fun onTouchDown() {
        // Requests the floor with argument 0; onTouchUp sends the matching false request.
        mPttManager.requestPtt(true, 0)
        Log.d(TAG, "<=action onTouchDown event.action=" + lastTouchEvent?.action)
    }

    private fun onTouchUp() {
        mPttManager.requestPtt(false, 0)
        Log.d(TAG, "<=action onTouchDown event.action=" + lastTouchEvent?.action)
    }

    /* Touch Events End */

    /* Click Events Begin */

    override fun onClick(v: View?) {
        v?.let { btnView ->
            Log.d(TAG, "=>action onClick id=" + btnView.id)

            when (btnView.id) {

                R.id.switchPhoneActionFab -> {
                    // Toggles playback mute only; outgoing mic is handled by muteActionFab.
                    misAudioMute = !misAudioMute
                    controlAudioMute()
                }
                R.id.flash_on_of_layout -> {
                    Log.d(TAG, "=onClick flash_on_of_layout")
                    // The flash setting goes in through a capture reopen.
                    misCameraFlash = !misCameraFlash
                    restartCapture()

                    findViewById<ImageView>(R.id.flash_on_of_button)
                            .setImageResource(if (misCameraFlash) R.drawable.ic_ptv_flash_on else R.drawable.ic_ptv_flash_off)
                }
                R.id.localVideoActionFab -> {
                    Log.d(TAG, "=onClick camera_on_of_layout")
                    // Video on/off is applied to the capture right away. Turning video on with no
                    // surface reopens the capture, and initCapture then announces the camera
                    // state; otherwise the state machine is told directly.
                    misCameraVideo = !misCameraVideo


                    norvivexCapture?.run {
                        setVideoEnable(misCameraVideo)
                    }


                    findViewById<ImageView>(R.id.camera_on_of_button)
                            .setImageResource(if (misCameraVideo) R.drawable.ic_ptv_cam_on else R.drawable.ic_ptv_camera_off)


                    if (misCameraVideo && !misSurfaceCreated) {
                        restartCapture()
                    } else {
                        videoCallFeature.use { it.videoCallProvider.stateMachine.fire(ITTPtvStateMachine.EventSendCamera(misCameraVideo)) }
                    }



                    findViewById<View>(R.id.switchCameraActionFab).visibility =
                            if (misCameraVideo && !misUseExternalCamera && mNumberOfCameras > 1) VISIBLE else GONE
                }
                R.id.muteActionFab -> {
                    // Mutes or unmutes outgoing audio in the live capture config and tells the
                    // state machine the inverse as mic on or off.
                    misCameraMuteMic = !misCameraMuteMic


                    norvivexCapture?.run {
                        config?.run {
                            setAudioMute(misCameraMuteMic)
                        }
                    }



                    findViewById<ImageView>(R.id.mute_icon)
                            .setImageResource(if (!misCameraMuteMic) R.drawable.ic_ptv_mic_on else R.drawable.ic_ptv_mic_off)

                    videoCallFeature.use { it.videoCallProvider.stateMachine.fire(ITTPtvStateMachine.EventSendMic(!misCameraMuteMic)) }
                }
                R.id.switchCameraActionFab -> {
                    Log.d(TAG, "=onClick switch_camera_layout")
                    // Switching clears flash when moving to the front camera, and it stays cleared
                    // after switching back. For example, flash on then switch to front gives
                    // false, and switching back keeps false.
                    misCameraBack = !misCameraBack
                    misCameraFlash = misCameraFlash and misCameraBack


                    restartCapture()


                    findViewById<View>(R.id.flash_on_of_layout).visibility = if (misCameraBack) VISIBLE else GONE
                    findViewById<ImageView>(R.id.camera_switch_button)
                            .setImageResource(if (misCameraBack) R.drawable.ic_ptv_cam_change_back else R.drawable.ic_ptv_cam_change_front)

                    findViewById<ImageView>(R.id.flash_on_of_button)
                            .setImageResource(if (misCameraFlash) R.drawable.ic_ptv_flash_on else R.drawable.ic_ptv_flash_off)
                }

            }
            Log.d(TAG, "<=action onClick id=" + btnView.id)
        }
    }
    /* Click Events End */

}
