/*
 * Runs when the incoming-call state is entered. It fills the call object with the caller, INCOMING
 * direction, REQUESTED state and the direct flag, and emits REQUESTED. It then either accepts the
 * call automatically or rings the user.
 */
package com.norvivex.flex.features.individual_call.sip

import android.util.Log

import com.norvivex.flex.features.individual_call.model.IndividualCallObject
import com.norvivex.flex.service.model.User

internal class IncomingCallSetup(
        private val session: IndividualCallStateMachine.SessionIncomingCall,
        private val calledUser: User,
        private val direct: Boolean) : () -> Unit {
    override fun invoke() {
        Log.d(IndividualCallStateMachine.TAG, "SessionIncomingCall onSet")

        session.call.user = calledUser
        session.call.direction = IndividualCallObject.CallDirection.INCOMING
        session.call.state = IndividualCallObject.CallState.REQUESTED
        session.call.isDirectCall = direct

        session.machine.callState.onNext(IndividualCallObject.CallState.REQUESTED)
        // A direct call skips the dialog: it is accepted and the machine moves straight to
        // SessionActiveCall with the same call object. Otherwise the incoming dialog is shown and
        // the device vibrates.
        if (direct) {
            session.machine.individualCallFeature.use(AcceptCallAction)
            session.machine.sipManager.state(session.machine.SessionActiveCall(session.call, false))
        } else {
            session.machine.individualCallFeature.use { feature -> feature.callDialogPresenter.showCallIn(calledUser) }
            session.machine.interactor.vibrate()
        }
    }
}
