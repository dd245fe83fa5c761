/*
 * Handles the called side cancelling an outgoing call. The dialog is told the target declined, the
 * session is finished, and the call is registered in UAJ as missed.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.individual_call.sip.IndividualCallStateMachine.SessionOutgoingCall
import com.norvivex.flex.features.uaj.UAIndividualCallMissed

/**
 * Handler for [IIndividualCallStateMachine.ReceiveCancelCall] event on [SessionOutgoingCall].
 */
class OutgoingCallReceiveCancelHandler(
        private val session: SessionOutgoingCall) :
        (IIndividualCallStateMachine.ReceiveCancelCall) -> Unit {

    override fun invoke(event: IIndividualCallStateMachine.ReceiveCancelCall) {
        // Only a UI notice is given here and no protocol cancel is sent, because the cancel came
        // from the remote side.
        session.machine.individualCallFeature.use(OutgoingCallDeclineFeature)
        session.machine.sipManager.finishSession()
        session.registerInUAJ(UAIndividualCallMissed())
    }
}
