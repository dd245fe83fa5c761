/*
 * Handles a GSM call during a started session by finishing the SIP session first. For an outgoing
 * call it then cancels the call for all users and records and announces a missed call. For an
 * incoming call it rejects the first user and refreshes the missed-call notifications.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine.EventGsmCall
import com.norvivex.flex.service.model.User

internal class SessionStartedGsmCall(
        private val started: FdxCallStateMachineImpl.SessionStarted,
        private val isOutgoing: Boolean,
        private val users: List<User>
) : (EventGsmCall) -> Unit {

    override fun invoke(it: EventGsmCall) {
        started.machine.d { "SS EventGsmCall" }
        started.machine.sipManager.finishSession()
        if (isOutgoing) {
            started.machine.handler.cancelFdxCall(users)
            started.machine.listener.registerMissedCall(users)
            started.machine.handler.notifyAboutMissedCall(users)
        } else {
            // users.first() throws on an empty list, so an incoming session needs at least one
            // user.
            started.machine.d { "SS EventGsmCall UMN userId=${users.first().id}" }
            started.machine.handler.rejectFdxCall(users.first(), true)
            started.machine.listener.updateMissedCallsNotifications()
        }
    }
}
