/*
 * Handles the local side cancelling a ringing incoming call. It refreshes the missed-call
 * notifications, sends a reject through the protocol handler, and then ends the SIP session.
 */
package com.norvivex.flex.features.individual_call.sip

import android.util.Log
import com.norvivex.flex.features.individual_call.sip.IndividualCallStateMachine.SessionIncomingCall

/**
 * Handler for [IIndividualCallStateMachine.CancelCall] event on [SessionIncomingCall].
 */
class IncomingCallCancelHandler(
        private val session: SessionIncomingCall) :
        (IIndividualCallStateMachine.CancelCall) -> Unit {

    override fun invoke(event: IIndividualCallStateMachine.CancelCall) {
        Log.d(IndividualCallStateMachine.TAG, "SessionIncomingCall CancelCall event")
        session.machine.updateMissedCallsNotifications()
        session.machine.individualCallFeature.use(IncomingCallRejectFeature)
        // finishSession runs last, only after the reject has been issued through the feature.
        session.machine.sipManager.finishSession()
    }
}
