/*
 * This no-argument action reports code 2 to the presenter, finishes the SIP session, sends the
 * stop notification and registers a missed call.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

class SessionOutgoingRingingRejectAction(private val ringing: TTVideoCallStateMachine.SessionOutgoingRinging):
    (() -> Unit) {
    override fun invoke() {
        ringing.machine.presenter.onReject(ringing.user, 2)
        ringing.machine.sipManager.finishSession()
        ringing.machine.notificationManager?.sendNotification(
            ringing.user, "VIDEO_NORVIVEX_CALL_STOP", ByteArray(0)
        )
        ringing.machine.registerMissedCall(ringing.user)
    }
}
