/*
 * Tells the peer about a local camera toggle by sending a camera on or off notification, chosen by
 * isOn, with an empty payload.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.service.model.User

final internal class SessionStartedCameraSendHandler(
    private val started: TTVideoCallStateMachine.SessionStarted,
    private val user: User
) : (ITTVideoCallStateMachine.EventSendCamera) -> Unit {
    override fun invoke(it: ITTVideoCallStateMachine.EventSendCamera) {
        // With no notificationManager the toggle is dropped without error.
        started.stateMachine.notificationManager?.sendNotification(user, if (it.isOn) {
            "VIDEO_NORVIVEX_CALL_CAMERA_ON"
        } else {
            "VIDEO_NORVIVEX_CALL_CAMERA_OFF"
        }, ByteArray(0))
    }
}
