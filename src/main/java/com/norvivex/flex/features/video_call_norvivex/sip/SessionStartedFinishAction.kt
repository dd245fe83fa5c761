/*
 * Ends the call by finishing the SIP session first, then sending the peer a stop notification with
 * an empty payload.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.service.model.User

class SessionStartedFinishAction(
    private val started: TTVideoCallStateMachine.SessionStarted,
    private val user: User
) : () -> Unit {
    override fun invoke() {
        started.stateMachine.sipManager.finishSession()
        started.stateMachine.notificationManager
            ?.sendNotification(user, "VIDEO_NORVIVEX_CALL_STOP", ByteArray(0))
    }
}
