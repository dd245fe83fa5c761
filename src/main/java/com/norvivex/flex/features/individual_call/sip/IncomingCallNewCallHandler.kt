/*
 * Reacts to a new call request that arrives while an incoming call is already ringing. A request
 * naming a different user triggers a reject through the protocol handler, and the session itself
 * is left unchanged.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.individual_call.sip.IndividualCallStateMachine.SessionIncomingCall
import com.norvivex.flex.service.model.User

/**
 * Handler for [IIndividualCallStateMachine.ReceiveNewCall] event on [SessionIncomingCall].
 */
class IncomingCallNewCallHandler(
        private val session: SessionIncomingCall,
        private val calledUser: User) :
        (IIndividualCallStateMachine.ReceiveNewCall) -> Unit {

    override fun invoke(event: IIndividualCallStateMachine.ReceiveNewCall) {
        // The users are compared with equals. For example, if A is ringing, another request from A
        // does nothing and a request from B causes a reject.
        if (calledUser != event.calledUser)
            session.machine.individualCallFeature.use(IncomingCallRejectOnNewCallFeature)
    }
}
