/*
 * Handles a prepared channel while an outgoing call rings. For this session's user, or an event
 * with no user, it sends a PttRequest with start set over TCP and then moves the SIP manager to a
 * SessionStarted state.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.service.NorvivexProtocol

class SessionOutgoingRingingChannelPreparedListener(private val ringing: TTVideoCallStateMachine.SessionOutgoingRinging):
    ((ITTVideoCallStateMachine.EventChannelPrepared) -> Unit) {
    override fun invoke(it: ITTVideoCallStateMachine.EventChannelPrepared) {
        // An event without a user applies to this session's user
        if ((it.user ?: ringing.user) == ringing.user) {
            ringing.machine.mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.PttRequest,
                NorvivexProto.PttRequest.newBuilder().setStart(true))
            // The session is named by roomName and built with true, where the incoming listener
            // uses incomingSessionName and false.
            ringing.machine.sipManager.state(
                ringing.machine.SessionStarted(
                    ringing.roomName(ringing.user),
                    ringing.user, true
                )
            )
        }
    }
}
