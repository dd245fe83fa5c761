/*
 * Handles a GSM call arriving during an outgoing call by handing all of this call's receivers to
 * the machine's stopByGsmCall.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

class SessionOutgoingCallGsmCall(
    private val call: FdxCallStateMachineImpl.SessionOutgoingCall
) : (FdxCallStateMachine.EventGsmCall) -> Unit {
    override fun invoke(event: FdxCallStateMachine.EventGsmCall) {
        call.machine.stopByGsmCall(call.receivers)
    }
}
