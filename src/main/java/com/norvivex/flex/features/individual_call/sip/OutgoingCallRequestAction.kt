/*
 * Starts an outgoing call. It fills the session's call object with the target user, the OUTGOING
 * direction, the REQUESTED state and the direct flag, and publishes REQUESTED on the machine's
 * call state stream. It then shows the outgoing dialog and sends the call request. If the
 * 30-second timeout fires, its action posts the request-timeout string to the dialog's notify
 * subject and calls onRejectCall on the dialog presenter.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.R
import com.norvivex.flex.features.individual_call.model.IndividualCallObject
import com.norvivex.flex.features.individual_call.sip.IndividualCallStateMachine.SessionOutgoingCall
import com.norvivex.flex.service.model.User
import java.util.concurrent.TimeUnit

/**
 * Starting action of [SessionOutgoingCall]: fills the call, sends the call request
 * and waits for [IIndividualCallStateMachine.SendCallRequest] with a timeout.
 */
class OutgoingCallRequestAction(
        val session: SessionOutgoingCall,
        private val calledUser: User,
        private val direct: Boolean) :
        () -> Unit {

    override fun invoke() {
        // The fields are set before REQUESTED is emitted, so the call object already matches the
        // state being published.
        session.call.user = calledUser
        session.call.direction = IndividualCallObject.CallDirection.OUTGOING
        session.call.state = IndividualCallObject.CallState.REQUESTED
        session.call.isDirectCall = direct
        session.machine.callState.onNext(IndividualCallObject.CallState.REQUESTED)

        session.machine.individualCallFeature.use { callFeature ->
            callFeature.callDialogPresenter.showCallOut(calledUser, direct)
            callFeature.callProtocolHandler.sendCall(direct, calledUser)

            // The timeout is armed only after sendCall and inside the use block, so its action
            // works on the same callFeature instance.
            session.timeout(30L, TimeUnit.SECONDS, IIndividualCallStateMachine.SendCallRequest::class, null, {
                callFeature.callDialogPresenter.notifySubject.onNext(R.string.individual_call_request_timeout)
                callFeature.callDialogPresenter.onRejectCall()
            })
        }
    }
}
