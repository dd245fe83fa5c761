/*
 * Places the call to all ringing users when the accept comes from the first listed user; an empty
 * list yields null, which no non-null user matches.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

class OutgoingRingingAcceptHandler(
    private val ringing: TTPtvStateMachine.SessionOutgoingRinging,
    private val machine: TTPtvStateMachine
) : (ITTPtvStateMachine.EventAccept) -> Unit {
    override fun invoke(it: ITTPtvStateMachine.EventAccept) {
        if (it.user == ringing.users.firstOrNull()) {
            machine.sendCall(ringing.users)
        }
    }
}
