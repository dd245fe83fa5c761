/*
 * Sends a call-stop notification to each held user; nothing is sent when the list is empty or the
 * notification manager is null.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.service.model.User

class OutgoingCallStopNotifier(
    private val machine: TTPtvStateMachine,
    private val users: List<User>
) : () -> Unit {
    override fun invoke() {
        for (user in users) {
            machine.notificationManager?.sendNotification(user, "PTV_NORVIVEX_CALL_STOP", ByteArray(0))
        }
    }
}
