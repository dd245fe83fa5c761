/*
 * Handles a local CancelCall during an active call. It refreshes missed-call notifications,
 * cancels through the protocol handler, then finishes the SIP session.
 */
package com.norvivex.flex.features.individual_call.sip

import android.util.Log

internal class CancelCallHandler(private val session: IndividualCallStateMachine.SessionActiveCall) : (IIndividualCallStateMachine.CancelCall) -> Unit {
    override fun invoke(event: IIndividualCallStateMachine.CancelCall) {
        Log.d(IndividualCallStateMachine.TAG, "SessionActiveCall CancelCall event")
        session.machine.updateMissedCallsNotifications()
        session.machine.individualCallFeature.use(SessionCancelAction)
        session.machine.sipManager.finishSession()
    }
}
