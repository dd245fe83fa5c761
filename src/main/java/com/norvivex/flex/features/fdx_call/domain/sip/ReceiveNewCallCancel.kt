/*
 * Reacts to an individual-call new-call event by cancelling the individual call through the FDX
 * handler; the event's contents are ignored.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine

class ReceiveNewCallCancel(
    private val impl: FdxCallStateMachineImpl
) : (IIndividualCallStateMachine.ReceiveNewCall) -> Unit {
    override fun invoke(it: IIndividualCallStateMachine.ReceiveNewCall) {
        impl.handler.cancelIndividualCall()
    }
}
