/*
 * Stops the call on a matching stop event by finishing the SIP session and sending the peer a stop
 * notification.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.service.model.User

internal class SessionStartedStopHandler(
    private val started: TTVideoCallStateMachine.SessionStarted,
    private val user: User
) : (ITTVideoCallStateMachine.EventStop) -> Unit {
    override fun invoke(it: ITTVideoCallStateMachine.EventStop) {
        // A null user counts as a match, and a stop for any other user is ignored.
        if (it.user == null ||
            it.user == started.stateMachine.currentUser ||
            it.user == started.stateMachine.calledUser) {
            started.stateMachine.sipManager.finishSession()
            started.stateMachine.notificationManager
                ?.sendNotification(user, "VIDEO_NORVIVEX_CALL_STOP", ByteArray(0))
        }
    }
}
