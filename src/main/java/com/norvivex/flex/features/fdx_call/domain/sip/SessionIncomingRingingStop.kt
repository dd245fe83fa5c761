/*
 * Stop handler for the incoming-ringing session.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

class SessionIncomingRingingStop(
    private val ringing: FdxCallStateMachineImpl.SessionIncomingRinging,
    private val impl: FdxCallStateMachineImpl,
) : (FdxCallStateMachine.EventStop) -> Unit {
    override fun invoke(it: FdxCallStateMachine.EventStop) {
        impl.d { "IR eventStop user=${it.user?.id} caller=${ringing.caller.id}" }
        // A null user means an untargeted stop, and the ringing is cancelled; a stop aimed at a
        // different user leaves this ringing untouched.
        if (it.user == null || it.user == ringing.caller) {
            ringing.cancelIncomingRinging(ringing.caller)
        }
    }
}
