/*
 * Keeps the license status in a BehaviorSubject. While the status is false, each push-to-talk
 * release plays the stored error audio, unless playback is already running. An error report stores
 * the audio to play. An OK report or stop sets the status back to true and cuts off any playback
 * in progress. The PTT observer acts only once someone registers it.
 */
package com.norvivex.flex.features.license_check

import com.norvivex.flex.service.audio.AudioObject
import com.norvivex.flex.service.audio.PlaybackCallback
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.ptt.IPttObserver
import com.norvivex.flex.service.managers.ptt.PttState
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.atomic.AtomicBoolean

class LicenseCheckInteractorImpl(private val audioManager: NorvivexAudioManager) : LicenseCheckInteractor {

    /**
     * Prevents overlapping playback. It is set true right after playAudioObject is called and
     * cleared by the onStop or onError callback or by stopPlayingAudio.
     */
    private val isPlayingAudio = AtomicBoolean(false)
    /**
     * Starts true, so subscribers see OK until an error is reported.
     */
    private val licenseStatusOkSubject = BehaviorSubject.createDefault<Boolean>(true)
    private var audioMsg: AudioObject = LicenseErrorAudioMessage()
    private val lastPttValue = AtomicBoolean(false)


    private val pttObserver = object : IPttObserver {
        override fun onPttStateChanged(state: PttState) {
            // Fires only on a release edge while the status is false. For example, previous true
            // and now false plays the audio, while previous false and now false does not.
            // lastPttValue is updated afterwards either way.
            if (licenseStatusOkSubject.value == false && !state.requested && lastPttValue.get()) {
                notifyUser()
            }
            lastPttValue.set(state.requested)
        }
    }

    override fun setLicenseStatusOK() {
        licenseStatusOkSubject.onNext(true)
        stopPlayingAudio()
    }

    override fun setLicenseStatusError(audio: AudioObject) {
        licenseStatusOkSubject.onNext(false)
        onGetAudio(audio)
    }

    override fun getLicenseStatusOkObservable(): Observable<Boolean> {
        return licenseStatusOkSubject
    }

    override fun stop() {
        setLicenseStatusOK()
    }

    private fun onGetAudio(audio: AudioObject) {
        // While audio is playing, a new error's audio is dropped and the earlier audio stays
        // stored.
        if (isPlayingAudio.get()) {
            return
        }
        audioMsg = audio
    }

    private fun notifyUser() {
        if (isPlayingAudio.get()) {
            return
        }

        // Plays a fresh object holding audioMsg's packets rather than handing audioMsg itself to
        // the audio manager.
        val audioObject = LicenseErrorAudioMessage()
        audioObject.replaceAudio(audioMsg.getAudio())
        audioManager.playAudioObject(audioObject, object : PlaybackCallback {
            override fun onError(ao: AudioObject?) {
                isPlayingAudio.set(false)
            }

            override fun onPlayPositionChanged(ao: AudioObject?) {}

            override fun onStop(ao: AudioObject?) {
                isPlayingAudio.set(false)
            }
        })

        isPlayingAudio.set(true)
    }

    private fun stopPlayingAudio() {
        if (isPlayingAudio.get()) {
            audioManager.stopPlayingAudio()
            isPlayingAudio.set(false)
        }
    }

    override fun getPttObserver(): IPttObserver = pttObserver
}
