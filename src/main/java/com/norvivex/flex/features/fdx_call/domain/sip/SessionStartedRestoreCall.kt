/*
 * Handles a restore-call event by accepting the call again on the SIP listener, choosing outgoing
 * or incoming acceptance by the flag and passing the current user's session as a string. Unlike
 * the connect step, it starts no ping timer.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine.EventRestoreCall

internal class SessionStartedRestoreCall(
        private val started: FdxCallStateMachineImpl.SessionStarted,
        private val isOutgoing: Boolean
) : (EventRestoreCall) -> Unit {

    override fun invoke(it: EventRestoreCall) {
        started.machine.d { "SS EventRestoreCall" }
        if (isOutgoing) {
            started.machine.sipListener.acceptOutgoingCall(started.machine.currentUser.session.toString())
        } else {
            started.machine.sipListener.acceptIncomingCall(started.machine.currentUser.session.toString())
        }
    }
}
