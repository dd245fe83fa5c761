/*
 * A GSM call ends the outgoing ringing session whatever the event's user, sends the plain stop
 * notification and registers a missed call.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

class SessionOutgoingRingingGsmCallListener(private val ringing: TTVideoCallStateMachine.SessionOutgoingRinging):
    ((ITTVideoCallStateMachine.EventGsmCall) -> Unit) {
    override fun invoke(it: ITTVideoCallStateMachine.EventGsmCall) {
        ringing.machine.sipManager.finishSession()
        ringing.machine.notificationManager?.sendNotification(
            ringing.user, "VIDEO_NORVIVEX_CALL_STOP", ByteArray(0)
        )
        ringing.machine.registerMissedCall(ringing.user)
    }
}
