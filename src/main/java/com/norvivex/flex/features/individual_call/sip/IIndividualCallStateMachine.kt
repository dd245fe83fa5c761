/*
 * Defines the SessionEvent types that drive the individual-call state machine: call setup in both
 * directions, local accept or cancel, remote cancellation, restore, and interruption by a cellular
 * call; only setup events carry a user or an answer code.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.state_mashine.SessionEvent

interface IIndividualCallStateMachine {
    class ReceiveNewCall(val calledUser: User, val direct: Boolean) : SessionEvent
    class ReceiveCallAnswer(val answer: Int) : SessionEvent

    class SendCallRequest(val calledUser: User) : SessionEvent
    class SendDirectRequest(val calledUser: User) : SessionEvent
    class EventPing : SessionEvent

    class AcceptCall : SessionEvent
    class CancelCall : SessionEvent

    class ReceiveCancelCall : SessionEvent

    class EventRestoreCall : SessionEvent
    class GsmCall : SessionEvent
}
