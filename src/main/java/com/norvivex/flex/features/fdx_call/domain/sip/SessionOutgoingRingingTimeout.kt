/*
 * Ends an outgoing ring that timed out: cancels the call for every receiver, reports no answer,
 * finishes the SIP session, then registers a missed call only for the active receivers.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

class SessionOutgoingRingingTimeout(
    private val ringing: FdxCallStateMachineImpl.SessionOutgoingRinging
) : () -> Unit {
    override fun invoke() {
        ringing.machine.d { "OR EventAccept canceled by timeout" }
        ringing.machine.handler.cancelFdxCall(ringing.receivers)
        ringing.machine.sipListener.noAnswerOutgoingCall(ringing.receivers)
        ringing.machine.sipManager.finishSession()
        ringing.machine.sipListener.registerMissedCall(ringing.activeReceivers)
    }
}
