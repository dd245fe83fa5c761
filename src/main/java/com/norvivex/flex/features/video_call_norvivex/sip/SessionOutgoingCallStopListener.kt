/*
 * Handles a stop event during an outgoing call through three cases, picked by the event's user and
 * busy flag. Every matched case finishes the SIP session and notifies the called user.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.service.model.User

class SessionOutgoingCallStopListener(private val call: TTVideoCallStateMachine.SessionOutgoingCall, private val user: User):
    ((ITTVideoCallStateMachine.EventStop) -> Unit) {
    override fun invoke(it: ITTVideoCallStateMachine.EventStop) {
        // No user means the whole session stops: no presenter callback, but a missed call is
        // registered.
        if (it.user == null) {
            call.machine.sipManager.finishSession()
            call.machine.notificationManager?.sendNotification(
                user, "VIDEO_NORVIVEX_CALL_STOP", ByteArray(0)
            )
            call.machine.registerMissedCall(user)
        } else if (it.userBusy && it.user == user) {
            call.machine.presenter.onReject(user, 1)
            call.machine.sipManager.finishSession()
            call.machine.notificationManager?.sendNotification(
                user, "VIDEO_NORVIVEX_CALL_STOP_BUSY", ByteArray(0)
            )
            call.machine.registerMissedCall(user)
        } else if (it.user == user) {
            call.machine.presenter.onReject(user, 3)
            call.machine.sipManager.finishSession()
            call.machine.notificationManager?.sendNotification(
                user, "VIDEO_NORVIVEX_CALL_STOP", ByteArray(0)
            )
        }
    }
}
