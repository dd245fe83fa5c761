/*
 * Sets out the audio service manager: event sounds chosen by integer codes, PTT audio intents,
 * recording, volume levels, audio object playback and state flags. Each sound scheme is an offset
 * added to a base event code. For example, PTT_BUSY_NEO is 200 + 2 = 202 and PTT_BUSY_IDEN is 100
 * + 2 = 102. A scheme variant and its base event can therefore be told apart by value. The
 * remaining members are declarations only, with no default bodies.
 */
package com.norvivex.flex.service.managers.audio

import com.norvivex.flex.service.audio.AudioObject
import com.norvivex.flex.service.audio.IAudioPttAutoTest
import com.norvivex.flex.service.audio.PlaybackCallback
import com.norvivex.flex.service.managers.IServiceManager

interface NorvivexAudioManager : IServiceManager
{
    companion object
    {
        // Base event codes. The lone-worker codes are 8, 9 and 10, and the values 12 and 13 are
        // not assigned here.
        const val PTT_GRANTED = 1
        const val PTT_BUSY = 2
        const val PTT_UNPRESSED = 3
        const val PTT_INCOMING = 4
        const val RING_INCOMING = 5
        const val CHANGE_CHANNEL = 6
        const val ALARM = 7
        const val LONE_WORKER_ALARM = 10
        const val LONE_WORKER_OK_NOTIFICATION = 8
        const val LONE_WORKER_WARNING = 9
        const val INCOMING_ALARM = 11
        const val OUTGOING_CALL = 14
        const val LONE_WORKER_DISPATCHER_ON = 15
        const val LONE_WORKER_DISPATCHER_OFF = 16
        const val CONNECTION_OFF = 17

        // Scheme variants exist only for base codes 1 to 6. Later events such as ALARM or
        // CONNECTION_OFF have no per-scheme codes.
        const val SND_SCHEME_IDEN = 100
        const val PTT_GRANTED_IDEN = SND_SCHEME_IDEN + PTT_GRANTED
        const val PTT_BUSY_IDEN = SND_SCHEME_IDEN + PTT_BUSY
        const val PTT_UNPRESSED_IDEN = SND_SCHEME_IDEN + PTT_UNPRESSED
        const val PTT_INCOMING_IDEN = SND_SCHEME_IDEN + PTT_INCOMING
        const val RING_INCOMING_IDEN = SND_SCHEME_IDEN + RING_INCOMING
        const val CHANGE_CHANNEL_IDEN = SND_SCHEME_IDEN + CHANGE_CHANNEL

        const val SND_SCHEME_NEO = 200
        const val PTT_GRANTED_NEO = SND_SCHEME_NEO + PTT_GRANTED
        const val PTT_BUSY_NEO = SND_SCHEME_NEO + PTT_BUSY
        const val PTT_UNPRESSED_NEO = SND_SCHEME_NEO + PTT_UNPRESSED
        const val PTT_INCOMING_NEO = SND_SCHEME_NEO + PTT_INCOMING
        const val RING_INCOMING_NEO = SND_SCHEME_NEO + RING_INCOMING
        const val CHANGE_CHANNEL_NEO = SND_SCHEME_NEO + CHANGE_CHANNEL

        // The offset is zero, so the NORVIVEX codes equal the base codes: PTT_GRANTED_NORVIVEX and
        // PTT_GRANTED are both 1.
        const val SND_SCHEME_NORVIVEX = 0
        const val PTT_GRANTED_NORVIVEX = SND_SCHEME_NORVIVEX + PTT_GRANTED
        const val PTT_BUSY_NORVIVEX = SND_SCHEME_NORVIVEX + PTT_BUSY
        const val PTT_UNPRESSED_NORVIVEX = SND_SCHEME_NORVIVEX + PTT_UNPRESSED
        const val PTT_INCOMING_NORVIVEX = SND_SCHEME_NORVIVEX + PTT_INCOMING
        const val RING_INCOMING_NORVIVEX = SND_SCHEME_NORVIVEX + RING_INCOMING
        const val CHANGE_CHANNEL_NORVIVEX = SND_SCHEME_NORVIVEX + CHANGE_CHANNEL

        // At 500 and 501, the default notification and ringtone codes stay clear of every scheme
        // code. The highest of those is CHANGE_CHANNEL_NEO at 206.
        const val SND_DEFAULT_NOTIFICATION = 500
        const val SND_DEFAULT_RINGTONE = 501
        // This shares the value 0 with SND_SCHEME_NORVIVEX.
        const val PTT_ON_HOLD = 0
    }

    fun restart()

    fun initSettingsDependantPart()

    fun playEventSound(resId: Int): Int

    fun playEventSound(resId: Int, force: Boolean, repeat: Boolean): Int
    fun stopEventSound(resId: Int)
    fun playDefaultNotification()
    fun playDefaultRingtone(start: Boolean)

    fun sendAudioIntentPtt(enable: Boolean)
    fun sendAudioIntentPttDelayed(enable: Boolean, delay: Long)

    fun setRecording(state: Boolean)
    fun setRecording(state: Boolean, flags: Int)
    var recordingFlag: Int

    fun restoreVolumeLevel()
    fun setEmergencyVolumeLevel()
    fun setIncrementalVolumeLevel()
    fun setStreamVolumeInternal(streamType: Int, index: Int, flags: Int)
    fun playAudioObject(ao: AudioObject, callback: PlaybackCallback)
    fun stopPlayingAudio()
    var isPlayingOutput: Boolean
    var isBluetooth: Boolean

    val volumeControlStream: Int

    var isVideoFeatureOn: Boolean
    val isRecording: Boolean
    val isPlayPttTone: Boolean

    val pttAutoTest: IAudioPttAutoTest
}
