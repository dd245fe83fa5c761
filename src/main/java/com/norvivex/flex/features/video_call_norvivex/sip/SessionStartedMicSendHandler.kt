/*
 * Tells the peer about a local microphone toggle by sending a mic on or off notification, chosen
 * by isOn, with an empty payload.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.service.model.User

internal class SessionStartedMicSendHandler(
    private val started: TTVideoCallStateMachine.SessionStarted,
    private val user: User
) : (ITTVideoCallStateMachine.EventSendMic) -> Unit {
    override fun invoke(it: ITTVideoCallStateMachine.EventSendMic) {
        // With no notificationManager the toggle is dropped without error.
        started.stateMachine.notificationManager?.sendNotification(user,
            if (it.isOn) {
                "VIDEO_NORVIVEX_CALL_MIC_ON"
            } else {
                "VIDEO_NORVIVEX_CALL_MIC_OFF"
            }
            , ByteArray(0))
    }
}
