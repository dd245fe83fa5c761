/*
 * Answers an incoming video call while this session is busy. The caller gets
 * VIDEO_NORVIVEX_CALL_STOP_BUSY with an empty payload, and missed-call notifications are
 * refreshed; no notification is sent when notificationManager is null.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.video_call_norvivex.sip.ITTVideoCallStateMachine

internal class IncomingCallBusyHandler(private val state: IndividualCallStateMachine.BaseSessionState) : (ITTVideoCallStateMachine.EventIncomingCall) -> Unit {
    override fun invoke(event: ITTVideoCallStateMachine.EventIncomingCall) {
        state.machine.notificationManager?.sendNotification(event.user, "VIDEO_NORVIVEX_CALL_STOP_BUSY", ByteArray(0))
        state.machine.updateMissedCallsNotifications()
    }
}
