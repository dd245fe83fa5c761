/*
 * Handles an accept while an outgoing call is ringing. Events from users outside the receiver list
 * are dropped. Only the first accept that gets through sets isCallAccepted and asks the SIP
 * listener to send the call.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

class SessionOutgoingRingingAccept(
    private val ringing: FdxCallStateMachineImpl.SessionOutgoingRinging
) : (FdxCallStateMachine.EventAccept) -> Unit {
    override fun invoke(event: FdxCallStateMachine.EventAccept) {
        ringing.machine.d { "OR EventAccept receiver=${event.user?.id} allowed=${ringing.receivers.contains(event.user)}" }

        // A null user passes this check, so an accept with no user is treated as coming from an
        // allowed party.
        if (event.user != null && !ringing.receivers.contains(event.user)) {
            return
        }

        // Once isCallAccepted is set, later accepts do nothing, so sendCall runs at most once per
        // ringing state.
        if (!ringing.isCallAccepted) {
            ringing.machine.d { "OR EventAccept user=${event.user?.id} receivers=${ringing.receivers.map { it.id }}" }
            ringing.isCallAccepted = true
            if (ringing.direct) {
                ringing.machine.sipListener.sendCall(ringing.receivers, ringing.direct)
            } else {
                // In the non-direct case the accepting user is recorded as active and passed to
                // sendCall. With a null user nothing is sent or added, though the flag stays set.
                event.user?.let { u ->
                    ringing.activeReceivers.add(u)
                    ringing.machine.sipListener.sendCall(ringing.receivers, ringing.direct, event.user)
                }
            }
        }
    }
}
