/*
 * Handles the caller cancelling an outgoing call. It sends the cancel through the protocol
 * handler, finishes the SIP session, and then records the call as missed in UAJ.
 */
package com.norvivex.flex.features.individual_call.sip

import android.util.Log
import com.norvivex.flex.features.individual_call.sip.IndividualCallStateMachine.SessionOutgoingCall
import com.norvivex.flex.features.uaj.UAIndividualCallMissed

/**
 * Handler for [IIndividualCallStateMachine.CancelCall] event on [SessionOutgoingCall].
 */
class OutgoingCallCancelHandler(
        private val session: SessionOutgoingCall) :
        (IIndividualCallStateMachine.CancelCall) -> Unit {

    override fun invoke(event: IIndividualCallStateMachine.CancelCall) {
        Log.i(IndividualCallStateMachine.TAG, "SessionOutgoingCall CancelCall event")
        session.machine.individualCallFeature.use(OutgoingCallCancelFeature)
        session.machine.sipManager.finishSession()
        // The missed-call entry is registered after finishSession, on the session object this
        // handler was constructed with.
        session.registerInUAJ(UAIndividualCallMissed())
    }
}
