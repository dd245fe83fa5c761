/*
 * On each emitted Long, checks whether a deferred emergency type is still stored. If one is, it
 * signals emergencyRestarted with true; otherwise it only logs.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.flex.common.log.Logger

import io.reactivex.functions.Consumer

class RestartEmergencyConsumer(
        private val observer: EmergencyCallFeature.ChannelObserver
) : Consumer<Long> {

    override fun accept(_void: Long) {
        // Re-read at emission time, so a deferred emergency cleared in the meantime prevents the
        // restart.
        val stillDeferredEmergency = observer.feature.deferredEmergencyPreferences.deferredEmergencyType != null
        Logger.d { "onCurrentChannelUpdate stillDeferredEmergency=$stillDeferredEmergency" }
        if (stillDeferredEmergency) {
            Logger.d { "onCurrentChannelUpdate emergency restarted" }
            observer.feature.emergencyRestarted.onNext(true)
        }
    }
}
