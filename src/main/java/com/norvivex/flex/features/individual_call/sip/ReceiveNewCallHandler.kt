/*
 * During an active call, a new call from a different user is rejected; a repeated request from the
 * current peer does nothing.
 */
package com.norvivex.flex.features.individual_call.sip

internal class ReceiveNewCallHandler(val session: IndividualCallStateMachine.SessionActiveCall) : (IIndividualCallStateMachine.ReceiveNewCall) -> Unit {
    override fun invoke(event: IIndividualCallStateMachine.ReceiveNewCall) {
        if (session.call.user != event.calledUser) {
            session.machine.individualCallFeature.use(RejectCallAction)
        }
    }
}
