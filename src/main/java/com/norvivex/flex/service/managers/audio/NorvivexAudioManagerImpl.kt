/*
 * Runs the audio side of a push-to-talk service: microphone recording on a background thread,
 * output routing between speaker, earpiece, wired headset and Bluetooth SCO, short event sounds
 * through a SoundPool, the system ringtone and notification, and emergency volume raising. start
 * must run first: it wires system services, the preference and proximity listeners and a
 * call-state subscription, and sets mStarted last, and audioState does nothing until then; stop
 * undoes this. Changes to recording, playback output, Bluetooth, proximity, call state and the
 * earphone preference all end in audioState. That method recomputes audio mode, speakerphone, the
 * volume-control stream and the SoundPool stream, and reports them to the IAudioObserver. Event
 * sounds and delayed timers together decide when an audio enable or disable broadcast goes out,
 * and UserState protocol messages refresh the codec settings given to later recordings.
 */
package com.norvivex.flex.service.managers.audio

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.google.protobuf.MessageLite
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.INorvivexProtocol
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexProtocol
import com.norvivex.flex.service.audio.AudioInput
import com.norvivex.flex.service.audio.AudioObject
import com.norvivex.flex.service.audio.AudioPttAutoTest
import com.norvivex.flex.service.audio.EncriptedVoice
import com.norvivex.flex.service.audio.IAudioPttAutoTest
import com.norvivex.flex.service.audio.PlaybackCallback
import com.norvivex.flex.service.audio.RecordThread
import com.norvivex.flex.service.hardware.hytera.HyteraHardwareReceiver
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Utils
import com.norvivex.flex.utils.runOnMainThread

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Acts as the audio manager, a protocol handler for UserState messages, a shared-preference
 * listener and a sensor listener. audioObserver receives each routing decision made in audioState.
 */
@Suppress("unused")
class NorvivexAudioManagerImpl(private val audioObserver: IAudioObserver):
        NorvivexAudioManager, IProtocolHandler, SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

    init {
        // MAX_STREAMS_AT_ONCE lives in the companion, so each new instance overwrites it for all
        // of them. It becomes 6 when the hardware-receiver check is false and the SDK is Lollipop
        // or newer, and 2 otherwise. initMediaPlayer reads it as the SoundPool's
        // simultaneous-stream limit.
        MAX_STREAMS_AT_ONCE = if (!HyteraHardwareReceiver.osBuildСorresponds() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 6 else 2
    }

    /**
     * Holds the codec parameters that setRecording hands to each new RecordThread. handleMessage
     * overwrites the fields from the current user's config. clean swaps in a fresh instance with
     * these defaults rather than resetting the fields.
     */
    inner class AudioSettings {
        var VBR = true
        var FEC = true
        var bitrate = 10000
        var paketLossPerc = 20
        var complexity = -1
    }

    inner class AudioPlaybackCallback(private val handler: Handler): PlaybackCallback {
        var callback: PlaybackCallback? = null

        override fun onStop(ao: AudioObject) {
            handler.post { callback?.onStop(ao) }
            // This is cleared on the calling thread before the posted callback runs. Once it is
            // false, a pending sound-delay timer may send the disable broadcast.
            playingAudioObject = false
        }

        override fun onPlayPositionChanged(ao: AudioObject) {
            handler.post { callback?.onPlayPositionChanged(ao) }
        }

        override fun onError(ao: AudioObject) {
            // Errors are shown as a toast and are not forwarded to the caller's callback.
            Toast.makeText(mCtx, R.string.decryption_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Holds the last proximity reading and is volatile because the sensor thread writes it while
     * other threads read it in audioState. In "proximity" earphone mode, a value that truncates to
     * 0 counts as near and turns the speakerphone off.
     */
    @Volatile private var proximitySensorValue = 0f
    private val mCallback: AudioPlaybackCallback = AudioPlaybackCallback(Handler(Looper.getMainLooper()))
    private var audioSettings: AudioSettings = AudioSettings()
    private var mCtx: Context? = null
    private var systemAudioManager: AudioManager? = null
    private var settings: Settings? = null
    private var telephonyManagerWrapper: TelephonyManagerWrapper? = null
    private var mProtocol: INorvivexProtocol? = null
    private var mStarted = false
    private val mAudioPttAutoTest = AudioPttAutoTest()
    override val pttAutoTest: IAudioPttAutoTest
        get() = mAudioPttAutoTest

    /**
     * The getter also reports true when the system has SCO on by itself, but routing decisions
     * read misBluetooth only. The setter switches SCO on or off, logs any failure and still
     * re-runs audioState.
     */
    override var isBluetooth: Boolean
        get() = misBluetooth || systemAudioManager?.isBluetoothScoOn ?: false
        set(value) {
            misBluetooth = value
            try {
                if (misBluetooth) {
                    // Turning on sets the mode to normal and the speaker off before starting SCO,
                    // then marks SCO on.
                    systemAudioManager?.mode = AudioManager.MODE_NORMAL
                    systemAudioManager?.isSpeakerphoneOn = false
                    systemAudioManager?.startBluetoothSco()
                    systemAudioManager?.isBluetoothScoOn = true
                } else if (!misBluetooth) {
                    systemAudioManager?.stopBluetoothSco()
                    systemAudioManager?.isBluetoothScoOn = false
                    systemAudioManager?.mode = AudioManager.MODE_NORMAL
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, Log.getStackTraceString(e))
            }

            audioState()
        }
    private var misBluetooth = false

    private var mSensorManager: SensorManager? = null
    private var mProximitySensor: Sensor? = null

    private var mRecordThreadRunnable: RecordThread? = null
    private var mRecordThread: Thread? = null
    private val audioInput = AudioInput()

    /**
     * Holds the flags from the last setRecording call, so that setRecording(state) can reuse them.
     */
    private var mRecordingFlag: Int = 0
    /**
     * Stays true as long as the thread reference is held. A thread that ended on its own still
     * counts until setRecording(false) clears the reference.
     */
    override val isRecording: Boolean
        get() = mRecordThread != null

    override var isPlayingOutput: Boolean
        get() = misPlayingOutput
        set(value) {
            misPlayingOutput = value
            audioState()
        }
    private var misPlayingOutput = false

    private var soundPool: SoundPool? = null
    /**
     * Maps event ids, already shifted by the scheme, to loaded sounds. It is cleared and refilled
     * under the instance monitor whenever the pool is rebuilt.
     */
    private val soundIds: HashMap<Int, NorvivexSound> = HashMap()

    override var isPlayPttTone: Boolean = false
    /**
     * Set by sendAudioIntentPtt. While it is true, the sound-delay timer does not send the disable
     * broadcast.
     */
    private var pttAudioLock = false
    private var defaultNotification: Ringtone? = null
    private var defaultRingtone: Ringtone? = null
    @Volatile
    private var pttScheme: Int = 0
    private var eventSounds = false
    /**
     * Counts looping sounds that are currently playing. Any nonzero value blocks the disable
     * broadcast.
     */
    internal var loopedPlay = 0
    private var mAudioAECWarningTime = 0L
    internal var playingAudioObject = false
    /**
     * Events in this list play even when the "eventsounds" preference is off.
     */
    private val eventsPlayAlways: List<Int> = listOf(NorvivexAudioManager.RING_INCOMING, NorvivexAudioManager.OUTGOING_CALL, NorvivexAudioManager.SND_DEFAULT_RINGTONE)
    private var currentPlayingSoundForce: Int = -1 //event id of the sound played with force, otherwise -1

    /**
     * Holds the stream the current SoundPool was built for. Starting at -1 makes the first
     * initMediaPlayer call always build a pool.
     */
    private var mCurrentSoundsStreamType: Int = -1
    /**
     * Counts pending sound-delay timers: each call to sendAudioIntentSoundDelay adds one and its
     * timer removes one. audioBlocks is the lock around that counter.
     */
    internal var audioBlockId = 0
    private val audioBlocks: HashMap<Int, Boolean> = HashMap()

    @Volatile
    private var inEmergencyMode = false
    private var compositeDisposable = CompositeDisposable()
    private var callStateDisposable: Disposable? = null
    /**
     * Holds the saved volume of each of these seven streams before an emergency raise, and
     * restoreVolumeLevel writes them back. The keys also fix which streams the emergency methods
     * touch.
     */
    private val soundLevels: HashMap<Int, Int> = hashMapOf(AudioManager.STREAM_VOICE_CALL to AudioManager.ADJUST_SAME,
            AudioManager.STREAM_SYSTEM to AudioManager.ADJUST_SAME,
            AudioManager.STREAM_RING to AudioManager.ADJUST_SAME,
            AudioManager.STREAM_MUSIC to AudioManager.ADJUST_SAME,
            AudioManager.STREAM_ALARM to AudioManager.ADJUST_SAME,
            AudioManager.STREAM_NOTIFICATION to AudioManager.ADJUST_SAME,
            AudioManager.STREAM_DTMF to AudioManager.ADJUST_SAME)
    /**
     * Bounds of the incremental volume ramp, in elapsedRealtime milliseconds, set by
     * setIncrementalVolumeLevel.
     */
    private var mIncTimeStart = 1L
    private var mIncTimeEnd = 1L
    private var preferences: SharedPreferences? = null

    /**
     * Stream names used only in log lines and in trackBehavior messages.
     */
    private val streamTypes: HashMap<Int, String> = hashMapOf(AudioManager.STREAM_VOICE_CALL to "STREAM_VOICE_CALL",
            AudioManager.STREAM_SYSTEM to "STREAM_SYSTEM",
            AudioManager.STREAM_RING to "STREAM_RING",
            AudioManager.STREAM_MUSIC to "STREAM_MUSIC",
            AudioManager.STREAM_ALARM to "STREAM_ALARM",
            AudioManager.STREAM_NOTIFICATION to "STREAM_NOTIFICATION",
            AudioManager.STREAM_DTMF to "STREAM_DTMF")

    /**
     * Holds the stream chosen by the last audioState, so the volume is re-applied only when the
     * choice changes.
     */
    override var volumeControlStream: Int = AudioManager.STREAM_MUSIC

    override var isVideoFeatureOn: Boolean
        get() = audioInput.isVideoFeatureOn()
        set(value) {
            audioInput.setVideoFeatureOn(value)
        }

    /**
     * Reuses the last flags, so toggling the state keeps the recording mode.
     */
    override fun setRecording(state: Boolean) {
        setRecording(state, mRecordingFlag)
    }

    /**
     * Microphone source used for recording
     */
    private val micSettings: Int
        get() =
            if (misBluetooth || systemAudioManager?.isWiredHeadsetOn ?: false || settings?.getEarphoneOption() == "always") {
                // hw earphone mic
                MediaRecorder.AudioSource.MIC
            } else {
                // internal mic of phone
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
            }

    /**
     * Sets mStarted false first, so that audioState calls arriving during teardown return early.
     * This method does not stop a running record thread. The mode is reset only if the system is
     * in communication mode.
     */
    fun stop() {
        mStarted = false

        mAudioPttAutoTest.stop()

        if (mProximitySensor != null) {
            mSensorManager?.unregisterListener(this)
        }

        preferences?.unregisterOnSharedPreferenceChangeListener(this)
        preferences = null

        // The pool is released under the same monitor that playEventSound and initMediaPlayer use,
        // so no play call reaches a released pool.
        synchronized(this) {
            if (soundPool != null) {
                soundPool?.release()
                soundPool = null
                soundIds.clear()
            }
        }

        // clear, unlike dispose, keeps the container usable, so a later start can add new volume
        // ramps.
        compositeDisposable.clear()
        callStateDisposable?.dispose()
        callStateDisposable = null

        audioInput.release()

        if (systemAudioManager != null && systemAudioManager?.mode == AudioManager.MODE_IN_COMMUNICATION) {
            systemAudioManager?.mode = AudioManager.MODE_NORMAL
        }

        Log.d(TAG, "<=stop audioState")
    }

    /**
     * The order of steps matters. mCtx is set before the listener calls, because
     * updateAudioPttAutoTest dereferences it with !!. The ringtones are fetched before
     * initMediaPlayer, which copies its stream type into them. mStarted comes last, so the first
     * callbacks from the sensor or the call-state subscription return early from audioState.
     */
    fun start(ctx: Context) {

        Log.d(TAG, "=>start audioState")
        mCtx = ctx

        systemAudioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        telephonyManagerWrapper = ServiceManagers.get(TelephonyManagerWrapper::class.java)
        settings = Settings(ctx)
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        preferences?.registerOnSharedPreferenceChangeListener(this)
        eventSounds = preferences?.getBoolean("eventsounds", true) ?: true
        // eventSounds was just read, so the listener sees no on-to-off change and stops nothing.
        // It still runs any side effects of the key.
        onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(ctx), "eventsounds")
        onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(ctx), "audio_ptt_auto_test")

        defaultNotification = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        defaultRingtone = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))

        EncriptedVoice.readAssets(ctx)

        // isBluetooth may already be true here because the system reports SCO on, even before
        // misBluetooth is set.
        initMediaPlayer(if (isBluetooth) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC)

        mSensorManager = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        mProximitySensor = mSensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        if (mProximitySensor != null) {
            mSensorManager?.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
        }

        telephonyManagerWrapper?.apply {
            // Each emission of the call-state stream re-runs audioState, and errors go to
            // CrashSilentHandler. The disposable is kept apart from compositeDisposable, so clean
            // and restoreVolumeLevel leave it alone.
            callStateDisposable = isCallActive().subscribeOn(Schedulers.io())
                    .subscribe(
                            {
                                audioState()
                            },
                            { CrashSilentHandler(it) }
                    )
        }

        audioInput.init()

        mStarted = true
    }

    /**
     * Recording is stopped while mProtocol is still set, and a null protocol then keeps
     * setRecording(true) from starting a thread until clean supplies a new one.
     */
    fun onConnectionLost() {
        Log.d(TAG, "=onConnectionLost")
        setRecording(false)
        mProtocol = null
    }

    /**
     * Prepares for a new session: default codec settings, the new protocol and flags reset through
     * the recordingFlag setter, which also reaches a live thread. It also stops the ringtone and
     * disposes any volume ramps. inEmergencyMode is left unchanged.
     */
    fun clean(protocol: INorvivexProtocol?) {
        Log.d(TAG, "=>clean")
        audioSettings = AudioSettings()
        mProtocol = protocol
        this.recordingFlag = 0

        playDefaultRingtone(false)

        compositeDisposable.clear()
    }

    /**
     * Runs only after a start has built a pool, and restarts with the same context.
     */
    override fun restart() {
        if (mCtx != null && soundPool != null) {
            Log.d(TAG, "=>restart")
            stop()
            start(mCtx!!)
            Log.d(TAG, "<=restart")
        }
    }

    /**
     * Has three paths. When a protocol is set and no live thread exists, it starts a new
     * RecordThread. When a thread is alive, it only updates the flags. Stopping interrupts the
     * thread and waits for it. While no protocol is set, a true state only stores the flags and
     * re-runs audioState.
     */
    @Synchronized
    override fun setRecording(state: Boolean, flags: Int) {
        Log.d(TAG, "state=$state  micSettings=$micSettings videoON=${audioInput.isVideoFeatureOn()}")
        mRecordingFlag = flags
        if (state) {
            if (mProtocol != null) {
                if (mRecordThread == null || mRecordThread?.isAlive == false) {
                    mRecordThreadRunnable = RecordThread(audioSettings,
                            micSettings,
                            flags,
                            audioInput,
                            mAudioPttAutoTest)
                    mRecordThread = Thread(mRecordThreadRunnable, "record")
                    mRecordThread?.start()
                } else if (mRecordThread?.isAlive == true && mRecordThreadRunnable != null) {
                    mRecordThreadRunnable?.setRecordFlags(flags)
                }
            }
        } else if (mRecordThread != null) {
            // The runnable is dropped before the interrupt, so the audioState call below no longer
            // pushes mic settings to a stopping thread.
            mRecordThreadRunnable = null
            mRecordThread?.interrupt()

            if (!audioInput.isVideoFeatureOn()) {
                try {
                    // Waits up to 10 s for the thread to exit and ignores an interrupt of the
                    // caller. Because this method is synchronized, other callers that lock the
                    // instance, such as playEventSound, wait too.
                    mRecordThread?.join(10000)
                } catch (e: InterruptedException) {
                }
            }
            mRecordThread = null
        }

        audioState()
    }
    /**
     * Turns the "sound_scheme" preference into pttScheme: "neo" becomes 200, "iden" becomes 100
     * and any other name becomes 0. For example, "iden" makes event 1 play sound 101. The name is
     * written back, so a missing key gets its default stored.
     */
    override fun initSettingsDependantPart() {
        val ctx = mCtx ?: return
        val preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val defaultSchemeIfNotSet = if ("airsys".toLowerCase() == "tasstalocal") "neo" else "norvivex"
        val schemeName = preferences.getString("sound_scheme", defaultSchemeIfNotSet)
        val scheme = when (schemeName) {
            "neo" -> 200
            "iden" -> 100
            else -> 0
        }
        this.pttScheme = scheme
        this.isPlayPttTone = preferences.getBoolean("ptt_start_tone", true)
        // The write can call onSharedPreferenceChanged for "sound_scheme", which re-runs this
        // method. The second pass writes the same name again.
        preferences.edit().putString("sound_scheme", schemeName).apply()

    }

    /**
     * Play event sound. Calls only for start playing. To stop playing call [stopEventSound].
     *
     * @param resId id of the event that has a sound
     * @return play id of the sound, or -1 if no sound is registered for the event
     */
    override fun playEventSound(resId: Int): Int {
        // Plays one-shot and not forced.
        return playEventSound(resId, false, false)
    }

    @SuppressLint("CheckResult")
    private fun initMediaPlayer(streamType: Int) {
        // The pool is rebuilt only when the stream changes, and all sounds are loaded again.
        // SoundPool.load is asynchronous, so a play right after a rebuild can fail and return 0 as
        // its stream id.
        synchronized(this) {
            Log.d(TAG, "=>initMediaPlayer() EventSound called with: stream = [$streamType]")
            if (soundPool != null) {
                if (mCurrentSoundsStreamType == streamType) {
                    return
                }
                soundPool?.release()
                soundPool = null
                soundIds.clear()
            }
            mCurrentSoundsStreamType = streamType

            val ver = Integer.parseInt(Build.VERSION.SDK)
            // Stream type 0 is STREAM_VOICE_CALL, so both branches build the pool on the same
            // stream in that case, and only the log text differs.
            if (streamType == 0 && ver >= 15) {
                trackBehavior.onNext("sounds: STREAM_VOICE_CALL")
                Log.d("AudioOutputTrack", " NorvivexAudiomanager change to STREAM_VOICE_CALL")
                soundPool = SoundPool(MAX_STREAMS_AT_ONCE, AudioManager.STREAM_VOICE_CALL, 0)
            } else {
                trackBehavior.onNext("sounds: ${streamTypes[streamType]}")
                Log.d("AudioOutputTrack", " NorvivexAudiomanager change to ${streamTypes[streamType]}")
                soundPool = SoundPool(MAX_STREAMS_AT_ONCE, streamType, 0)

            }
            // Keeps the system ringtone and notification on the same stream as the event sounds.
            defaultNotification?.streamType = mCurrentSoundsStreamType
            defaultRingtone?.streamType = mCurrentSoundsStreamType

            // Refreshes pttScheme with each rebuild, so the scheme offsets used by play and stop
            // match the loaded keys.
            initSettingsDependantPart()
            // event id -> sound; ids 1..6 are shifted by the ptt scheme (100 or 200)
            soundPool?.apply {
                soundIds[15] = NorvivexSound(load(mCtx, R.raw.lone_worker_dispatcher_on, 1))
                soundIds[16] = NorvivexSound(load(mCtx, R.raw.lone_worker_dispatcher_off, 1))
                soundIds[1] = NorvivexSound(load(mCtx, R.raw.ptt_granted, 1))
                soundIds[3] = NorvivexSound(load(mCtx, R.raw.ptt_unpressed, 1))
                soundIds[2] = NorvivexSound(load(mCtx, R.raw.ptt_busy, 1))
                soundIds[4] = NorvivexSound(load(mCtx, R.raw.ptt_incoming, 1))
                soundIds[5] = NorvivexSound(load(mCtx, R.raw.call_waiting, 1))
                soundIds[6] = NorvivexSound(load(mCtx, R.raw.change_channel, 1))

                soundIds[101] = NorvivexSound(load(mCtx, R.raw.ptt_granted_iden, 1))
                soundIds[103] = NorvivexSound(load(mCtx, R.raw.ptt_unpressed_iden, 1))
                soundIds[102] = NorvivexSound(load(mCtx, R.raw.ptt_busy, 1))
                soundIds[104] = NorvivexSound(load(mCtx, R.raw.ptt_incoming_iden, 1))
                soundIds[105] = NorvivexSound(load(mCtx, R.raw.ring_incoming_iden, 1))
                soundIds[106] = NorvivexSound(load(mCtx, R.raw.change_channel_iden, 1))

                soundIds[201] = NorvivexSound(load(mCtx, R.raw.ptt_granted_neo, 1))
                soundIds[203] = NorvivexSound(load(mCtx, R.raw.ptt_unpressed_neo, 1))
                soundIds[202] = NorvivexSound(load(mCtx, R.raw.ptt_busy_neo, 1))
                soundIds[204] = NorvivexSound(load(mCtx, R.raw.ptt_incoming_neo, 1))
                soundIds[205] = NorvivexSound(load(mCtx, R.raw.ring_incoming_neo, 1))
                soundIds[206] = NorvivexSound(load(mCtx, R.raw.change_channel_neo, 1))

                soundIds[0] = NorvivexSound(load(mCtx, R.raw.ptt_on_hold, 1))
                soundIds[7] = NorvivexSound(load(mCtx, R.raw.alarm, 1))
                soundIds[8] = NorvivexSound(load(mCtx, R.raw.lone_worker_ok_notification, 1))
                soundIds[9] = NorvivexSound(load(mCtx, R.raw.lone_worker_warning, 1))
                soundIds[10] = NorvivexSound(load(mCtx, R.raw.lone_worker_alarm, 1))
                soundIds[11] = NorvivexSound(load(mCtx, R.raw.incoming_alarm_2, 1))
                soundIds[14] = NorvivexSound(load(mCtx, R.raw.call_waiting, 1))
                soundIds[17] = NorvivexSound(load(mCtx, R.raw.connection_off, 1))
            }

            Log.d(TAG, "<=initMediaPlayer() EventSound called with: stream = [$streamType]")
        }

    }
    /**
     * Shifts ids 1..6 by pttScheme, so event 3 under the "neo" scheme looks up 203, and returns -1
     * when no sound is registered. Any earlier instance of the same sound is stopped first. A
     * forced play also stops the previous forced sound and pauses the others. The sound plays only
     * when a pool exists and event sounds are allowed. Otherwise the flags are still updated and
     * the return value is -1.
     */
    override fun playEventSound(resId: Int, force: Boolean, repeat: Boolean): Int {
        var reqId = resId
        val playingAlways = eventSounds || eventsPlayAlways.contains(resId)
        if (resId in 1..6) {
            reqId += pttScheme
        }

        val sound = soundIds[reqId]
        val handledEvent = sound != null

        if (!handledEvent) {
            return -1
        }

        // Restarts instead of stacking: a second call for the same event ends the first stream.
        stopEventSound(reqId)
        if (force) {
            // When no sound is forced, currentPlayingSoundForce is -1, no sound has that key, and
            // the stop does nothing.
            stopEventSound(currentPlayingSoundForce)
            pauseSounds()
            currentPlayingSoundForce = reqId
        }
        // Every call opens a 15 s enable window, even when no sound plays in the end.
        sendAudioIntentSoundDelay(15000)
        synchronized(this) {
            if (soundPool != null && playingAlways) {
                // A loop value of -1 makes SoundPool repeat until it is stopped, and 0 plays once.
                // Both volumes are 1 with priority 1.
                val id = soundPool?.play(sound?.soundId ?: 0,
                        1f,
                        1f,
                        1,
                        if (repeat) -1 else 0,
                        0.99f)
                sound?.playId = id ?: -1
                // loopedPlay rises only when a repeating play starts on a sound whose repeat flag
                // is not already set.
                if (repeat && (sound?.repeat == false)) {
                    loopedPlay++
                }
            }
        }
        sound?.force = force
        sound?.repeat = repeat
        sound?.pause = false
        Log.d(TAG, "=>playEventSound resId=$reqId playId=${sound?.playId}")
        return sound?.playId ?: -1
    }

    /**
     * Applies the same scheme shift as playEventSound, while ids above 6 pass through unchanged,
     * so already-shifted keys such as 201 work too. Unknown or idle sounds are ignored. Stopping a
     * forced sound resumes the sounds it paused, and the sound's flags are reset at the end.
     */
    override fun stopEventSound(resId: Int) {
        val resourceId = if (resId in 1..6) resId + pttScheme else resId
        val sound = soundIds[resourceId]

        if (sound?.playId == -1) {
            return
        }
        sound?.apply {
            if (playId == -1) {
                return
            }

            // Inside apply, this refers to the sound, so the lock is named explicitly as the
            // manager instance, which guards the pool.
            synchronized(this@NorvivexAudioManagerImpl) {
                soundPool?.stop(playId)
                if (currentPlayingSoundForce == resourceId) {
                    currentPlayingSoundForce = -1
                }
                if (repeat && loopedPlay > 0) {
                    // The guard keeps the counter from going below zero.
                    loopedPlay--
                }
            }
            if (force) {
                resumeSounds()
            }
            Log.d(TAG, "<=stopEventSound resId=$resourceId playId=${playId}")

            playId = -1
            force = false
            repeat = false
            pause = false
        }
    }

    /**
     * Stops every playing sound. Repeating ones get pause set, so resumeSounds restarts them
     * later, while one-shot sounds simply end. repeat is restored afterwards because
     * stopEventSound clears it.
     */
    private fun pauseSounds() {
        soundIds.forEach { (eventId, it) ->
            if (it.playId != -1) {
                val repeat = it.repeat
                stopEventSound(eventId)
                it.force = false
                it.pause = repeat
                it.repeat = repeat
            }
        }
    }

    /**
     * Replays each paused sound unforced with its saved repeat flag. The keys pass through
     * playEventSound, which applies its id mapping again.
     */
    private fun resumeSounds() {
        soundIds.entries.forEach {
            if (it.value.pause) {
                it.value.force = false
                it.value.pause = false
                playEventSound(it.key, false, it.value.repeat)
            }
        }
    }

    /**
     * Always opens the 15 s enable window. The system notification sound plays only if event
     * sounds are on or the event is in eventsPlayAlways.
     */
    override fun playDefaultNotification() {
        sendAudioIntentSoundDelay(15000)
        val playingAlways = eventSounds || eventsPlayAlways.contains(NorvivexAudioManager.SND_DEFAULT_NOTIFICATION)
        if (playingAlways) {
            defaultNotification?.play()
        }
    }

    /**
     * With a non-default scheme, the ring is the looping, forced RING_INCOMING event sound, so it
     * pauses other sounds until it is stopped. With scheme 0 it is the system ringtone, which is
     * stopped when play is false or sounds are not allowed.
     */
    override fun playDefaultRingtone(play: Boolean) {
        if (pttScheme != 0) {
            if (play) {
                playEventSound(NorvivexAudioManager.RING_INCOMING, true, true)
            } else {
                stopEventSound(NorvivexAudioManager.RING_INCOMING)
            }
            return
        }
        sendAudioIntentSoundDelay(15000)
        val playingAlways = eventSounds || eventsPlayAlways.contains(NorvivexAudioManager.SND_DEFAULT_RINGTONE)
        if (play && playingAlways) {
            defaultRingtone?.play()
        } else {
            defaultRingtone?.stop()
        }
    }

    /**
     * Stores the flags and pushes them only to a thread that is still alive. A new thread picks
     * them up from setRecording.
     */
    override var recordingFlag: Int
        get() = mRecordingFlag
        set(flag) {
            mRecordingFlag = flag
            mRecordThreadRunnable?.takeIf { mRecordThread?.isAlive == true }?.setRecordFlags(mRecordingFlag)
        }

    /**
     * The previous callback receives onStop before it is replaced. Playback goes through the
     * protocol, so without one the callback is stored but nothing plays and playingAudioObject
     * stays false.
     */
    override fun playAudioObject(ao: AudioObject, callback: PlaybackCallback) {
        mCallback.callback?.onStop(ao)
        mCallback.callback = callback
        if (mProtocol != null) {
            mProtocol?.playHistory(ao, mCallback)
            playingAudioObject = true
        }
    }

    override fun stopPlayingAudio() {
        mProtocol?.playStopHistory()
    }

    /**
     * Only UserState messages reach handleMessage.
     */
    override fun getHandledMessageTypes(): Set<NorvivexProtocol.MessageType> {
        return setOf(NorvivexProtocol.MessageType.UserState)
    }

    /**
     * Ignores the message content and rereads codec settings from the current user's config. A
     * value of "1" enables VBR or FEC, and missing keys fall back to the defaults. A running
     * recording keeps whatever settings it already has. The !! throws if no user manager or
     * current user is available.
     */
    override fun handleMessage(type: NorvivexProtocol.MessageType, msg: MessageLite) {
        val mUserManager = ServiceManagers.get(UserManager::class.java)
        val currentUser = mUserManager?.currentUser!!

        audioSettings.VBR = currentUser.getConfig("vbr", "0") == "1"
        audioSettings.FEC = currentUser.getConfig("fec", "0") == "1"
        audioSettings.bitrate = currentUser.getIntConfig("bitrate", 10000)
        audioSettings.paketLossPerc = currentUser.getIntConfig("paket_loss_perc", 20)
        audioSettings.complexity = currentUser.getIntConfig("complexity", -1)
    }

    /**
     * Broadcasts the audio intent with a boolean "enable" extra. It does nothing before start has
     * set the context.
     */
    fun sendAudioIntent(enable: Boolean) {
        if (mCtx == null) {
            return
        }
        val intent = Intent()
        intent.action = "com.norvivex.api.audio"
        intent.putExtra("enable", enable)

        Log.d(TAG, "sendBroadcast ${Utils.logIntent(intent)}")
        mCtx?.sendBroadcast(intent)
    }

    /**
     * Stores the PTT lock. Passing false sends the broadcast with enable=true.
     */
    override fun sendAudioIntentPtt(enable: Boolean) {
        pttAudioLock = enable
        if (!enable) {
            sendAudioIntent(true)
        } else if (audioBlockId == 0 && !pttAudioLock && loopedPlay == 0 && !playingAudioObject) {
            sendAudioIntent(false)
        }
    }

    /**
     * Each call creates its own daemon Timer for a single delayed run.
     */
    override fun sendAudioIntentPttDelayed(enable: Boolean, delay: Long) {
        val task = object: TimerTask() {
            override fun run() {
                sendAudioIntentPtt(enable)
            }
        }
        val timer = Timer(true)
        timer.schedule(task, delay)
    }

    /**
     * Keeps the enable state open for a delay after each sound. For example, two sounds 5 s apart
     * raise the counter to 2. The first timer brings it back to 1, and the second reaches 0 about
     * 15 s after the later sound. It then sends disable only if no PTT lock, looping sound or
     * audio-object playback is active.
     */
    private fun sendAudioIntentSoundDelay(delay: Long) {
        synchronized(audioBlocks) {
            audioBlockId++
            audioBlocks[audioBlockId] = true
        }

        sendAudioIntent(true)
        val task = object: TimerTask() {
            override fun run() {
                synchronized(audioBlocks) {
                    audioBlockId--
                    if (audioBlockId == 0 && !pttAudioLock && loopedPlay == 0 && !playingAudioObject) {
                        sendAudioIntent(false)
                    }
                }
            }
        }

        // A daemon timer thread does not keep the process alive.
        val timer = Timer(true)
        timer.schedule(task, delay)
    }
    /**
     * start also calls this directly for "eventsounds" and "audio_ptt_auto_test". Turning
     * "eventsounds" from on to off stops ongoing sounds. Changing "earphone_options2" re-routes
     * audio.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when(key) {
            "audio_ptt_auto_test" -> updateAudioPttAutoTest()
            "audio_ptt_auto_test_ptt_down" -> updateAudioPttAutoTest()
            "audio_ptt_auto_test_ptt_up" -> updateAudioPttAutoTest()
            "ptt_start_tone" -> isPlayPttTone = sharedPreferences.getBoolean("ptt_start_tone", true)
            "eventsounds" -> {
                val alreadyPlay = eventSounds
                eventSounds = sharedPreferences.getBoolean("eventsounds", true)
                if (alreadyPlay && !eventSounds) {
                    stopOngoingSounds()
                }
            }
            "sound_scheme" -> initSettingsDependantPart()
            "earphone_options2" -> audioState()
        }
    }

    /**
     * Intervals that do not parse as numbers are passed on as null. The !! on mCtx means this
     * needs start to have run.
     */
    private fun updateAudioPttAutoTest() {
        val mEnabled = settings?.isAudioPttAutoTest() ?: false
        val mPressDownInterval = settings?.getAudioPttAutoTestDownInterval()?.toLongOrNull()
        val mPressUpInterval = settings?.getAudioPttAutoTestUpInterval()?.toLongOrNull()
        val mSource = settings?.getAudioPttAutoTestSource() ?: ""

        if (mEnabled) {
            mAudioPttAutoTest.start(mCtx!!, mPressDownInterval, mPressUpInterval, mSource)
        } else {
            mAudioPttAutoTest.stop()
        }
    }

    /**
     * Stops only the lone-worker OK notification.
     */
    private fun stopOngoingSounds() {
        stopEventSound(NorvivexAudioManager.LONE_WORKER_OK_NOTIFICATION)
    }

    /**
     * Acts only when the user's "volume_max_in_alarm" config is "1". For each stream it saves the
     * current volume in soundLevels, then sets the maximum with FLAG_PLAY_SOUND. A failure on one
     * stream is printed and the loop continues.
     */
    @Suppress("DEPRECATED_IDENTITY_EQUALS")
    override fun setEmergencyVolumeLevel() {
        if (mCtx === null) {
            return // not initialized
        }

        val mUserManager = ServiceManagers.get(UserManager::class.java)
        val currentUser = mUserManager?.currentUser

        if (TextUtils.equals(currentUser?.getConfig("volume_max_in_alarm"), "1")) {
            inEmergencyMode = true
            systemAudioManager?.apply {

                // VOLUME_MAX
                for (key in soundLevels.keys) {
                    try {
                        val volume = this.getStreamVolume(key)
                        val max = this.getStreamMaxVolume(key)
                        soundLevels[key] = volume
                        setStreamVolumeInternal(key, max, AudioManager.FLAG_PLAY_SOUND)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

    }

    /**
     * Acts only after an emergency raise or ramp. The flag is cleared and the ramps are disposed
     * before the context check, so a stray ramp stops even when uninitialized. Saved levels are
     * restored when either config key is "1".
     */
    override fun restoreVolumeLevel() {
        if (!inEmergencyMode) {
            return
        }
        inEmergencyMode = false
        // Stops the volume ramps. clear() disposes every subscription in the container.
        compositeDisposable.clear()
        if (mCtx == null) {
            return // not initialized
        }

        val mUserManager = ServiceManagers.get(UserManager::class.java)
        val currentUser = mUserManager?.currentUser

        if (TextUtils.equals(currentUser?.getConfig("volume_max_in_alarm"), "1") || TextUtils.equals(currentUser?.getConfig("eiev"), "1")) {
            soundLevels.forEach {
                setStreamVolumeInternal(it.key, it.value, AudioManager.FLAG_PLAY_SOUND)
            }
        }
    }

    /**
     * With "eiev" set to "1", every stream is ramped from its current volume to its maximum over
     * (time - 1) seconds. The default time is 5 and values below 2 are raised to 2, so the window
     * is at least 1000 ms. Current levels are saved in soundLevels for restoreVolumeLevel.
     */
    override fun setIncrementalVolumeLevel() {
        if (mCtx == null) {
            return
        }
        val mUserManager = ServiceManagers.get(UserManager::class.java)
        val currentUser = mUserManager?.currentUser

        if (TextUtils.equals(currentUser?.getConfig("eiev"), "1")) {
            var period: Long
            var increment: Int
            inEmergencyMode = true
            val time = (currentUser?.getIntConfig("emergency_warning_time", 5) ?: 5).let { if (it < 2) 2 else it }

            mIncTimeStart = SystemClock.elapsedRealtime()
            mIncTimeEnd = mIncTimeStart + (time-1) * 1000

            systemAudioManager?.let { mgr ->
                soundLevels.keys.map {
                    soundLevels[it] = mgr.getStreamVolume(it)
                    val rangeStreamVolume = mgr.getStreamMaxVolume(it) - mgr.getStreamVolume(it)
                    // Example with time 5: a range of 12 (volume 3, max 15) gives period 1 and
                    // increment 2. A range of 2 gives period 5 / 2 = 2, and a range of 0 gives
                    // period 1.
                    period = if (rangeStreamVolume == 0 || rangeStreamVolume >= time) 1 else (time / rangeStreamVolume).toLong()
                    increment = if (rangeStreamVolume > time) rangeStreamVolume / time else 1
                    // The ramps run until compositeDisposable is cleared by restoreVolumeLevel,
                    // clean or stop.
                    compositeDisposable.add(streamVolumeUpdate(it, increment, mgr, period))
                }
            }
        }
    }

    /**
     * Ticks every period × 500 ms, by default on RxJava's computation scheduler. Each tick sets
     * the volume to the larger of the current volume and max × elapsed / window. With max 15 and a
     * 4000 ms window, at 2000 ms the target is 7. Later ticks clamp to max and then change
     * nothing. An error prints and ends that stream's ramp.
     */
    private fun streamVolumeUpdate(streamId: Int, interval: Int, aMgr: AudioManager, period: Long): Disposable {

        val observable = Observable.interval(period * 1000 / 2, TimeUnit.MILLISECONDS)
                .doOnNext {
                    val timeFromStart = SystemClock.elapsedRealtime() - mIncTimeStart
                    // The window is kept at 1 ms or more so the division below never divides by
                    // zero.
                    val timeScope = if (mIncTimeEnd - mIncTimeStart >= 1) mIncTimeEnd - mIncTimeStart else 1
                    val volume = maxOf(aMgr.getStreamVolume(streamId).toLong(), aMgr.getStreamMaxVolume(streamId).toLong() * timeFromStart / timeScope)
                    setStreamVolumeInternal(streamId, volume.toInt(), 0)
                }

        return observable.subscribe(
                {},
                { it.printStackTrace() }
        )
    }
    /**
     * Clamps the index to the stream's maximum and skips the call when the volume is already
     * there. On Android M and later, a failed set opens the notification-policy access settings if
     * that access has not been granted, since Do Not Disturb can block volume changes. Below M,
     * exceptions propagate to the caller.
     */
    override fun setStreamVolumeInternal(streamType: Int, index: Int, flags: Int) {
        systemAudioManager?.apply {
            val streamMaxVolume = this.getStreamMaxVolume(streamType)
            val streamVolume = this.getStreamVolume(streamType)
            val indexAvailable = if (index > streamMaxVolume) streamMaxVolume else index

            if (indexAvailable == streamVolume) {
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                var isSecurityException = false
                try {
                    this.setStreamVolume(streamType, indexAvailable, flags)
                } catch (e: SecurityException) {
                    isSecurityException = true
                    e.printStackTrace()
                } catch (e: Exception) {
                    isSecurityException = true
                    e.printStackTrace()
                }

                if (isSecurityException) {
                    val manager = mCtx?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    if (manager?.isNotificationPolicyAccessGranted == false) {
                        val intent = Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                        mCtx?.startActivity(intent)
                    }
                }

            } else {
                this.setStreamVolume(streamType, indexAvailable, flags)
            }
        }
    }

    /**
     * Only the first value is tracked, and an event with no values counts as no change. Routing is
     * recomputed only when the reading changes while the earphone option is "proximity".
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) {
            return
        }
        val emptyValues = event.values.isEmpty()
        val proximityChanged = if (!emptyValues) {
            val changed = proximitySensorValue != event.values[0]
            proximitySensorValue = event.values[0]
            changed
        } else {
            false
        }

        if (proximityChanged && settings?.getEarphoneOption() == "proximity") {
            Log.d(TAG, "=onSensorChanged ${proximitySensorValue} audioState")
            audioState()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Returns until start finishes. For example, without Bluetooth and with earphone option
     * "always" and no GSM call, it picks STREAM_MUSIC and normal mode and moves the event sounds
     * to STREAM_NOTIFICATION. The default case picks stream 0, communication mode and sounds on
     * STREAM_MUSIC.
     */
    private fun audioState() {
        if (!mStarted) {
            return
        }

        val isDualMode = isRecording && isPlayingOutput //record && play
        val pttMotrola = if (isDualMode) "Dual" else "Half"
        val pttBluetooth = if (misBluetooth) "On" else "Off"
        val micInput = when (micSettings) {
            MediaRecorder.AudioSource.MIC -> "Mic"
            MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "Voice"
            else -> "Voice"
        }
        // A true value keeps the speakerphone off. "proximity" turns it off only when the sensor
        // reads near.
        val earphoneOption = when (settings?.getEarphoneOption()) {
            "proximity" -> proximitySensorValue.toInt() == 0
            "never" -> true
            "always" -> false
            else -> false
        }

        val gsmCallActive = telephonyManagerWrapper?.isGsmCallActive ?: false
        // dual mode without echo cancellation
        val hasAEC = isDualMode && !audioInput.isAEC()

        // 6 is the bluetooth SCO stream
        val streamId = if (misBluetooth) 6 else {
            val isEarphoneV2 = settings?.getEarphoneOption() == "always" && !misBluetooth && !gsmCallActive
            if (isEarphoneV2) {
                AudioManager.STREAM_MUSIC
            } else {
                0
            }

        }

        val streamIdName = when (streamId) {
            6 -> "Bluetooth"
            AudioManager.STREAM_MUSIC -> "Music"
            else -> "Voice"
        }

        // Communication mode is used for Bluetooth and for the voice-call stream.
        val audioMode = if (misBluetooth || streamId == 0) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL

        systemAudioManager?.also {
            // With the video feature on, mode, volume stream and speaker are left alone, but the
            // rest of this method still runs.
            if (isVideoFeatureOn) {
                return@also
            }
            if (systemAudioManager?.mode != audioMode) {
                it.mode = audioMode
            }

            if (volumeControlStream != streamId) {
                volumeControlStream = streamId
                // Re-applies the stream's current volume, so the level itself does not change.
                it.setStreamVolume(streamId, it.getStreamVolume(streamId), 1)
            }

            // The speakerphone is on only when none of the earpiece, Bluetooth, GSM-call,
            // wired-headset or no-AEC-dual conditions hold.
            val audioSpeakerV2 = !(earphoneOption || misBluetooth || gsmCallActive || it.isWiredHeadsetOn || hasAEC)
            it.isSpeakerphoneOn = audioSpeakerV2
        }

        // Switches a live recording to the mic source that matches the new route.
        mRecordThreadRunnable?.setRecordSettings(micSettings)

        val newSoundStream = if (misBluetooth) AudioManager.STREAM_VOICE_CALL
            else if (streamId == AudioManager.STREAM_MUSIC) AudioManager.STREAM_NOTIFICATION
            else AudioManager.STREAM_MUSIC

        // initMediaPlayer rebuilds the pool and reloads every sound, so this runs only when the
        // stream actually changes.
        if (mCurrentSoundsStreamType != newSoundStream) {
            initMediaPlayer(newSoundStream)
        }

        Log.d(TAG, "=audioState PTT=${pttMotrola} BT=${pttBluetooth} Input=($micInput:${isRecording}) Output=($streamIdName:${isPlayingOutput}) Speaker=${systemAudioManager?.isSpeakerphoneOn} "
                + "EarphoneOption=${settings?.getEarphoneOption()} GSM=${gsmCallActive} "
                + "WiredHeadsetOn=${systemAudioManager?.isWiredHeadsetOn} "
                + "AEC=${audioInput.isAEC()} "
                + "isVideoFeatureOn=${audioInput.isVideoFeatureOn()} "
                + "AMode=${systemAudioManager?.mode} Sounds=$mCurrentSoundsStreamType")

        audioObserver.onAudioChanged(micSettings, isRecording, streamId, isPlayingOutput)
        // Tells the audio input whether output is playing, which may matter for its echo handling.
        if (isPlayingOutput) audioInput.startPlaying() else if (!isPlayingOutput) audioInput.stopPlaying()

        val now = System.currentTimeMillis()
        // Warns at most once every 10 s when dual mode lacks AEC on the voice-call stream and the
        // earpiece is not forced.
        if (Math.abs(now - mAudioAECWarningTime) > 10_000 && !earphoneOption && isDualMode && !audioInput.isAEC() && streamId == 0) {
            mAudioAECWarningTime = now
            runOnMainThread {
                Toast.makeText(mCtx, R.string.audio_warn_aec, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Companion fields are shared by all instances. trackBehavior is a BehaviorSubject, so a new
     * subscriber receives the latest sound-stream description at once.
     */
    companion object {
        private const val defaultSoundsStreamType = AudioManager.STREAM_MUSIC
        private val TAG = NorvivexAudioManagerImpl::class.java.simpleName
        /**
         * Starts at 6 and is overwritten by each instance's init block.
         */
        private var MAX_STREAMS_AT_ONCE = 6
        val trackBehavior: BehaviorSubject<String> = BehaviorSubject.create()
    }


}
