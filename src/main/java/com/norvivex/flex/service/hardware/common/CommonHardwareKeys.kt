/*
 * Turns the volume-down and pound keys into push-to-talk buttons, depending on two boolean
 * preferences. onCreate and onChange copy those flags into a key-code map. onKeyDown and onKeyUp
 * look up the pressed key in that map and request or release PTT through a PttManager that is
 * fetched once, when the object is first used.
 */
package com.norvivex.flex.service.hardware.common

import android.content.Context
import android.content.SharedPreferences
import android.view.KeyEvent
import androidx.preference.PreferenceManager
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.IHardwarePTT
import com.norvivex.flex.service.managers.ptt.PttManager

/**
 * @brief this class registers the volume down and pound keys as PTT buttons
 * @todo add configurable keys
 * @todo think about better ways.
 */
object CommonHardwareKeys : IHardwarePTT {
    /**
     * A key code that is missing from this map reads as null, so only these two codes can ever act
     * as PTT.
     */
    private val pttMap = mutableMapOf<Int, Boolean>(
            KeyEvent.KEYCODE_VOLUME_DOWN to false,
            KeyEvent.KEYCODE_POUND to false)
    private val mPttManager: PttManager? = ServiceManagers[PttManager::class.java]
    private var volumeDownPttEnabled: Boolean = false

    override fun onCreate(ctx: Context) {
        // add need key listeners
        PreferenceManager.getDefaultSharedPreferences(ctx).apply {
            pttMap[KeyEvent.KEYCODE_VOLUME_DOWN] = getBoolean("useVolumeDownAsPtt", false)
            pttMap[KeyEvent.KEYCODE_POUND] = getBoolean("usePoundAsPtt", false)
        }
    }

    fun onChange(preferences: SharedPreferences) {
        pttMap[KeyEvent.KEYCODE_VOLUME_DOWN] = preferences.getBoolean("useVolumeDownAsPtt", false)
        pttMap[KeyEvent.KEYCODE_POUND] = preferences.getBoolean("usePoundAsPtt", false)
        // Releasing PTT here stops a transmission that was started with a key that has just been
        // disabled, since that key's key-up would no longer be handled.
        mPttManager?.requestPtt(false, PttManager.PTT_FROM_HW_PTT)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (pttMap[keyCode] == true) {
            mPttManager?.requestPtt(true, PttManager.PTT_FROM_HW_PTT)
            return true
        }
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (pttMap[keyCode] == true) {
            mPttManager?.requestPtt(false, PttManager.PTT_FROM_HW_PTT)
            return true
        }
        return false
    }
}
