/*
 * Starts a session for the ringing users when the first of them reports its channel prepared,
 * passing true where the incoming handler passes false.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

class OutgoingRingingChannelPreparedHandler(
    private val ringing: TTPtvStateMachine.SessionOutgoingRinging,
    private val machine: TTPtvStateMachine
) : (ITTPtvStateMachine.EventChannelPrepared) -> Unit {
    override fun invoke(it: ITTPtvStateMachine.EventChannelPrepared) {
        if (it.user == ringing.users.firstOrNull()) {
            machine.sipManager.state(machine.SessionStarted(ringing.users, true))
        }
    }
}
