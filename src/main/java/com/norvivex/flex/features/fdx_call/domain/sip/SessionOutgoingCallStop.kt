package com.norvivex.flex.features.fdx_call.domain.sip

/**
 * Handles a stop while the outgoing call is up. A null user is the caller's own stop; any other
 * user counts only if listed in receivers.
 */
class SessionOutgoingCallStop(
    private val call: FdxCallStateMachineImpl.SessionOutgoingCall
) : (FdxCallStateMachine.EventStop) -> Unit {
    override fun invoke(event: FdxCallStateMachine.EventStop) {
        call.machine.d(SessionOutgoingCallStopLog(event))
        // A stop without a user comes from the caller; otherwise only receivers of this call are handled
        if (event.user == null || call.receivers.contains(event.user)) {
            // The caller's stop ends the SIP session first, then cancels and logs a missed call
            // for every receiver.
            if (event.user == null) {
                call.machine.sipManager.finishSession()
                call.machine.handler.cancelFdxCall(call.receivers)
                call.machine.sipListener.cancelOutgoingCall(call.receivers)
                call.machine.sipListener.registerMissedCall(call.receivers)
            } else {
                call.receiverCancelRinging(event.user, event.busy)
            }
        }
    }
}
