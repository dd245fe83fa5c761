/*
 * Handles an active-users update in a started session by logging the new ids and replacing its
 * active list.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

internal class SessionStartedEventUpdateActiveUsers(
    private val started: FdxCallStateMachineImpl.SessionStarted,
    private val stateMachine: FdxCallStateMachineImpl,
) : (FdxCallStateMachine.EventUpdateActiveUsers) -> Unit {

    override fun invoke(it: FdxCallStateMachine.EventUpdateActiveUsers) {
        stateMachine.d { "SS EventUpdateActiveUsers users=${it.users.map { it.id }}" }
        // The mutable copy lets later removals change the session's list without touching the
        // event's list.
        started.activeUsers = it.users.toMutableList()
    }
}
