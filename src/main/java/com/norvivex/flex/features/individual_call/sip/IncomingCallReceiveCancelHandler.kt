/*
 * Handles the remote side cancelling a ringing incoming call. Because the caller has already
 * cancelled, no reject is sent; the session is finished and the missed-call notifications are
 * refreshed.
 */
package com.norvivex.flex.features.individual_call.sip

import android.util.Log
import com.norvivex.flex.features.individual_call.sip.IndividualCallStateMachine.SessionIncomingCall

/**
 * Handler for [IIndividualCallStateMachine.ReceiveCancelCall] event on [SessionIncomingCall].
 */
class IncomingCallReceiveCancelHandler(
        private val session: SessionIncomingCall) :
        (IIndividualCallStateMachine.ReceiveCancelCall) -> Unit {

    override fun invoke(event: IIndividualCallStateMachine.ReceiveCancelCall) {
        Log.d(IndividualCallStateMachine.TAG, "SessionIncomingCall ReceiveCancelCall event")
        // Unlike the local cancel path, finishSession runs here before the notifications are
        // refreshed.
        session.machine.sipManager.finishSession()
        session.machine.updateMissedCallsNotifications()
    }
}
