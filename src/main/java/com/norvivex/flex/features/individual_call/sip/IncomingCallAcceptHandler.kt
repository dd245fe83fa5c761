/*
 * Handles the user accepting a ringing incoming call. It first runs the accept action on the call
 * feature, then moves the SIP manager to a SessionActiveCall that carries the same call object, so
 * the active session continues the call that rang.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.individual_call.sip.IndividualCallStateMachine.SessionIncomingCall

/**
 * Handler for [IIndividualCallStateMachine.AcceptCall] event on [SessionIncomingCall].
 */
class IncomingCallAcceptHandler(
        private val session: SessionIncomingCall) :
        (IIndividualCallStateMachine.AcceptCall) -> Unit {

    override fun invoke(event: IIndividualCallStateMachine.AcceptCall) {
        session.machine.individualCallFeature.use(IncomingCallAcceptFeature)

        session.machine.sipManager.state(session.machine.SessionActiveCall(session.call, false))
    }
}
