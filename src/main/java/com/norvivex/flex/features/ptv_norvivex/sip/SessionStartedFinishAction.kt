/*
 * Ends the SIP session through the state machine's SIP manager, then sends a stop-call
 * notification with an empty payload to each listed user.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.service.model.User

internal class SessionStartedFinishAction(
        private val started: TTPtvStateMachine.SessionStarted,
        private val users: List<User>
) : () -> Unit {

    override fun invoke() {
        started.machine.sipManager.finishSession()

        // The session is finished even when the notification manager is null and no notification
        // goes out.
        users.forEach { user ->
            started.machine.notificationManager?.sendNotification(user, "PTV_NORVIVEX_CALL_STOP", ByteArray(0))
        }
    }
}
