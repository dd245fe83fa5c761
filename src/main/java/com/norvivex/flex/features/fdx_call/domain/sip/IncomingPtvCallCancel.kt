/*
 * Reacts to a PTV incoming-call event by having the FDX state machine's handler cancel the PTV
 * call from that event's user, so the PTV call does not continue alongside FDX.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.features.ptv_norvivex.sip.ITTPtvStateMachine

class IncomingPtvCallCancel(
    private val impl: FdxCallStateMachineImpl
) : (ITTPtvStateMachine.EventIncomingCall) -> Unit {

    override fun invoke(it: ITTPtvStateMachine.EventIncomingCall) {
        impl.handler.cancelPtvCall(it.user)
    }
}
