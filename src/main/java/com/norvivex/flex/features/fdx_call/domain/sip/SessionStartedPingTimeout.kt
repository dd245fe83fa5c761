/*
 * Runs when a started session's ping wait times out. It logs, finishes the SIP session and cancels
 * the call for all its users.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.service.model.User

internal class SessionStartedPingTimeout(
    private val started: FdxCallStateMachineImpl.SessionStarted,
    private val stateMachine: FdxCallStateMachineImpl,
    private val users: List<User>,
    private val isOutgoing: Boolean,
) : () -> Unit {

    override fun invoke() {
        stateMachine.d { "SS EventPing canceled by timeout users=${users.map { it.id }}" }
        stateMachine.sipManager.finishSession()
        stateMachine.handler.cancelFdxCall(users)

        // Only an incoming call with exactly one user reports that user as not available. With two
        // users, nobody is reported.
        if (!isOutgoing && users.size == 1) {
            users[0].let(stateMachine.sipListener::userIsNotAvailable)
        }
    }
}
