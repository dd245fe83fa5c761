/*
 * Handles a stop event in a started session by either ending the whole call or dropping one
 * participant. A stop with no user or from the current user finishes the SIP session and cancels
 * the call. A stop from any other user matters only for outgoing calls. There that user leaves the
 * active list and is recorded as a missed call.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.service.model.User

internal class SessionStartedEventStop(
    private val started: FdxCallStateMachineImpl.SessionStarted,
    private val stateMachine: FdxCallStateMachineImpl,
    private val users: List<User>,
    private val isOutgoing: Boolean,
) : (FdxCallStateMachine.EventStop) -> Unit {

    override fun invoke(it: FdxCallStateMachine.EventStop) {
        stateMachine.d { "SS EventStop userId=${it.user?.id} users=${users.map { it.id }}" }
        // A null user is treated the same as a stop by the current user.
        if (it.user == null || it.user == stateMachine.currentUser) {
            stateMachine.sipManager.finishSession()
            // Outgoing calls cancel toward every invited user. Incoming calls cancel toward the
            // first user, and only when the event names a user.
            if (isOutgoing) {
                stateMachine.handler.cancelFdxCall(users)
            } else if (it.user != null) {
                users.firstOrNull()?.let { sipRecipient ->
                    stateMachine.handler.cancelFdxCall(sipRecipient)
                }
            }
        } else {
            stateMachine.d {
                "SS EventStop userId=${it.user?.id} activeUsers=${started.activeUsers.map { it.id }} " +
                    "outgoing=$isOutgoing busy=${it.busy}"
            }
            if (isOutgoing) {
                started.activeUsers.remove(it.user)
                // The last remote user leaving ends the session, so the same call can be both
                // cancelled and reported busy.
                if (started.activeUsers.isEmpty()) {
                    stateMachine.sipManager.finishSession()
                    stateMachine.handler.cancelFdxCall(users)
                }
                if (it.busy) {
                    stateMachine.listener.busyOutgoingCall(it.user)
                }
                stateMachine.sipListener.registerMissedCall(listOf(it.user))
            }
        }
    }
}
