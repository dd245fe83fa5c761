/*
 * Ends the owning feature's emergency with true on every emitted Long, ignoring the value itself.
 */
package com.norvivex.flex.features.emergency

import io.reactivex.functions.Consumer

class EndEmergencyConsumer(
        private val observer: EmergencyCallFeature.ChannelObserver
) : Consumer<Long> {

    override fun accept(_void: Long) {
        observer.feature.endEmergency(true)
    }
}
