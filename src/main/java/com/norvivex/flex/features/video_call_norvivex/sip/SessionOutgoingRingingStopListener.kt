/*
 * Handles a stop event while an outgoing call rings. The event's user and busy flag choose among
 * three branches, and each finishes the SIP session and sends the stop notification.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

class SessionOutgoingRingingStopListener(private val ringing: TTVideoCallStateMachine.SessionOutgoingRinging):
    ((ITTVideoCallStateMachine.EventStop) -> Unit) {
    override fun invoke(it: ITTVideoCallStateMachine.EventStop) {
        // No user: the session ends and counts as missed, with no presenter callback.
        if (it.user == null) {
            ringing.machine.sipManager.finishSession()
            ringing.machine.notificationManager?.sendNotification(
                ringing.user, "VIDEO_NORVIVEX_CALL_STOP", ByteArray(0)
            )
            ringing.machine.registerMissedCall(ringing.user)
        } else if (it.userBusy && it.user == ringing.user) {
            ringing.machine.presenter.onReject(ringing.user, 1)
            ringing.machine.sipManager.finishSession()
            ringing.machine.notificationManager?.sendNotification(
                ringing.user, "VIDEO_NORVIVEX_CALL_STOP", ByteArray(0)
            )
            ringing.machine.registerMissedCall(ringing.user)
        } else if (it.user == ringing.user) {
            ringing.machine.presenter.onReject(ringing.user, 3)
            ringing.machine.sipManager.finishSession()
            ringing.machine.notificationManager?.sendNotification(
                ringing.user, "VIDEO_NORVIVEX_CALL_STOP", ByteArray(0)
            )
        }
    }
}
