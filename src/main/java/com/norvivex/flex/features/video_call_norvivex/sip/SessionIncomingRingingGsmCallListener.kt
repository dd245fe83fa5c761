/*
 * A GSM call ends the ringing incoming session whatever user the event carries, sends the
 * busy-stop notification, and refreshes missed-call notifications rather than registering one.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

class SessionIncomingRingingGsmCallListener(private val ringing: TTVideoCallStateMachine.SessionIncomingRinging):
    ((ITTVideoCallStateMachine.EventGsmCall) -> Unit) {
    override fun invoke(it: ITTVideoCallStateMachine.EventGsmCall) {
        ringing.machine.sipManager.finishSession()
        ringing.machine.notificationManager?.sendNotification(
            ringing.user, "VIDEO_NORVIVEX_CALL_STOP_BUSY",
            ByteArray(0)
        )
        ringing.machine.updateMissedCallsNotifications()
    }
}
