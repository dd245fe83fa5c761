/*
 * Handles an emergency call event while an outgoing call is still ringing by stopping the call the
 * same way as a GSM call, passing the ringing state's receivers.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine.EventEmergencyCall

internal class SessionOutgoingRingingEmergencyCall(
        private val outer: FdxCallStateMachineImpl.SessionOutgoingRinging
) : (EventEmergencyCall) -> Unit {

    override fun invoke(it: EventEmergencyCall) {
        outer.machine.d { "SOutgoingRinging EventEmergencyCall" }
        outer.machine.stopByGsmCall(outer.receivers)
    }
}
