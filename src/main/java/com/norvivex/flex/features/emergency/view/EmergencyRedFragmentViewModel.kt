/*
 * Runs the plain emergency red screen. It copies the emergency presenter's PTT visibility stream
 * into showPtt, passes cancel taps on to the presenter, and plays or stops the alarm sound. The
 * managers are looked up once and may be null, and then the related calls do nothing.
 */
package com.norvivex.flex.features.emergency.view

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.utils.CrashSilentHandler

import io.reactivex.disposables.Disposable

internal class EmergencyRedFragmentViewModel : ViewModel() {

    companion object {
        @JvmField
        var TAG: String = EmergencyRedFragmentViewModel::class.java.simpleName
    }

    private val audioManager: NorvivexAudioManager? =
            ServiceManagers.get(NorvivexAudioManager::class.java)

    private val userManager: UserManager? =
            ServiceManagers.get(UserManager::class.java)

    private val feature = FeatureHelper(EmergencyCallFeature::class.java)

    private val _showPtt = MutableLiveData<Boolean>()
    internal val showPtt: LiveData<Boolean> = _showPtt

    private var pttDisposable: Disposable? = null

    init {
        Log.d(TAG, "init")
        // If the feature or its presenter is absent, pttDisposable stays null and showPtt never
        // receives a value. Stream errors go to CrashSilentHandler rather than the observer.
        feature.use {
            pttDisposable = it?.emergencyPresenter?.isPttShown()?.subscribe(
                    {
                        _showPtt.value = it
                    },
                    {
                        CrashSilentHandler(it)
                    }
            )
        }
    }

    fun cancelEmergency() = feature.use { it?.emergencyPresenter?.onEmergencyLongTap() }

    fun playAlarmSignal() {
        if (!isMuteEmergency()) {
            audioManager?.playEventSound(
                    10,
                    true,
                    false
            )
        }
    }

    /**
     * True only when the config is exactly true; a missing manager or user gives false, so the
     * alarm still plays.
     */
    fun isMuteEmergency(): Boolean =
            userManager?.let {
                it.currentUser?.getBooleanConfig("mt_em_ntf") == true
            } ?: false

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        // Disposing stops showPtt updates, and stopEventSound ends any alarm that playAlarmSignal
        // left running.
        pttDisposable?.dispose()
        super.onCleared()
        audioManager?.stopEventSound(10)
    }

}
