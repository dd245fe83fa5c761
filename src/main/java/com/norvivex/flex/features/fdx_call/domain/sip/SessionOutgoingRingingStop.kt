/*
 * Routes a stop event during outgoing ringing. No user means the caller cancelled, so all active
 * receivers are cancelled. A listed receiver cancels only itself, passing its busy flag, and
 * anyone else is ignored.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

class SessionOutgoingRingingStop(
    private val ringing: FdxCallStateMachineImpl.SessionOutgoingRinging
) : (FdxCallStateMachine.EventStop) -> Unit {
    override fun invoke(event: FdxCallStateMachine.EventStop) {
        ringing.machine.d { "OR EventStop userId=${event.user?.id} isReceiver=${ringing.receivers.contains(event.user)}" }

        when {
            // The caller's cancel covers activeReceivers rather than the full receivers list.
            event.user == null -> ringing.callerCancelRinging(ringing.activeReceivers)
            ringing.receivers.contains(event.user) -> ringing.receiverCancelRinging(event.user, event.busy)
            else -> Unit
        }
    }
}
