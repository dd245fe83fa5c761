/*
 * Wires the init session: an outgoing-call event moves to an outgoing session, and an
 * incoming-call event moves to incoming ringing, each keeping its direct flag.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.utils.state_mashine.SessionState

class SessionStateInit(
    private val impl: FdxCallStateMachineImpl,
) : (SessionState) -> Unit {

    override fun invoke(state: SessionState) {
        // Entering init triggers no action.
        state.onSet {}

        state.event(FdxCallStateMachine.EventOutgoingCall::class) {
            impl.d {
                "init OC users=${it.users} direct=${it.direct}"
            }
            impl.sipManager.state(impl.SessionOutgoingCall(it.users, it.direct))
        }

        state.event(FdxCallStateMachine.EventIncomingCall::class) {
            impl.d {
                "init IR user=${it.user} direct=${it.direct}"
            }
            impl.sipManager.state(impl.SessionIncomingRinging(it.user, it.direct))
        }

        state.event(FdxCallStateMachine.EventRinging::class) {
            impl.d {
                "init R user=${it.user}"
            }
            // A ringing event starts no session here; the FDX call from that user is cancelled and
            // the state is not changed.
            impl.handler.cancelFdxCall(it.user)
        }
    }
}
