/*
 * While a session is started, stops the outgoing call to the listed users when a stop event names
 * no user or the current user.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.service.model.User

internal class SessionStartedStopCallHandler(
        private val started: TTPtvStateMachine.SessionStarted,
        private val users: List<User>
) : (ITTPtvStateMachine.EventStop) -> Unit {

    override fun invoke(event: ITTPtvStateMachine.EventStop) {
        // Stop events naming any other user are ignored.
        if (event.user == null || event.user == started.machine.currentUser) {
            started.machine.stopOutgoingCall(users)
        }
    }
}
