/*
 * Handles an accept event while an incoming call rings: if the event names this session's user or
 * no user, it receives that user's call and then sends them the start notification.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

class SessionIncomingRingingAcceptListener(private val ringing: TTVideoCallStateMachine.SessionIncomingRinging):
    ((ITTVideoCallStateMachine.EventAccept) -> Unit) {
    override fun invoke(it: ITTVideoCallStateMachine.EventAccept) {
        // An event without a user applies to this session's user
        if ((it.user ?: ringing.user) == ringing.user) {
            ringing.machine.recvCall(ringing.user)
            ringing.machine.notificationManager?.sendNotification(ringing.user,
                "VIDEO_NORVIVEX_CALL_START", ByteArray(0))
        }
    }
}
