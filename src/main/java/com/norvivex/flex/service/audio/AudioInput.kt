/*
 * Owns one AudioRecord and opens or closes it depending on whether a consumer is recording or
 * playing, unless the video feature is on. Each state setter updates a flag and calls checkState.
 * checkState builds the recorder through arInit, starts WaitThread to drain it, or schedules a
 * five-second timer that drains it and then releases it. configure only stores parameters and
 * marks the recorder for rebuild, and the new values take effect at the next arInit. checkState,
 * release and the timer callback lock this instance, while read and WaitThread use the recorder
 * without that lock.
 */
package com.norvivex.flex.service.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log

import com.norvivex.flex.service.ServiceManagers

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class AudioInput : IAudioInput {

    private val TAG = "AudioInput"

    private val waitThread = WaitThread()
    private var disposable: Disposable? = null

    private var audioSource = 7
    private var sampleRateInHz = 48000
    private var channelConfig = AudioFormat.CHANNEL_IN_MONO
    private var audioFormat = AudioFormat.ENCODING_PCM_16BIT
    private var bufferSizeInBytes = 1024 * 64

    /**
     * Set by arInit to 60 ms of samples: at 48000 Hz that is 2880 shorts, and WaitThread reads a
     * tenth of it, 288 shorts, per call.
     */
    private var frameSize = 0
    private var buffer: ShortArray? = null

    private var ar: AudioRecord? = null
    private var filterAEC: AcousticEchoCanceler? = null
    private var filterNS: NoiseSuppressor? = null
    private var filterAGC: AutomaticGainControl? = null
    private var audioManager: AudioManager? = null
    /**
     * True whenever no recorder exists or a parameter has changed; arInit does nothing while it is
     * false, so it starts true to let the first call build the recorder.
     */
    private var restart = true

    private var isRecording = false
    private var isPlaying = false
    private var isVideoFeatureOn = false


    /**
     * Resets the three flags only; an open recorder, drain thread or timer is left as it is.
     */
    fun init() {
        isRecording = false
        isPlaying = false
        isVideoFeatureOn = false
    }



    /**
     * Turning the feature on tears the recorder down but keeps the flags; turning it off lets
     * checkState reopen the recorder from those flags.
     */
    fun setVideoFeatureOn(on: Boolean) {
        Log.i(TAG, "=setVideoFeatureOn $on")
        isVideoFeatureOn = on
        if (!isVideoFeatureOn)
            checkState()
        else if (isVideoFeatureOn)
            release()
    }

    /**
     * Cancels the idle timer, stops draining and frees the recorder; the recording and playing
     * flags are cleared only when the video feature is off, so a later setVideoFeatureOn(false)
     * can restore the previous state.
     */
    @Synchronized
    fun release() {
        disposable?.dispose()
        waitThread.stop()
        if (!isVideoFeatureOn)
            isRecording = false
        if (!isVideoFeatureOn)
            isPlaying = false
        arRelease()
    }


    /**
     * Any changed parameter, for example a sample rate going from 48000 to 16000, sets restart; an
     * open recorder keeps its old settings until a later checkState finds recording or playing set
     * and calls arInit.
     */
    override fun configure(audioSource: Int, sampleRateInHz: Int, channelConfig: Int, audioFormat: Int, bufferSizeInBytes: Int) {
        restart = restart
                || this.audioSource != audioSource
                || this.sampleRateInHz != sampleRateInHz
                || this.channelConfig != channelConfig
                || this.audioFormat != audioFormat
                || this.bufferSizeInBytes != bufferSizeInBytes
        this.audioSource = audioSource
        this.sampleRateInHz = sampleRateInHz
        this.channelConfig = channelConfig
        this.audioFormat = audioFormat
        this.bufferSizeInBytes = bufferSizeInBytes
    }

    override fun getState(): Int {
        // Reports STATE_UNINITIALIZED when no recorder exists, including after an idle release.
        return if (ar != null) ar!!.state else AudioRecord.STATE_UNINITIALIZED
    }


    override fun startRecording() {
        isRecording = true
        checkState()
    }

    override fun stopRecording() {
        isRecording = false
        checkState()
    }

    override fun startPlaying() {
        isPlaying = true
        checkState()
    }

    override fun stopPlaying() {
        isPlaying = false
        checkState()
    }

    override fun read(audioData: ShortArray?, offsetInShorts: Int, sizeInShorts: Int): Int {
        // Without a recorder this returns ERROR_INVALID_OPERATION instead of reading.
        return ar?.read(audioData, offsetInShorts, sizeInShorts) ?: AudioRecord.ERROR_INVALID_OPERATION
    }


    override fun isAEC(): Boolean {
        // True only above API 23 and only when both echo cancellation and noise suppression exist;
        // gain control is not required.
        return (Build.VERSION.SDK_INT > 23) && AcousticEchoCanceler.isAvailable() && NoiseSuppressor.isAvailable()
    }

    override fun isVideoFeatureOn(): Boolean {
        return isVideoFeatureOn
    }

    @Synchronized
    private fun checkState() {
        Log.i(TAG, "=checkState $isRecording $isPlaying $isVideoFeatureOn")
        // While the video feature is on, flag changes are stored but not acted on.
        if (isVideoFeatureOn)
            return

        // When recording, the caller reads the data itself, so the drain thread is stopped before
        // the recorder is built or reused.
        if (isRecording) {
            disposable?.dispose()
            waitThread.stop()
            arInit()
        } else if (isPlaying) {
            disposable?.dispose()
            arInit()
            waitThread.start()
        } else if (ar != null && (disposable == null || disposable!!.isDisposed)) {
            waitThread.start()
            disposable = Observable.timer(5000, TimeUnit.MILLISECONDS)
                    .filter {
                        !isRecording && !isPlaying
                    }
                    .subscribe {
                        synchronized(this@AudioInput) {
                            // The flags are checked again under the lock because a start call may
                            // have arrived between the timer firing and this block.
                            if (!isRecording && !isPlaying) {
                                waitThread.stop()
                                arRelease()
                            }
                            // Leaving the timer disposed lets the next idle checkState schedule a
                            // new one.
                            disposable?.dispose()
                        }
                    }
        }
    }


    /**
     * Builds and starts the recorder with the stored parameters, attaches the available audio
     * effects and prefers a Bluetooth SCO input when one is bound and active. It returns at once
     * while restart is false, so repeated calls with unchanged settings reuse the open recorder.
     */
    private fun arInit() {
        if (!restart)
            return
        if (ar != null)
            arRelease()

        restart = false

        frameSize = (sampleRateInHz * 0.06).toInt()
        buffer = ShortArray(frameSize)

        audioManager = ServiceManagers.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE)
                ?.takeIf {
                    it is AudioManager
                }
                ?.let {
                    it as AudioManager
                }

        try {
            Log.i(TAG, "=>arInit")

            ar = AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes)

            // A recorder that failed to initialize is released at once, which also sets restart
            // again so that a later call retries.
            if (ar?.state != AudioRecord.STATE_INITIALIZED) {
                Log.i(TAG, "<=arInit error ${if (ar != null) ar!!.state else null}")
                arRelease()
                return
            }
            if (Build.VERSION.SDK_INT >= 23) {
                ar?.setPreferredDevice(null)
            }

            var audioSessionId = ar!!.audioSessionId

            // Each effect is bound to this recorder's session id; if create returns null, the
            // field stays null and the warning below is logged.
            if (Build.VERSION.SDK_INT > 23 && AcousticEchoCanceler.isAvailable()) {
                filterAEC = AcousticEchoCanceler.create(audioSessionId)
                filterAEC?.enabled = true
                Log.i(TAG, "AudioEffect AcousticEchoCanceler available enabled=${filterAEC?.enabled} audioSessionId=$audioSessionId")
            }
            if (filterAEC == null)
                Log.w(TAG, "AudioEffect AcousticEchoCanceler not available")

            if (Build.VERSION.SDK_INT > 23 && NoiseSuppressor.isAvailable()) {
                filterNS = NoiseSuppressor.create(audioSessionId)
                filterNS?.enabled = true
                Log.i(TAG, "AudioEffect NoiseSuppressor available enabled=${filterNS?.enabled} audioSessionId=${audioSessionId}")
            }
            if (filterNS == null)
                Log.w(TAG, "AudioEffect NoiseSuppressor not available")

            if (Build.VERSION.SDK_INT > 23 && AutomaticGainControl.isAvailable()) {
                filterAGC = AutomaticGainControl.create(audioSessionId)
                filterAGC?.enabled = true
                Log.i(TAG, "AudioEffect AutomaticGainControl available enabled=${filterAGC?.enabled} audioSessionId=$audioSessionId")
            }
            if (filterAGC == null)
                Log.w(TAG, "AudioEffect AutomaticGainControl not available")


            val sharedPref = PreferenceManager.getDefaultSharedPreferences(ServiceManagers.getApplicationContext())
            val boundDeviceUuid = sharedPref.getString("bt_device_uuid", null)

            // Bluetooth routing is tried only when a non-empty bt_device_uuid is stored and SCO is
            // on; the stored value itself is never compared with any device.
            if (Build.VERSION.SDK_INT >= 23 && !TextUtils.isEmpty(boundDeviceUuid) && audioManager != null && audioManager!!.isBluetoothScoOn) {

                val deviceList = audioManager?.getDevices(AudioManager.GET_DEVICES_INPUTS)
                var i = 0
                while (deviceList != null && i < deviceList.size) {
                    Log.v(TAG, "deviceList type=${deviceList[i].type}")
                    // Every SCO input in the list is set in turn, so the last one found stays
                    // preferred.
                    if (AudioDeviceInfo.TYPE_BLUETOOTH_SCO == deviceList[i].type) {
                        Log.v(TAG, "set setPreferredDevice=${deviceList[i]}")
                        ar?.setPreferredDevice(null) //reset
                        ar?.setPreferredDevice(deviceList[i])
                    }
                    i++
                }
            }

            ar?.startRecording()
            Log.i(TAG, "<=arInit")
        } catch (e: IllegalArgumentException) {
            // Invalid constructor arguments end with releasing whatever recorder was built.
            arRelease()
        }
    }

    /**
     * Frees the effects before the recorder they are attached to, then sets restart so the next
     * arInit rebuilds the recorder.
     */
    private fun arRelease() {
        if (ar == null)
            return
        Log.i(TAG, "=>arRelease")
        filterAEC?.release()
        filterAEC = null
        filterNS?.release()
        filterNS = null
        filterAGC?.release()
        filterAGC = null
        ar?.release()
        ar = null
        restart = true

        Log.i(TAG, "<=arRelease")
    }


    // Keeps draining the recorder while nothing consumes its data
    private inner class WaitThread : Runnable {

        private var thread: Thread? = null
        private var isStarted = false

        fun start() {
            // A second start while the thread is running does nothing.
            if (isStarted)
                return
            isStarted = true

            thread = Thread(this)
            thread?.start()
        }

        fun stop() {
            // Clearing the flag and interrupting both end the loop; the join waits up to 10
            // seconds for it to finish.
            isStarted = false

            thread?.interrupt()
            try {
                thread?.join(1000 * 10)
            } catch (e: InterruptedException) {}
            thread = null
        }

        override fun run() {
            Log.i(TAG, "=>run")

            // Stops on interrupt, when stop() clears isStarted, or on a read error such as the
            // recorder having been released.
            while (!Thread.interrupted() && isStarted) {
                val size = ar?.read(buffer, 0, (frameSize / 10)) ?: AudioRecord.ERROR_INVALID_OPERATION
                if (size == AudioRecord.ERROR_INVALID_OPERATION || size == AudioRecord.ERROR_BAD_VALUE) {
                    Log.e(TAG, "read err=$size")
                    break
                }
            }
            Log.i(TAG, "<=run")
        }

    }
}
