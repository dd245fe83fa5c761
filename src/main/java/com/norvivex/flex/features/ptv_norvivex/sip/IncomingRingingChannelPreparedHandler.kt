/*
 * Starts an incoming session when the ringing caller's channel is prepared, then sends that caller
 * a call-start notification.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

class IncomingRingingChannelPreparedHandler(
    private val ringing: TTPtvStateMachine.SessionIncomingRinging,
    private val machine: TTPtvStateMachine
) : (ITTPtvStateMachine.EventChannelPrepared) -> Unit {
    override fun invoke(it: ITTPtvStateMachine.EventChannelPrepared) {
        // A null event user falls back to the ringing user, so a user-less event always counts as
        // a match.
        if ((it.user ?: ringing.user) == ringing.user) {
            machine.sipManager.state(machine.SessionStarted(listOf(ringing.user), false))
            machine.notificationManager?.sendNotification(ringing.user, "PTV_NORVIVEX_CALL_START", ByteArray(0))
        }
    }
}
