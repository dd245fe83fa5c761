/*
 * Receives button broadcasts from Ecom devices and turns them into emergency, push-to-talk and
 * multi-button actions. SOS and PTT are acted on directly for each broadcast. The multi button's
 * down and up events go to one detector shared by all receiver instances, which tells a click from
 * a long click by how long the button was held. A click calls onYellowClick straight away, while a
 * long click reaches onYellowLongClick only after checking the emergency feature and the gateway
 * user state.
 */
package com.norvivex.flex.service.hardware.ecom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.ViewConfiguration
import com.google.android.exoplayer2.util.Log
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.emergency.EmergencyFeatureHelper
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.OnHardwareClick
import com.norvivex.flex.service.hardware.OnHardwareLongClick
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.utils.CrashSilentHandler
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 *  Handles hardware button intents of Ecom devices.
 *
 *  PTT_DOWN / PTT_UP request and release PTT
 *  SOS_DOWN for SOS events
 *  MULTI_DOWN / MULTI_UP for click and long click of the multi button
 */
class EcomHardwareReceiver : BroadcastReceiver() {
    private val pttManager: PttManager? = ServiceManagers[PttManager::class.java]

    /**
     * The detector is held in the companion object, so the first receiver instance creates it and
     * later instances reuse it along with any pending timer. Its lambdas read the companion
     * callbacks only when they run, so callbacks assigned afterwards are still used.
     */
    init {
        if (yellowQueryDetector == null) {
            yellowQueryDetector = HwButtonTouchListener(onClick = { onYellowClick?.click() },
                    onLongClick = { onLongClickInternal() })
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("CheckIntents", "Ecom receiver action ${intent?.action}")
        when (intent?.action) {
            ACTION_SOS_DOWN -> {
                val helper = EmergencyFeatureHelper()
                helper.throwEmergency(true, true)
            }
            ACTION_PTT_DOWN -> pttManager?.requestPtt(true, PttManager.PTT_FROM_HW_PTT)
            ACTION_PTT_UP ->  pttManager?.requestPtt(false, PttManager.PTT_FROM_HW_PTT)
            ACTION_MULTI_DOWN -> yellowQueryDetector?.onHwBtnDown()
            ACTION_MULTI_UP -> yellowQueryDetector?.onHwBtnUp()
        }
    }

    /**
     * Takes the first isEmergencyStarted value, using false if none arrives, and then the first
     * gateway user state. It calls onYellowLongClick only when no emergency is running and that
     * state equals 1. Both streams are bound to the feature lifecycle.
     */
    private fun onLongClickInternal() {
        val feature = FeatureHelper(EmergencyCallFeature::class.java)
        feature.use {
            it.isEmergencyStarted.compose(feature.bindToFeatureLifecycle()).first(false).toObservable()
                    .switchMap { emStarted -> GatewayHelper().getLwpUserState()
                            .compose(feature.bindToFeatureLifecycle()).firstElement().toObservable()
                            .filter { !emStarted && it == 1 }
                    }
                    .subscribe({
                        onYellowLongClick?.longClick()
                    }, {
                        // errors are ignored
                    })
        }
    }

    // Tells a click from a long click of a hardware button by press duration
    private class HwButtonTouchListener(
            private val onClick: () -> Unit,
            private val onLongClick: () -> Unit
    ) {

        private val longClickTimeout: Long

        private var timerDisposer: Disposable? = null

        init {
            longClickTimeout = ViewConfiguration.getLongPressTimeout().toLong()
        }

        /**
         * Starts a timer that lasts the system long-press timeout. If the timer fires before the
         * button is released, onLongClick runs; if onHwBtnUp disposes it first, doOnDispose runs
         * onClick instead. With a 500 ms timeout, a release at 200 ms gives a click and a release
         * at 700 ms gives a long click. Disposing after the timer has completed triggers no click.
         */
        fun onHwBtnDown() {
            timerDisposer = Observable.timer(longClickTimeout, TimeUnit.MILLISECONDS)
                    .doOnDispose { onClick() }
                    .subscribe({ onLongClick() }) {
                        CrashSilentHandler(it)
                    }
        }

        fun onHwBtnUp() {
            timerDisposer?.dispose()
        }
    }

    companion object {
        @JvmStatic
        var onYellowClick: OnHardwareClick? = null
        @JvmStatic
        var onYellowLongClick: OnHardwareLongClick? = null

        private var yellowQueryDetector: HwButtonTouchListener? = null

        var isRegistered: Boolean = false
        const val TAG = "EcomHardwareReceiver"

        const val ACTION_SOS_DOWN = "com.ecom.intent.action.SOS_BUTTON_DOWN"

        const val ACTION_PTT_UP = "com.ecom.intent.action.PTT_BUTTON_UP"
        const val ACTION_PTT_DOWN = "com.ecom.intent.action.PTT_BUTTON_DOWN"

        const val ACTION_MULTI_UP = "com.ecom.intent.action.MULTI_BUTTON_UP"
        const val ACTION_MULTI_DOWN = "com.ecom.intent.action.MULTI_BUTTON_DOWN"

    }
}
