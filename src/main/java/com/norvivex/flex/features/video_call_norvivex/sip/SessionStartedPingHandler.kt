package com.norvivex.flex.features.video_call_norvivex.sip

/**
 * Consumes incoming ping events during a started session and takes no action.
 */
internal object SessionStartedPingHandler :
    (ITTVideoCallStateMachine.EventPing) -> Unit {
    override fun invoke(it: ITTVideoCallStateMachine.EventPing) {
    }
}
