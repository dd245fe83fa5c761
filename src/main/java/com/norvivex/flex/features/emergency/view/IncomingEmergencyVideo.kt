package com.norvivex.flex.features.emergency.view

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.preference.PreferenceManager
import android.util.Log
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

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
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.DebugTextViewHelper
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.UdpDataSource
import com.google.android.exoplayer2.util.ErrorMessageProvider
import com.google.android.exoplayer2.util.EventLogger
import com.norvivex.android.exoplayer2.source.norvivex.NorvivexDefaultClient
import com.norvivex.android.exoplayer2.source.norvivex.NorvivexMediaSource
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.app.main.view.BaseActivity
import com.norvivex.flex.app.main.view.MainDrawerActivity
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.emergency.presenter.IncomingEmergencyPresenter
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.connection.IConnectionObserver
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.user.UserManager

import java.util.Locale

/**
 * PlaybackPreparer lets the PlayerView ask for playback through preparePlayback, which runs
 * initPlayer. VisibilityListener receives controller visibility changes.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
class IncomingEmergencyVideo : BaseActivity(), IIncomingEmergency, IConnectionObserver,
        View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener {

    /**
     * In onResume, use{} binds the presenter while the feature is enabled; ifDisabled closes the
     * screen instead.
     */
    private val emFeature = FeatureHelper<EmergencyCallFeature>(EmergencyCallFeature::class.java)
    /**
     * Bound in onResume and unbound in onPause, so presenter callbacks only arrive while the
     * screen is in the foreground.
     */
    private var incomingEmergencyPresenter: IncomingEmergencyPresenter? = null

    /**
     * Resolved on first access, in onStart; the !! throws if ServiceManagers has no audio manager
     * registered.
     */
    private val norvivexAudioManager: NorvivexAudioManager by lazy {
        ServiceManagers.get(NorvivexAudioManager::class.java)!!
    }

    /**
     * Looked up on every call and may be null; the null-safe callers then compare against or store
     * null.
     */
    private fun getConnectionManager(): ConnectionManager? = ServiceManagers.get(ConnectionManager::class.java)

    private var player: SimpleExoPlayer? = null
    private var debugViewHelper: DebugTextViewHelper? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    /**
     * Persisted under "ttiev_audio_mute" and applied by controlAudioMute to the player volume and
     * the speakerphone.
     */
    private var misAudioMute: Boolean = false
    /**
     * Persisted under "ttiev_player_video_enable" and applied to the video renderers by
     * playerVideoEnable on every track change.
     */
    private var misPlayerVideoEnable: Boolean = true
    /**
     * Last nonzero player volume seen while muting; 0 means nothing has been saved yet.
     */
    private var mAudioVolume = 0f
    /**
     * A new lock is created and acquired on each onResume and released in onPause.
     */
    private var wlMain: PowerManager.WakeLock? = null

    private val systemAudioManager: AudioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * These three values are snapshots of system audio state taken in onCreate; onDestroy restores
     * only the speakerphone value.
     */
    private var amSystemAudioManagerMode = AudioManager.MODE_IN_COMMUNICATION
    private var amSystemAudioManagerIsSpeakerphoneOn = false
    private var amVolumeControlStream = 0

    /**
     * Built once for each new player in initPlayer and handed to prepareAsync again whenever an
     * existing player is re-prepared.
     */
    private var mediaSource: MediaSource? = null
    private var preferences: SharedPreferences? = null

    /**
     * Only an explicit true closes the screen; false and null are ignored.
     */
    override fun onEmergencyFinish(aBoolean: Boolean?) {
        if (aBoolean == true) {
            onBackPressed()
        }
    }

    /**
     * A null event, or a userId that UserManager does not know (null ids are looked up as -1),
     * closes the screen instead of showing partial data.
     */
    override fun setEvent(event: EmergencyEventData?) {
        if (event != null) {
            val user = ServiceManagers.get(UserManager::class.java)?.getUser(event.userId ?: -1)
            if (user != null) {
                setStyle(event)
                val username = user.name
                val typeName = event.type.getName(resources)
                findViewById<TextView>(R.id.firstUserText).text = "$username - $typeName"
                val gps = event.gps
                // Coordinates are shown only when both values are nonzero, so lat 0.0 with lon
                // 12.5 clears the field. Locale.ENGLISH keeps the decimal separator a dot whatever
                // the device locale.
                if (gps != null && gps.lat != 0.0 && gps.lon != 0.0) {
                    val coordinates = String.format(
                            Locale.ENGLISH, getString(R.string.emergency_latlong),
                            gps.lat, gps.lon)
                    findViewById<TextView>(R.id.userCords).text = coordinates
                } else
                    findViewById<TextView>(R.id.userCords).text = ""
            } else {
                Log.wtf(TAG, "Unknown user received by eventSource channel id = " + event.userId)
                onBackPressed()
            }
        } else {
            onBackPressed()
        }
    }

    fun setStyle(event: EmergencyEventData) {
        when (event.type) {
            EmergencyEventType.YELLOW_ALARM ->{
            }
            else ->{
            }
        }
    }

    override fun setMoreUsers(s: String?) {

    }

    /**
     * Reacts only to Synchronised. initPlayer stores the media connection in UdpDataSource, so a
     * mismatch with the manager's current connection means the stream uses a stale connection. The
     * player is then rebuilt, with the work posted to the main thread where the player and views
     * are used.
     */
    override fun onConnectionStateChanged(state: IConnectionState?) {
        if (state?.state == IConnectionState.State.Synchronised) {
            val curDataSourceMediaConnection = UdpDataSource.mediaConnection
            val curConnMediaConnection = getConnectionManager()?.mediaConnection
            if (curDataSourceMediaConnection != curConnMediaConnection) {
                runOnUiThread {
                    releasePlayer()
                    initPlayer()
                    findViewById<PlayerView>(R.id.videoViewPlayer)?.onResume()
                }
            }
        }
    }

    /**
     * Without preferences the fields keep their current values; missing keys fall back to unmuted
     * and video on.
     */
    private fun configLoad() {
        if (preferences != null) {
            misAudioMute = preferences!!.getBoolean("ttiev_audio_mute", false)
            misPlayerVideoEnable = preferences!!.getBoolean("ttiev_player_video_enable", true)
        }
    }

    /**
     * apply() writes asynchronously; the values are in memory at once, so a following configLoad
     * sees them.
     */
    private fun configSave() {
        if (preferences != null) {
            with(preferences!!.edit()) {
                putBoolean("ttiev_player_video_enable", misPlayerVideoEnable)
                putBoolean("ttiev_audio_mute", misAudioMute)
                apply()
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // A fresh start resets both flags and saves them, so settings from an earlier alert do not
        // carry over. After recreation with saved state, the stored values are kept and read back
        // by configLoad.
        if (savedInstanceState == null) {
            misAudioMute = false
            misPlayerVideoEnable = true
            configSave()
        }

        // Captured before super.onCreate and before any code here changes the speakerphone.
        amVolumeControlStream = volumeControlStream
        amSystemAudioManagerMode = systemAudioManager.mode
        amSystemAudioManagerIsSpeakerphoneOn = systemAudioManager.isSpeakerphoneOn

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_incoming_emergency_video)

        // configLoad must run before initUI, which picks the mute icon and speakerphone state from
        // misAudioMute.
        configLoad()
        initUI()
        initUIPlayer()

        // Keeps the screen on and lets the alert appear above the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)

        if (VERBOSE) Log.d(TAG, "<=onCreate")
    }

    override fun onStart() {
        if (VERBOSE) Log.d(TAG, "=>onStart")
        norvivexAudioManager.setRecording(false)
        norvivexAudioManager.isVideoFeatureOn = true
        super.onStart()
        // Above API M the player lives from onStart to onStop, so it keeps playing through
        // onPause; onResume then finds it non-null and skips creating it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            initPlayer()
            findViewById<PlayerView>(R.id.videoViewPlayer)?.onResume()
        }
        if (VERBOSE) Log.d(TAG, "<= onStart")
    }

    override fun onResume() {
        if (VERBOSE) Log.d(TAG, "=>onResume")
        // Connection callbacks are received only between onResume and onPause.
        ServiceManagers.registerObserver(this)
        super.onResume()

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. It is acquired
        // without a timeout and held until onPause.
        wlMain = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "norvivex:ttptvactivity")
        wlMain?.acquire()

        // At or below API M this is the only place the player is created. At higher levels it
        // catches the case where the player was released after onStart, for example by a
        // connection rebuild.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            initPlayer()
            findViewById<PlayerView>(R.id.videoViewPlayer)?.onResume()
        }
        emFeature.use {
            incomingEmergencyPresenter = it.incomingEmergencyPresenter
            incomingEmergencyPresenter?.bindView(this)
                }.ifDisabled {
            onBackPressed()
        }
        // Re-applied because the player may be new and at full volume.
        controlAudioMute()
        if (VERBOSE) Log.d(TAG, "<=onResume")
    }

    override fun onPause() {
        if (VERBOSE) Log.d(TAG, "=>onPause")
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            findViewById<PlayerView>(R.id.videoViewPlayer)?.onPause()
            releasePlayer()
        }
        ServiceManagers.unregisterObserver(this)

        // Puts the player back to the last saved nonzero volume, even while muted; the next
        // onResume applies the mute again through controlAudioMute.
        if (mAudioVolume != 0f) {
            player?.volume = mAudioVolume
        }
        super.onPause()
        incomingEmergencyPresenter?.unbindView(this)
        // Any exception from releasing the lock is swallowed so that pausing continues.
        try {
            if (wlMain != null && wlMain!!.isHeld) {
                wlMain!!.release()
            }
        } catch (e: Exception) {
        }
        if (VERBOSE) Log.d(TAG, "<=onPause")
    }

    override fun onStop() {
        if (VERBOSE) Log.d(TAG, "=>onStop")
        super.onStop()
        // Mirrors onStart: above API M the player is released only here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            findViewById<PlayerView>(R.id.videoViewPlayer)?.onPause()
            releasePlayer()
        }
        norvivexAudioManager.isVideoFeatureOn = false
        if (VERBOSE) Log.d(TAG, "<= onStop")
    }

    /**
     * releasePlayer is null-safe, so repeating it after onStop/onPause does nothing. Clearing
     * isActivityStarted lets showScreen open the alert again.
     */
    override fun onDestroy() {
        if (VERBOSE) Log.d(TAG, "=>onDestroy")
        releasePlayer()
        super.onDestroy()
        configSave()
        if (VERBOSE) Log.d(TAG, "<=onDestroy")
        // Restores the speakerphone state captured in onCreate, undoing controlAudioMute's
        // changes.
        systemAudioManager.setSpeakerphoneOn(amSystemAudioManagerIsSpeakerphoneOn)
        isActivityStarted = false
    }

    /**
     * Finishes this screen and opens the main drawer in a new, cleared task. When the incoming
     * intent carries a "feature" extra, all of its extras are passed along.
     */
    override fun onBackPressed() {
        finish()
        with(Intent(this, MainDrawerActivity::class.java)) {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (intent.hasExtra("feature"))
                putExtras(intent)
            startActivity(this)
        }
    }

    @Suppress("LocalVariableName")
    private fun initUI() {
        findViewById<TextView>(R.id.otherUsersText)?.visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.player_audio_on_of_layout).setOnClickListener(this)
        findViewById<ImageView>(R.id.player_audio_on_of_button).setImageResource(
                if (!misAudioMute) R.drawable.ic_ptv_unmute else R.drawable.ic_ptv_mute)
        // A long press anywhere on the main layout closes the alert.
        findViewById<ViewGroup>(R.id.mainLayout)?.setOnLongClickListener {
            onBackPressed()
            true
        }
        controlAudioMute()
    }

    private fun initUIPlayer() {
        val simpleExoPlayerView = findViewById<PlayerView>(R.id.videoViewPlayer)
        simpleExoPlayerView.visibility = View.VISIBLE
        findViewById<PlayerView>(R.id.videoViewPlayer).setControllerVisibilityListener(this)
        findViewById<PlayerView>(R.id.videoViewPlayer).setErrorMessageProvider(PlayerErrorMessageProvider())
        findViewById<PlayerView>(R.id.videoViewPlayer).requestFocus()
        // Default parameters applied to each new track selector in initPlayer. Video disabling is
        // not stored here; playerVideoEnable re-applies it on every track change.
        trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
    }

    private fun playerShowControls() {
        if (!DEBUG) return
    }

    /**
     * Stores the flag first, so it still takes effect at the next onTracksChanged if no track info
     * exists yet. For each renderer that has track groups and is a video renderer, the renderer is
     * disabled when isEnable is false. Returns true only if at least one such renderer was
     * updated; with no mapped info it returns false.
     */
    private fun playerVideoEnable(isEnable: Boolean): Boolean {

        misPlayerVideoEnable = isEnable
        var changed = false
        val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
        if (mappedTrackInfo != null) {
            for (i in 0 until mappedTrackInfo.rendererCount) {
                if (!(mappedTrackInfo.getTrackGroups(i).length == 0)) {
                    val trackType = player?.getRendererType(i)
                    if (trackType == C.TRACK_TYPE_VIDEO) {
                        val builder = trackSelector?.buildUponParameters()
                        builder?.setRendererDisabled(i, !isEnable)
                        trackSelector?.setParameters(builder)
                        changed = true
                    }
                }
            }
        }
        return changed
    }

    private fun playerUpdateButtonVisibilities() {
        if (!DEBUG) return
        if (player == null) return
        if (trackSelector == null) return
        val mappedTrackInfo = trackSelector!!.currentMappedTrackInfo ?: return
        for (i in 0 until mappedTrackInfo.rendererCount) {
            if (mappedTrackInfo.getTrackGroups(i).length == 0) continue
            val button = Button(this)
            val label: String
            val trackType = player!!.getRendererType(i)
            var supported = false
            if (trackType == C.TRACK_TYPE_AUDIO) {
                supported = true
                label = "Audio"
            } else if (trackType == C.TRACK_TYPE_VIDEO) {
                supported = true
                label = "Video"
            } else if (trackType == C.TRACK_TYPE_TEXT) {
                supported = true
                label = "Text"
            } else label = ""
            if (supported) {
                button.text = label
                button.tag = i
            }
        }
    }

    /**
     * Only source errors qualify. The whole cause chain is walked, so a BehindLiveWindowException
     * wrapped at any depth returns true.
     */
    private fun isPlayerBehindLiveWindow(e: ExoPlaybackException): Boolean {
        if (VERBOSE) Log.i(TAG, "=isPlayerBehindLiveWindow e=$e")
        if (e.type != ExoPlaybackException.TYPE_SOURCE)
            return false
        var cause: Throwable? = e.sourceException
        while (cause != null) {
            if (cause is BehindLiveWindowException)
                return true
            cause = cause.cause
        }
        return false
    }

    /**
     * Synchronized because lifecycle callbacks, the connection callback and player listeners all
     * call it. A new player, selector and media source are built only when player is null;
     * otherwise the existing player is re-prepared with the current mediaSource.
     */
    @Synchronized
    private fun initPlayer() {
        @Suppress("LocalVariableName", "ComplexCondition")
        if (player == null) {
            val settings = Settings(this)
            val videoTrackSelectionFactory: TrackSelection.Factory =
                AdaptiveTrackSelection.Factory()
            val drmSessionManager: DrmSessionManager<FrameworkMediaCrypto>? = null
            val extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
            val renderersFactory = DefaultRenderersFactory(this,
                    extensionRendererMode)
            trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
            trackSelector?.setParameters(trackSelectorParameters)

            // A null DRM session manager means no protected content is supported.
            player = ExoPlayerFactory.newSimpleInstance(this, renderersFactory, trackSelector,
                    drmSessionManager)
            player?.addListener(PlayerEventListener())
            player?.playWhenReady = true
            player?.addAnalyticsListener(EventLogger(trackSelector))

            findViewById<PlayerView>(R.id.videoViewPlayer).player = player
            findViewById<PlayerView>(R.id.videoViewPlayer).setPlaybackPreparer(this)
            findViewById<PlayerView>(R.id.videoViewPlayer).setControllerAutoShow(false)
            // The controller UI is disabled, so the stream shows without on-screen playback
            // controls.
            findViewById<PlayerView>(R.id.videoViewPlayer)?.setUseController(false)
            val url = "norvivex://" + settings.getServer() + ":" + settings.getPort()
            // Records the connection used for this stream; onConnectionStateChanged compares
            // against it to detect a changed connection.
            UdpDataSource.mediaConnection = getConnectionManager()?.mediaConnection
            val sourceFactory = NorvivexMediaSource.Factory(
                 NorvivexDefaultClient.factory().setNatMethod(1))
            mediaSource = sourceFactory.createMediaSource(Uri.parse(url))

            // With REPEAT_MODE_ALL, an ended stream is retried by the listener instead of staying
            // stopped.
            player?.repeatMode = Player.REPEAT_MODE_ALL
            player?.playbackParameters = PlaybackParameters(1.05f)

            // Route as voice communication while Bluetooth SCO or a call mode is active
            val audioChanelUsage = if (!systemAudioManager.isBluetoothScoOn &&
                    systemAudioManager.mode != AudioManager.MODE_IN_COMMUNICATION)
                C.USAGE_MEDIA else
                C.USAGE_VOICE_COMMUNICATION
            player?.setAudioAttributes(AudioAttributes.Builder()
                    .setContentType(C.CONTENT_TYPE_MUSIC)
                    .setUsage(audioChanelUsage)
                    .build())
        }
        // Runs on every call, including when the player already existed, and re-applies the mute
        // state to the player.
        player?.prepareAsync(mediaSource, true, false)
        playerUpdateButtonVisibilities()
        controlAudioMute()
        if (VERBOSE)
            Log.i(TAG, "<=initPlayer resizeMode=" + findViewById<PlayerView>(R.id.videoViewPlayer).resizeMode)
    }

    /**
     * Clears player so that the next initPlayer builds a fresh one. trackSelector and mediaSource
     * stay until that call replaces them.
     */
    @Synchronized
    private fun releasePlayer() {
        player?.release()
        player = null
        if (VERBOSE)
            Log.i(TAG, "<=releasePlayer")
    }

    override fun preparePlayback() {
        initPlayer()
    }

    override fun onVisibilityChange(visibility: Int) {
        if (!DEBUG) return
    }

    private inner class PlayerEventListener : Player.EventListener {

        /**
         * On STATE_ENDED the player retries, which restarts preparation of the live source.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                playerShowControls()
                player?.retry()
            }
            playerUpdateButtonVisibilities()
            if (VERBOSE) Log.i(
                    TAG,
                    "=onPlayerStateChanged playWhenReady=$playWhenReady playbackState=$playbackState")
        }

        /**
         * For a behind-live-window error the player still exists, so initPlayer only re-prepares
         * it with the same source; other errors leave it stopped.
         */
        override fun onPlayerError(e: ExoPlaybackException) {
            if (VERBOSE) Log.e(TAG, "=onPlayerError e=$e")
            if (isPlayerBehindLiveWindow(e)) {
                initPlayer()
            } else {
                playerUpdateButtonVisibilities()
                playerShowControls()
            }
        }

        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
            playerUpdateButtonVisibilities()
            // Re-applies the saved video flag each time tracks change, because new track info can
            // arrive after any re-prepare.
            playerVideoEnable(misPlayerVideoEnable)
        }

        override fun onPositionDiscontinuity(reason: Int) {
        }

    }

    private inner class PlayerErrorMessageProvider :
        ErrorMessageProvider<ExoPlaybackException> {

        val errorGeneric = "Playback failed"
        val errorQueryingDecoders = "Unable to query device decoders"
        val errorNoSecureDecoder = "This device does not provide a secure decoder for mime_type "
        val errorNoDecoder = "This device does not provide a decoder for mime_type"
        val errorInstantiatingDecoder = "Unable to instantiate decoder"

        /**
         * Only renderer errors with a DecoderInitializationException get a specific text. A null
         * decoder name with a DecoderQueryException cause gives the query message; a null name
         * otherwise gives the secure or plain no-decoder message plus the MIME type. A non-null
         * name gives the instantiation message plus that name. Everything else is "Playback
         * failed". The first element of the pair is always 0.
         */
        override fun getErrorMessage(e: ExoPlaybackException): Pair<Int, String> {
            var errorString: String = errorGeneric
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                val cause: Exception? = e.rendererException
                if (cause is MediaCodecRenderer.DecoderInitializationException) {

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
                        errorInstantiatingDecoder + decoderInitializationException.decoderName
                    }
                }
            }
            return Pair.create(0, errorString)
        }
    }

    override fun onClick(v: View?) {
        if (v != null) {
            if (VERBOSE) Log.d(TAG, "=>action onClick id=" + v.id)
            when (v.id) {
                // Matches the id from the com.norvivex.flex.airsys.R class; each tap toggles mute,
                // applies it and swaps the icon to match.
                com.norvivex.flex.airsys.R.id.player_audio_on_of_layout -> {
                    if (VERBOSE) Log.d(TAG, "=onClick player_audio_on_of_layout")
                    misAudioMute = !misAudioMute
                    controlAudioMute()
                    findViewById<ImageView>(R.id.player_audio_on_of_button).setImageResource(
                            if (misAudioMute) R.drawable.ic_ptv_mute else
                                R.drawable.ic_ptv_unmute)
                }

            }
            if (VERBOSE) Log.d(TAG, "<=action onClick id=" + v.id)
        }
    }

    /**
     * Muting turns speakerphone off, saves the current player volume and sets it to 0. Unmuting
     * restores the saved value only if it is nonzero. For example, 0.8 becomes 0 and then 0.8
     * again. A volume of 0 (no player, or already muted) is not saved, so the last nonzero value
     * stays for unmute.
     */
    private fun controlAudioMute() {
        systemAudioManager.setSpeakerphoneOn(!misAudioMute)
        if (misAudioMute) {
            if ((player?.volume ?: 0.0f) != 0f) mAudioVolume = player?.volume ?: 0.0f
            player?.volume = 0f
        } else if (mAudioVolume != 0f) {
            player?.volume = mAudioVolume
        }
    }

    /**
     * isActivityStarted is set by showScreen and cleared in onDestroy, so only one alert is
     * launched until the current one is destroyed.
     */
    companion object {
        const val TAG = "IncomingEmergencyVideo"
        @JvmStatic
        var isActivityStarted = false
        private const val DEBUG = false
        private const val VERBOSE = true

        /**
         * Repeated calls while an alert is open return without starting anything. NEW_TASK lets a
         * non-activity Context start the screen; SINGLE_TOP reuses an instance already at the top.
         */
        @JvmStatic
        fun showScreen(context: Context) {
            if (isActivityStarted)
                return
            isActivityStarted = true
            val intent = Intent(context, IncomingEmergencyVideo::class.java)
            intent.addFlags(0x8000)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
