/*
 * Moves an outgoing call to the outgoing-ringing state once the called user reports ringing;
 * events naming another user, or no user, are ignored.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.service.model.User

class SessionOutgoingCallRingingListener(private val call: TTVideoCallStateMachine.SessionOutgoingCall, private val user: User):
    ((ITTVideoCallStateMachine.EventRinging) -> Unit) {
    override fun invoke(it: ITTVideoCallStateMachine.EventRinging) {
        if (it.user == user) {
            call.machine.sipManager.state(call.machine.SessionOutgoingRinging(user))
        }
    }
}
