/*
 * Entry action of the incoming-ringing session. A direct call is reported as ringing and then
 * received at once. Any other call is reported as ringing, announced to the SIP listener unless
 * skip is set, and guarded by a ping watchdog that cancels the ringing when pings stop.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.common.log.Logger

import java.util.concurrent.TimeUnit

class SessionIncomingRingingOnSet(
    private val ringing: FdxCallStateMachineImpl.SessionIncomingRinging,
    private val impl: FdxCallStateMachineImpl,
) : () -> Unit {
    override fun invoke() {
        impl.d { "IR onSet callerId=${ringing.caller.id} direct=${ringing.direct}" }
        // Direct calls arm no ping watchdog, so they cannot be cancelled by a ping timeout.
        if (ringing.direct) {
            impl.handler.ringing(ringing.caller)
            impl.handler.receiveCall(ringing.caller)
        } else {
            impl.handler.ringing(ringing.caller)
            // Setting skip suppresses only the listener notification; ringing and the ping timeout
            // still apply.
            if (!ringing.skip) impl.sipListener.incomingCall(ringing.caller)
            // The caller must keep pinging; without a ping within 5 seconds the ringing is cancelled.
            ringing.timeout(5, TimeUnit.SECONDS, FdxCallStateMachine.EventPing::class, fun(it: FdxCallStateMachine.EventPing) {
                Logger.v { "IR EventPing ok" }
            }, {
                impl.d {
                    "IR EventPing canceled by timeout callerId=${ringing.caller.id}"
                }
                ringing.cancelIncomingRingingByPingTimeout(ringing.caller)
            })
        }
    }
}
