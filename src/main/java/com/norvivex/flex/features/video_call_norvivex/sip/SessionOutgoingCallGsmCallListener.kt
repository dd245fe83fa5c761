/*
 * A GSM call cancels an outgoing call whatever user the event names: the SIP session ends, the
 * called user gets the busy-stop notification and is recorded as a missed call.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.service.model.User

class SessionOutgoingCallGsmCallListener(private val call: TTVideoCallStateMachine.SessionOutgoingCall, private val user: User):
    ((ITTVideoCallStateMachine.EventGsmCall) -> Unit) {
    override fun invoke(it: ITTVideoCallStateMachine.EventGsmCall) {
        call.machine.sipManager.finishSession()
        call.machine.notificationManager?.sendNotification(
            user, "VIDEO_NORVIVEX_CALL_STOP_BUSY",
            ByteArray(0)
        )
        call.machine.registerMissedCall(user)
    }
}
