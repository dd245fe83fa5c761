/*
 * Handles the peer's cancel during an active call. The SIP session is finished first, then
 * missed-call notifications are refreshed; no cancel is sent through the protocol handler.
 */
package com.norvivex.flex.features.individual_call.sip

import android.util.Log

internal class ReceiveCancelCallHandler(val session: IndividualCallStateMachine.SessionActiveCall) : (IIndividualCallStateMachine.ReceiveCancelCall) -> Unit {
    override fun invoke(event: IIndividualCallStateMachine.ReceiveCancelCall) {
        Log.d(IndividualCallStateMachine.TAG, "SessionActiveCall ReceiveCancelCall event")
        session.machine.sipManager.finishSession()
        session.machine.updateMissedCallsNotifications()
    }
}
