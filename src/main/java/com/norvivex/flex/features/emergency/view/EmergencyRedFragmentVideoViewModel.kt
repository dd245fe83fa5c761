/*
 * Runs the video variant of the emergency red screen. It looks up the audio, connection and user
 * managers from ServiceManagers and exposes the current session id as LiveData. It also refreshes
 * the media connection whenever the user session changes. Construction switches the video feature
 * flag on, turns recording off and takes any external USB camera, and the alarm sound it may start
 * is stopped when the model is cleared.
 */
package com.norvivex.flex.features.emergency.view

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.usbcamera.UsbCameraFeature
import com.norvivex.flex.service.IMediaConnection
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.libcapture.INorvivexExternalCamera

import io.reactivex.disposables.CompositeDisposable

internal class EmergencyRedFragmentVideoViewModel : ViewModel() {

    companion object {
        @JvmField
        var TAG: String = EmergencyRedFragmentVideoViewModel::class.java.simpleName
    }

    val disposer = CompositeDisposable()

    /**
     * Resolved on first use, and a missing manager throws NullPointerException; the init block
     * touches it, so construction fails without it.
     */
    private val norvivexAudioManager: NorvivexAudioManager by lazy {
        ServiceManagers.get(NorvivexAudioManager::class.java)
                ?: throw NullPointerException()
    }

    private val feature = FeatureHelper(EmergencyCallFeature::class.java)

    private val connectionManager: ConnectionManager by lazy {
        ServiceManagers.get(ConnectionManager::class.java)
                ?: throw NullPointerException()
    }

    private val userManager: UserManager by lazy {
        ServiceManagers.get(UserManager::class.java)
                ?: throw NullPointerException()
    }

    /**
     * Nullable: without a FeatureManager or UsbCameraFeature the camera stays null and
     * isExternalCameraConnected returns false.
     */
    private val usbCameraFeature: UsbCameraFeature? =
            ServiceManagers.get(FeatureManager::class.java)?.getFeature(UsbCameraFeature::class.java)

    /**
     * Evaluated during construction, which forces the connectionManager lookup; replaced on each
     * session change.
     */
    var mediaConnection: IMediaConnection? = connectionManager.mediaConnection

    private val _sessionId = MutableLiveData<Long>()
    internal val sessionId: LiveData<Long> = _sessionId

    var norvivexExternalCamera: INorvivexExternalCamera? = null
        private set

    init {
        Log.d(TAG, "init")
        _sessionId.value = userManager.currentUser.session.toLong()
        norvivexExternalCamera = usbCameraFeature?.getExternalCamera()
        norvivexAudioManager.setRecording(false)
        norvivexAudioManager.isVideoFeatureOn = true
        // Passes an emission only when the stored session is unset or differs from the current
        // one. With 5 stored and a new user on session 7, mediaConnection is refreshed and 7 is
        // stored; a later emission still at 7 is dropped.
        disposer.add(userManager.currentUserObservable()
                .filter {
                    val value = _sessionId.value
                    value == null || value != userManager.currentUser.session.toLong()
                }
                .subscribe {
                    mediaConnection = connectionManager.mediaConnection
                    _sessionId.value = userManager.currentUser.session.toLong()
                })
    }

    fun cancelEmergency() = feature.use { it.emergencyPresenter?.onEmergencyLongTap() }

    private val isMuteEmergency: Boolean
        get() = !userManager.currentUser.getBooleanConfig("mt_em_ntf").not()

    fun isExternalCameraConnected(): Boolean = norvivexExternalCamera?.isConnected ?: false

    fun closeExternalCamera() {
        norvivexExternalCamera?.close()
    }

    fun playAlarmSignal() {
        // Sound 10 is played only when not muted, and onCleared stops the same id.
        if (!isMuteEmergency) {
            norvivexAudioManager.playEventSound(
                    10,
                    true,
                    false
            )
        }
    }

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        // Clearing ends the user subscription before the alarm is silenced.
        disposer.clear()
        super.onCleared()
        norvivexAudioManager.stopEventSound(10)
    }

}
