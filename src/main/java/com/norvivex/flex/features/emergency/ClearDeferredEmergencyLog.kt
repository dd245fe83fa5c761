/*
 * Supplies a constant, lazily evaluated log message for clearing a deferred emergency.
 */
package com.norvivex.flex.features.emergency

object ClearDeferredEmergencyLog : Function0<String> {
    override fun invoke() = "clearDeferredEmergency"
}
