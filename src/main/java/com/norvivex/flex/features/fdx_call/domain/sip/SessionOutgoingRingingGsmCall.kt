/*
 * Reacts to a GSM call during outgoing ringing by handing all ringing receivers to the machine's
 * stopByGsmCall.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

class SessionOutgoingRingingGsmCall(
    private val ringing: FdxCallStateMachineImpl.SessionOutgoingRinging
) : (FdxCallStateMachine.EventGsmCall) -> Unit {
    override fun invoke(event: FdxCallStateMachine.EventGsmCall) {
        ringing.machine.stopByGsmCall(ringing.receivers)
    }
}
