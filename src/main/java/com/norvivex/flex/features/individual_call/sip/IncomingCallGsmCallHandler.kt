/*
 * Handles a GSM call that arrives while a SIP call is ringing. It refreshes the missed-call
 * notifications, rejects the SIP call, and finishes the session.
 */
package com.norvivex.flex.features.individual_call.sip

import android.util.Log
import com.norvivex.flex.features.individual_call.sip.IndividualCallStateMachine.SessionIncomingCall

/**
 * Handler for [IIndividualCallStateMachine.GsmCall] event on [SessionIncomingCall].
 */
class IncomingCallGsmCallHandler(
        private val session: SessionIncomingCall) :
        (IIndividualCallStateMachine.GsmCall) -> Unit {

    override fun invoke(event: IIndividualCallStateMachine.GsmCall) {
        Log.d(IndividualCallStateMachine.TAG, "SessionIncomingCall GsmCall event")
        session.machine.updateMissedCallsNotifications()
        // This feature calls the same rejectCall as IncomingCallRejectFeature, so the protocol
        // effect matches the local cancel path.
        session.machine.individualCallFeature.use(IncomingCallRejectOnGsmFeature)
        session.machine.sipManager.finishSession()
    }
}
