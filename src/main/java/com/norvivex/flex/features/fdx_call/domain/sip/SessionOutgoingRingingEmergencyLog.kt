/*
 * Supplies the fixed debug message for an emergency call during outgoing ringing.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

object SessionOutgoingRingingEmergencyLog : () -> String {
    override fun invoke(): String = "OR EventEmergencyCall"
}
