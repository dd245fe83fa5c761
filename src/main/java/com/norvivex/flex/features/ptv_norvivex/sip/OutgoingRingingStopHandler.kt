/*
 * Ends outgoing ringing on a stop event that names no user or a ringing user: the presenter
 * rejects that user, the session finishes, and the user is notified.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

class OutgoingRingingStopHandler(
    private val ringing: TTPtvStateMachine.SessionOutgoingRinging,
    private val machine: TTPtvStateMachine
) : (ITTPtvStateMachine.EventStop) -> Unit {
    override fun invoke(it: ITTPtvStateMachine.EventStop) {
        // A null event user still finishes the session but skips both the reject and the stop
        // notification.
        if (it.user == null || it.user in ringing.users) {
            it.user?.let { user ->
                machine.presenter.onReject(user,
                    1
                )
            }
            machine.sipManager.finishSession()
            it.user?.let { user ->
                machine.notificationManager?.sendNotification(user,
                    "PTV_NORVIVEX_CALL_STOP", ByteArray(0)
                )
            }
        }
    }
}
