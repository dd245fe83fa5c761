/*
 * While a session is started, tells every other active user whether the local camera turned on or
 * off. It does this by sending each of them a camera notification with an empty payload.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

internal class SessionStartedCameraSendHandler(
        private val started: TTPtvStateMachine.SessionStarted
) : (ITTPtvStateMachine.EventSendCamera) -> Unit {

    override fun invoke(event: ITTPtvStateMachine.EventSendCamera) {
        // The current user is filtered out, and nothing is sent at all when the notification
        // manager is null.
        started.machine.activeUsers
                .filterNot { it == started.machine.currentUser }
                .forEach { user ->
                    started.machine.notificationManager?.sendNotification(user,
                            if (event.isOn) "PTV_NORVIVEX_CALL_CAMERA_ON" else "PTV_NORVIVEX_CALL_CAMERA_OFF",
                            ByteArray(0))
                }
    }
}
