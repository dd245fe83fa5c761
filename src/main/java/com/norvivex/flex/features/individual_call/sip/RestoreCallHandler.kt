/*
 * On EventRestoreCall, reopens the active-call screen and restarts the dialog timer, repeating the
 * UI steps of ActiveCallSetup without changing the call state or the pings.
 */
package com.norvivex.flex.features.individual_call.sip

internal class RestoreCallHandler(val session: IndividualCallStateMachine.SessionActiveCall) : (IIndividualCallStateMachine.EventRestoreCall) -> Unit {
    override fun invoke(event: IIndividualCallStateMachine.EventRestoreCall) {
        session.machine.individualCallFeature.use {
            session.machine.interactor.startCallActiveActivity(session.call)
            session.machine.interactor.startDialogTimer()
        }
    }
}
