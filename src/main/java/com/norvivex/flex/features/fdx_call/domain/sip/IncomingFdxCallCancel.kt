/*
 * Reacts to an FDX incoming-call event by having the state machine's handler cancel the FDX call
 * from that event's user.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

class IncomingFdxCallCancel(
    private val impl: FdxCallStateMachineImpl
) : (FdxCallStateMachine.EventIncomingCall) -> Unit {
    override fun invoke(it: FdxCallStateMachine.EventIncomingCall) {
        impl.handler.cancelFdxCall(it.user)
    }
}
