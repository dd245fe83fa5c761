/*
 * Ends an outgoing call on a stop event that names no user or one of the called users.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.service.model.User

class OutgoingCallStopHandler(
    private val machine: TTPtvStateMachine,
    private val users: List<User>
) : (ITTPtvStateMachine.EventStop) -> Unit {
    override fun invoke(it: ITTPtvStateMachine.EventStop) {
        if (it.user == null || users.contains(it.user)) {
            // The reject comes before finishSession and the notification after it; a null user
            // still finishes the session but skips both.
            it.user?.let { user -> machine.presenter.onReject(user, 1) }
            machine.sipManager.finishSession()
            it.user?.let { user -> machine.notificationManager?.sendNotification(user, "PTV_NORVIVEX_CALL_STOP", ByteArray(0)) }
        }
    }
}
