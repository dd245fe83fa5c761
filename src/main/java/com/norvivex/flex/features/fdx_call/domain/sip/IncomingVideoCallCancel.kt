/*
 * Reacts to a video incoming-call event by having the FDX state machine's handler cancel the
 * incoming video call from that event's user, passing nothing else from the event along.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.features.video_call_norvivex.sip.ITTVideoCallStateMachine

class IncomingVideoCallCancel(
    private val impl: FdxCallStateMachineImpl
) : (ITTVideoCallStateMachine.EventIncomingCall) -> Unit {

    override fun invoke(it: ITTVideoCallStateMachine.EventIncomingCall) {
        impl.handler.cancelIncomingVideoCall(it.user)
    }
}
