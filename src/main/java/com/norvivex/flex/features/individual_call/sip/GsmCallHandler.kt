/*
 * Ends an active call on a GsmCall event. It refreshes missed-call notifications, cancels through
 * GsmCancelAction, then finishes the SIP session, in the same order as CancelCallHandler.
 */
package com.norvivex.flex.features.individual_call.sip

import android.util.Log

internal class GsmCallHandler(private val session: IndividualCallStateMachine.SessionActiveCall) : (IIndividualCallStateMachine.GsmCall) -> Unit {
    override fun invoke(event: IIndividualCallStateMachine.GsmCall) {
        Log.d(IndividualCallStateMachine.TAG, "SessionActiveCall GsmCall event")
        session.machine.updateMissedCallsNotifications()
        session.machine.individualCallFeature.use(GsmCancelAction)
        session.machine.sipManager.finishSession()
    }
}
