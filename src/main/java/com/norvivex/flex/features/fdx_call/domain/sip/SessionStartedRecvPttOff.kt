/*
 * Forwards a received PTT-off event, with the sending user, to the SIP listener, without logging
 * or checking state.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine.EventRecvPttOff

internal class SessionStartedRecvPttOff(
        private val started: FdxCallStateMachineImpl.SessionStarted
) : (EventRecvPttOff) -> Unit {

    override fun invoke(it: EventRecvPttOff) {
        started.machine.sipListener.onPttOff(it.user)
    }
}
