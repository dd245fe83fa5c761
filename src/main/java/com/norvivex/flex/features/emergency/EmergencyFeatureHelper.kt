/*
 * Turns SOS button presses into emergency-feature actions. throwEmergency drops presses that come
 * within 300 ms of the last accepted one and reads the warning setting. For hardware presses it
 * then requires the SOS-intent setting, and it offers the press to an external interceptor. If the
 * press is not intercepted, it either ends or dismisses what is running, or starts an emergency
 * with or without the cancel dialog. lastSOSTime lives in the companion object, so every instance
 * shares it.
 */
package com.norvivex.flex.features.emergency

import android.util.Log

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.flex.Settings
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.emergency_dialog.EmergencyDialog
import com.norvivex.flex.loneworker.mvp.tests.EmergencyCallTest
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.utils.CrashSilentHandler
import kotlin.math.abs

class EmergencyFeatureHelper : FeatureHelper<EmergencyCallFeature>(EmergencyCallFeature::class.java) {

    private val mDialogManager: IFlexDialogManager? = ServiceManagers.get(IFlexDialogManager::class.java)

    /**
     * True when the user's emergency_warning_time is above zero, as with the default of 5 when the
     * key is absent; also true when no user manager or current user is available.
     */
    private fun isDialogNeeded(): Boolean =
            ServiceManagers.get(UserManager::class.java)?.currentUser?.getIntConfig("emergency_warning_time", 5)
                    ?.let { it > 0 } ?: true


    /**
     * Ignored presses leave lastSOSTime unchanged, so the window counts from the last accepted
     * press: if a press is accepted at 1000 ms, one at 1200 ms is dropped and one at 1400 ms
     * passes.
     */
    private fun checkIgnore(msIgnore: Long): Boolean {
        val currTime = System.currentTimeMillis()
        val ignore = abs(currTime - lastSOSTime) < msIgnore
        if (ignore) {
            Log.i(TAG, "<=throwEmergency ignore")
            return true
        }
        lastSOSTime = currTime
        return false
    }


    fun throwEmergency(isHW: Boolean, stopIfStarted: Boolean) {
        Log.i(TAG, "=>throwEmergency")

        if (checkIgnore(300))
            return

        val isDialogNeeded = isDialogNeeded()
        this.use { feature ->
            feature.context?.let { context ->
                if (isHW && !Settings(context).isHWIntents_SOS())
                    return@let
                if (!emergencyButtonExternalProcess()) {
                    if (stopIfStarted) {
                        // first(true) yields true if the stream ends with no value, which then
                        // ends the emergency; errors go to CrashSilentHandler.
                        feature.isEmergencyStarted.first(true).subscribe(
                                { onEmergencyCancelPrevious(isDialogNeeded, it) },
                                { CrashSilentHandler(it) }
                        )
                    } else {
                        onEmergencyNotCancelPrevious(isDialogNeeded)
                    }
                }
            }
        }.ifDisabled {
            emergencyButtonExternalProcess()
        }

    }

    fun stopEmergency() {
        Log.d(TAG, "=>stopEmergency endEmergency()")

        this.use {
            it.endEmergency()
        }
    }


    /**
     * Возвращает true, если кнопка перехвачена
     */
    @Synchronized
    fun emergencyButtonExternalProcess(): Boolean {
        // A non-null callback from the active test instance is run and consumes the press.
        EmergencyCallTest.activeInstance?.callback()?.let {
            it.run()
            return true
        }
        return false
    }

    private fun onEmergencyCancelPrevious(showDialog: Boolean, previousStarted: Boolean) {
        Logger.d { "onEmergencyCancelPrevious" }

        if (previousStarted) {
            Log.d(TAG, "=>onEmergencyCancelPrevious endEmergency()")
            this.use {
                it.endEmergency()
            }
        } else {

            if (showDialog) {
                // A repeated press while the countdown dialog is up closes it and cancels its
                // timer instead of raising a new emergency.
                if (mDialogManager?.showingDialog(EmergencyDialog::class.java) == true) {
                    mDialogManager?.removeDialog(EmergencyDialog::class.java)
                    this.use {
                        it.emergencyDialogPresenter.cancelTimer()
                    }
                    return
                }
            }

            if (showDialog) {
                this.use {
                    it.riseEmergencyWithCancelDialog()
                }
            } else {
                this.use {
                    it.sendEmergency(EmergencyEventType.SOS)
                }
            }
        }
    }

    private fun onEmergencyNotCancelPrevious(showDialog: Boolean) {
        Logger.d { "onEmergencyNotCancelPrevious" }

        if (showDialog) {
            this.use {
                it.riseEmergencyWithCancelDialog()
            }
        } else {
            this.use {
                it.sendEmergency(EmergencyEventType.SOS)
            }
        }
    }

    companion object {
        const val TAG = "EmergencyFeatureHelper"

        /**
         * Shared by every helper instance, so debouncing applies across them; the starting value
         * of 0 lets the first press through.
         */
        @JvmStatic
        var lastSOSTime: Long = 0
    }
}
