/*
 * Stops the outgoing call to the held users when a GSM call event arrives during an outgoing call;
 * the event itself is unused.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.service.model.User

class OutgoingCallGsmCallHandler(
    private val machine: TTPtvStateMachine,
    private val users: List<User>
) : (ITTPtvStateMachine.EventGsmCall) -> Unit {
    override fun invoke(it: ITTPtvStateMachine.EventGsmCall) {
        machine.stopOutgoingCall(users)
    }
}
