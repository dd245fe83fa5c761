/*
 * Maps four hardware key codes to PTT and emergency actions. onCreate looks up the PTT manager,
 * and every key is refused until it is found. The first pair of codes starts PTT on key down and
 * stops it on key up, with mRequested tracking an open request so onPause can release it. The
 * second pair raises an emergency on key down only.
 */
package com.norvivex.flex.service.hardware.blackview

import android.content.Context
import android.view.KeyEvent

import com.norvivex.flex.features.emergency.EmergencyFeatureHelper
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.IHardwarePTT
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.service.managers.user.UserManager

class BlackviewHardwareKeys : IHardwarePTT {
    override fun onResume() {

    }

    override fun onCreate(ctx: Context) {
        mPttManager = ServiceManagers.get<PttManager>(PttManager::class.java)
        userManager = ServiceManagers.get<UserManager>(UserManager::class.java)
    }

    override fun onPause() {
        // Releases PTT only when a key down started it and no key up has followed yet. This keeps
        // a press interrupted by a pause from leaving PTT requested.
        if (mPttManager != null && mRequested) {
            mRequested = false
            mPttManager!!.requestPtt(false, PttManager.PTT_FROM_HW_PTT)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        if (mPttManager != null) {
            if( keyCode == KEYCODE_FUNC1 || keyCode == KEYCODE_FUNC1_1) {
                mRequested = true
                mPttManager!!.requestPtt(true, PttManager.PTT_FROM_HW_PTT)
                return true
            } else if( keyCode == KEYCODE_FUNC2 || keyCode == KEYCODE_FUNC2_2) {
                sendEmergency()
                return true
            }
        }
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (mPttManager == null) {
            return false
        }

        if (keyCode == KEYCODE_FUNC1 || keyCode == KEYCODE_FUNC1_1) {
            mRequested = false
            mPttManager!!.requestPtt(false, PttManager.PTT_FROM_HW_PTT)
            return true
        }

        return false
    }

    fun sendEmergency(): Boolean {
        EmergencyFeatureHelper().throwEmergency(true, false)
        return false
    }


    private var mPttManager: PttManager? = null
    private var mRequested: Boolean = false
    private var userManager: UserManager? = null

    companion object {
        /**
         * These are internal var rather than const, so code in the same module can change which
         * codes count.
         */
        internal var KEYCODE_FUNC1 = 280
        internal var KEYCODE_FUNC2 = 281
        internal var KEYCODE_FUNC1_1 = 249
        internal var KEYCODE_FUNC2_2 = 250

        const val BLACKVIEW_BRAND_NAME = "blackview"

    }

}
