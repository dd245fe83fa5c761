/*
 * Moves the machine into outgoing ringing for the whole user list once any listed user reports
 * ringing; events from other users are ignored.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.service.model.User

class OutgoingCallRingingHandler(
    private val machine: TTPtvStateMachine,
    private val users: List<User>
) : (ITTPtvStateMachine.EventRinging) -> Unit {
    override fun invoke(it: ITTPtvStateMachine.EventRinging) {
        if (it.user in users) {
            machine.sipManager.state(machine.SessionOutgoingRinging(users))
        }
    }
}
