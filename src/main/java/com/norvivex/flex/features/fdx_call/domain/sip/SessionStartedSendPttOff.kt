/*
 * Sends a PTT-off signal to every active user except the current one.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine.EventSendPttOff

internal class SessionStartedSendPttOff(
        private val started: FdxCallStateMachineImpl.SessionStarted
) : (EventSendPttOff) -> Unit {

    override fun invoke(it: EventSendPttOff) {
        val users = started.activeUsers
        // This removes the current user from the session's shared activeUsers list itself, not
        // from a copy, so that user stays out of the list afterwards.
        users.remove(started.machine.currentUser)
        started.machine.d { "SS SendPttOff users=${users.map { it.id }}" }
        started.machine.handler.sendPttOff(users)
    }
}
