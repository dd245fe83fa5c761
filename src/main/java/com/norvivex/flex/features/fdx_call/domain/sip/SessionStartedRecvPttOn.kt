/*
 * Forwards a received PTT-on event, with the sending user, to the SIP listener, without logging or
 * checking state.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine.EventRecvPttOn

internal class SessionStartedRecvPttOn(
        private val started: FdxCallStateMachineImpl.SessionStarted
) : (EventRecvPttOn) -> Unit {

    override fun invoke(it: EventRecvPttOn) {
        started.machine.sipListener.onPttOn(it.user)
    }
}
