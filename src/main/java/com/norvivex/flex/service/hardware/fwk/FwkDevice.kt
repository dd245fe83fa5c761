/*
 * Turns hardware key presses into push-to-talk, emergency and individual-call actions, but only on
 * devices whose Build.MODEL is not one of the models HyteraHardwareReceiver handles. One shared
 * instance exists, reached through instance, and its constructor looks up the PttManager once. A
 * press of the PTT key starts a hardware PTT request in onKeyDown, and its release stops it in
 * onKeyUp. Both methods return true only for keys they act on, so any other key is left to the
 * caller.
 */
package com.norvivex.flex.service.hardware.fwk

import android.content.Context
import android.view.KeyEvent
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyFeatureHelper
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.IHardwarePTT
import com.norvivex.flex.service.hardware.hytera.HyteraHardwareReceiver
import com.norvivex.flex.service.managers.ptt.PttManager

/**
 * The private constructor means every caller shares the one object built by instance.
 */
class FwkDevice private constructor() : IHardwarePTT {
    /**
     * The lifecycle overrides only call the interface defaults and add no behaviour of their own.
     */
    override fun onCreate(ctx: Context) {
        super.onCreate(ctx)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    // region Fields
    private val mPttManager: PttManager?
    private val featureHelperECF = EmergencyFeatureHelper()
    private val featureHelperICF = FeatureHelper(IndividualCallFeature::class.java)

    // endregion
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // On Hytera models this returns false at once, so those keys are left to
        // HyteraHardwareReceiver.
        if (!osBuildСorresponds()) return false
        if (mPttManager != null && keyCode == KEYCODE_PTT) {
            mPttManager.requestPtt(true, PttManager.PTT_FROM_HW_PTT)
            return true
        } else if (keyCode == KEYCODE_EMERGENCY) {
            // Here the second argument is false, while the Hytera emergency path passes true.
            featureHelperECF.throwEmergency(true, false)
            return true
        } else if (keyCode == KEYCODE_CANCEL_EMERGENCY_IND_CALL) {
            // The emergency is ended only when emergencyStarted is exactly true, so false or null
            // skips it. A call end is sent next in either case.
            featureHelperECF.use { if (it.emergencyStarted.value == true) it.endEmergency() }
            featureHelperICF.use { featureICF: IndividualCallFeature -> featureICF.manager.sendCallEnd() }
            return true
        } else if (keyCode == KEYCODE_ANSWER_CALL) {
            featureHelperICF.use { featureICF: IndividualCallFeature -> featureICF.manager.sendCallResponse(true) }
            return true
        }
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (!osBuildСorresponds()) return false
        // PTT is the only key handled on release, and each press is paired with a
        // requestPtt(false).
        if (mPttManager != null && keyCode == KEYCODE_PTT) {
            mPttManager.requestPtt(false, PttManager.PTT_FROM_HW_PTT)
            return true
        }
        return false
    }

    init {
        // The manager is looked up only here. If none is registered yet, the singleton keeps a
        // null manager for its whole life.
        mPttManager = ServiceManagers.get(PttManager::class.java)
    }

    companion object {
        /**
         * These are internal vars rather than constants, so code in the same module can remap the
         * keys.
         */
        internal var KEYCODE_PTT = 132
        internal var KEYCODE_EMERGENCY = 136

        // features: individual call
        internal var KEYCODE_CANCEL_EMERGENCY_IND_CALL = KeyEvent.KEYCODE_ESCAPE
        internal var KEYCODE_ANSWER_CALL = KeyEvent.KEYCODE_ENTER

        // region Singletone
        @Volatile
        private var INSTANCE: FwkDevice? = null

        /**
         * Double-checked locking on a volatile field: only the first caller to find it null builds
         * the instance, under the companion lock.
         */
        @JvmStatic
        val instance: FwkDevice
            get() {
                if (INSTANCE == null) {
                    synchronized(this) {
                        if (INSTANCE == null) {
                            INSTANCE = FwkDevice()
                        }
                    }
                }
                return INSTANCE!!
            }

        // Generic framework keys are used only on devices not handled by the Hytera receiver
        fun osBuildСorresponds(): Boolean {
            // On the PNC380, PNC 370 and PNC550 models this returns false, so the two handlers
            // never both act on the same model.
            return !HyteraHardwareReceiver.osBuildСorresponds()
        }

        // endregion
    }
}
