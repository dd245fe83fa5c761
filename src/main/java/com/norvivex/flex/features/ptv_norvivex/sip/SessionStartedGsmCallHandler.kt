/*
 * Stops the call to the held users when a GSM call event arrives during a started session, without
 * reading the event.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.service.model.User

class SessionStartedGsmCallHandler(
    private val machine: TTPtvStateMachine,
    private val users: List<User>
) : (ITTPtvStateMachine.EventGsmCall) -> Unit {
    override fun invoke(it: ITTPtvStateMachine.EventGsmCall) {
        machine.stopOutgoingCall(users)
    }
}
