/*
 * Handles an accept event in a started session by adding the accepting user to the call through
 * the SIP listener, but only for outgoing, non-direct calls.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine.EventAccept

internal class SessionStartedAccept(
        private val started: FdxCallStateMachineImpl.SessionStarted,
        private val isOutgoing: Boolean,
        private val direct: Boolean
) : (EventAccept) -> Unit {

    override fun invoke(it: EventAccept) {
        started.machine.d { "SS EventAccept userId=${it.user?.id} activeUsers=${started.activeUsers.map { it.id }}" }
        if (isOutgoing && !direct) {
            val user = it.user
            // An accept event may carry no user; such events are logged and change nothing.
            if (user != null) {
                started.machine.sipListener.addUserToCall(user)
            }
        }
    }
}
