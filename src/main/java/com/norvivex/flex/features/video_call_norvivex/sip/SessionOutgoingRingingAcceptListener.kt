package com.norvivex.flex.features.video_call_norvivex.sip

class SessionOutgoingRingingAcceptListener(private val ringing: TTVideoCallStateMachine.SessionOutgoingRinging):
    ((ITTVideoCallStateMachine.EventAccept) -> Unit) {
    override fun invoke(it: ITTVideoCallStateMachine.EventAccept) {
        // An event without a user applies to this session's user
        if ((it.user ?: ringing.user) == ringing.user) {
            // Accept only calls sendCall; moving to SessionStarted is left to the channel-prepared
            // listener.
            ringing.machine.sendCall(ringing.user)
        }
    }
}
