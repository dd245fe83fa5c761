/*
 * Handles a push-to-talk-on event in a started session by taking its active users, dropping the
 * current user, logging the remaining ids and passing them to the handler.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

internal class SessionStartedEventSendPttOn(
    private val started: FdxCallStateMachineImpl.SessionStarted,
    private val stateMachine: FdxCallStateMachineImpl,
) : (FdxCallStateMachine.EventSendPttOn) -> Unit {

    override fun invoke(it: FdxCallStateMachine.EventSendPttOn) {
        val users = started.activeUsers

        // Leave the current user out of the recipients
        users.remove(stateMachine.currentUser)

        stateMachine.d { "SS SendPttOn users=${users.map { it.id }}" }
        stateMachine.handler.sendPttOn(users)
    }
}
