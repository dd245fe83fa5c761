/*
 * Ends an active session when a GSM call arrives: it finishes the SIP session and sends the peer a
 * stop notification, ignoring the event's contents.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.service.model.User

class SessionStartedGsmCallHandler(
    private val started: TTVideoCallStateMachine.SessionStarted,
    private val user: User
) : (ITTVideoCallStateMachine.EventGsmCall) -> Unit {
    override fun invoke(it: ITTVideoCallStateMachine.EventGsmCall) {
        started.stateMachine.sipManager.finishSession()
        started.stateMachine.notificationManager
            ?.sendNotification(user, "VIDEO_NORVIVEX_CALL_STOP", ByteArray(0))
    }
}
