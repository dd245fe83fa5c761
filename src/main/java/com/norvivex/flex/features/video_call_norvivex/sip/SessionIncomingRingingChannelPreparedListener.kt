/*
 * Handles a prepared channel while an incoming call rings. For this session's user, or an event
 * with no user, it sends a PttRequest with start set over TCP and then switches the SIP manager to
 * a SessionStarted state.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.service.NorvivexProtocol

class SessionIncomingRingingChannelPreparedListener(private val ringing: TTVideoCallStateMachine.SessionIncomingRinging):
    ((ITTVideoCallStateMachine.EventChannelPrepared) -> Unit) {
    override fun invoke(it: ITTVideoCallStateMachine.EventChannelPrepared) {
        // An event without a user applies to this session's user
        if ((it.user ?: ringing.user) == ringing.user) {
            ringing.machine.mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.PttRequest,
                NorvivexProto.PttRequest.newBuilder().setStart(true))
            // The session is named by incomingSessionName and built with false, where the outgoing
            // listener uses roomName and true.
            ringing.machine.sipManager.state(
                ringing.machine.SessionStarted(
                    ringing.incomingSessionName(ringing.user),
                    ringing.user, false
                )
            )
        }
    }
}
