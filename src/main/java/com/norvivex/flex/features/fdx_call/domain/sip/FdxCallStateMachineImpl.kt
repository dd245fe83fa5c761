package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine.EventAccept
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine.EventChannelPrepared
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine.EventEmergencyCall
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine.EventGsmCall
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine.EventRinging
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine.EventStop
import com.norvivex.flex.service.model.User

/**
 * Builds the per-session handlers that sipManager runs on entering a session state and on each
 * event in it.
 */
class FdxCallStateMachineImpl(
    private val sipManager: SipManager,
    private val handler: FdxSipHandler,
    private val sipListener: SipListener,
    private val currentUser: User,
) {

    /**
     * Messages are lambdas, so each string is built only when it is invoked.
     */
    private fun d(message: () -> String) = Log.d<FdxCallStateMachine>(message)

    // Session.OutgoingCall
    inner class SessionOutgoingCall(val receivers: List<User>, val direct: Boolean) {

        inner class OnSetLog() : () -> String {
            override fun invoke() = "OC onSet direct=$direct"
        }

        inner class OnSetHandler() : () -> Unit {
            override fun invoke() {
                d(OnSetLog())

                if (direct) {
                    sipListener.initiateOutgoingCall(receivers, direct)
                    // Direct calls pass true to callTo; group calls use its default.
                    handler.callTo(receivers, true)
                } else {
                    d(OnSetReceiversLog())
                    sipListener.initiateOutgoingCall(receivers, direct)
                    handler.callTo(receivers)
                }
            }
        }

        inner class OnSetReceiversLog() : () -> String {
            override fun invoke() = "OC onSet receivers=${receivers.map { it.id }}"
        }

        // Each call returns a fresh handler bound to this session's receivers and direct flag.
        fun onSet() = OnSetHandler()

        inner class RingingLog(private val event: EventRinging) : () -> String {
            override fun invoke() = "OC EventRinging allowed=${receivers.contains(event.user)}"
        }

        inner class RingingHandler() : (EventRinging) -> Unit {
            override fun invoke(event: EventRinging) {
                d(RingingLog(event))

                val receiversIds = receivers.map { it.id }

                // Receivers are matched by id, so a ringing event from a user outside the
                // receivers leaves the state unchanged.
                if (receiversIds.contains(event.user.id)) {
                    sipManager.state(SessionOutgoingRinging(activeReceivers, direct))
                }

                // TODO How to handle the case if someone other rings
            }
        }

        fun ringing() = RingingHandler()

        inner class RingingTimeoutLog : () -> String {
            override fun invoke() = "OC EventRinging cancel by timeout"
        }

        // On no answer the call is cancelled for every receiver, the session is finished, and a
        // missed call is then recorded for all receivers.
        inner class RingingTimeoutHandler() : () -> Unit {
            override fun invoke() {
                d(RingingTimeoutLog())

                handler.cancelFdxCall(receivers)
                sipListener.noAnswerOutgoingCall(receivers)
                sipManager.finishSession()

                sipListener.registerMissedCall(receivers)
            }
        }

        inner class StopLog(private val event: EventStop) : () -> String {
            override fun invoke() = "OC EventStop by user=${event.user?.id} busy=${event.busy}"
        }

        // The call is reported rejected whoever stopped it; the user and the busy flag are only
        // logged.
        fun stop() = { event: EventStop ->
            d(StopLog(event))

            sipListener.rejectOutgoingCall(receivers)
            sipListener.updateMissedCallsNotifications()

            sipManager.finishSession()
        }
    }

    // Session.OutgoingRinging
    inner class SessionOutgoingRinging(private val receivers: List<User>, private val direct: Boolean)

    // State.SessionIncomingRinging
    inner class SessionIncomingRinging(private val caller: User, private val direct: Boolean) {

        private var isCallAccepted = false
        private var isChannelPrepared = false

        inner class AcceptLog(private val event: EventAccept) : () -> String {
            override fun invoke() =
                "IR EventAccept user=${event.user?.id} caller=${caller.id} isAccepted=$isCallAccepted isChannelPrepared=$isChannelPrepared"
        }

        inner class AcceptedWithoutUserLog : () -> String {
            override fun invoke() = "IR EventAccept without user"
        }

        inner class AcceptedByCallerLog : () -> String {
            override fun invoke() = "IR EventAccept by caller"
        }

        inner class AcceptHandler : (EventAccept) -> Unit {
            override fun invoke(event: EventAccept) {
                d(AcceptLog(event))

                if (direct) {
                    // In a direct call an accept with no user counts as coming from the caller,
                    // and an accept from anyone else is ignored.
                    if ((event.user ?: caller) == caller) {
                        handler.receiveCall(caller)
                    }
                } else {
                    if (event.user == null) {
                        // There is no information about specific receiver

                        d(AcceptedWithoutUserLog())

                        isCallAccepted = true

                        handler.receiveCall(caller)

                        // Accept and channel-prepared may arrive in either order, and the session
                        // starts only once both have been seen. The state check keeps an already
                        // started session from being set again.
                        if (isChannelPrepared && sipManager.currentState() !is SessionStarted) {
                            // The channel was prepared before the accept arrived
                            sipManager.state(SessionStarted(listOf(caller), false, direct))
                        }
                    } else if (event.user == caller) {
                        d(AcceptedByCallerLog())

                        // An accept naming the caller only records the acceptance; it neither
                        // receives the call nor starts the session.
                        isCallAccepted = true
                    }
                }
            }
        }

        fun accept() = AcceptHandler()

        inner class ChannelPreparedLog(private val event: EventChannelPrepared) : () -> String {
            override fun invoke() = "IR EventChannelPrepared user=${event.user?.id} isCallAccepted=$isCallAccepted"
        }

        inner class ChannelPreparedUserLog(private val event: EventChannelPrepared) : () -> String {
            override fun invoke() = "IR EventChannelPrepared user=${event.user?.id}"
        }

        inner class ChannelPreparedToSessionStartedLog : () -> String {
            override fun invoke() = "IR EventChannelPrepared to SS"
        }

        inner class ChannelPreparedHandler : (EventChannelPrepared) -> Unit {
            override fun invoke(event: EventChannelPrepared) {
                d(ChannelPreparedLog(event))

                if (direct) {
                    if ((event.user ?: caller) == caller) {
                        d(ChannelPreparedUserLog(event))

                        sipManager.state(SessionStarted(listOf(caller), false, direct))
                    }
                } else {
                    // In a group call a prepared channel starts the session only if the accept
                    // came first; otherwise the accept branch starts it later.
                    if ((event.user ?: caller) == caller && isCallAccepted) {
                        d(ChannelPreparedToSessionStartedLog())

                        sipManager.state(SessionStarted(listOf(caller), false, direct))
                    }

                    // Remembered so that a later accept can start the session
                    isChannelPrepared = true
                }
            }
        }

        fun channelPrepared() = ChannelPreparedHandler()

        inner class AcceptTimeoutLog() : () -> String {
            override fun invoke() = "IR EventAccept canceled by timeout callerId=${caller.id}"
        }

        inner class AcceptTimeoutHandler() : () -> Unit {
            override fun invoke() {
                d(AcceptTimeoutLog())

                cancelIncomingRingingByTimeout(caller)
            }
        }

        fun acceptTimeout() = AcceptTimeoutHandler()

        inner class RingingTimeoutHandler() : () -> Unit {
            override fun invoke() {
            }
        }

        fun ringingTimeout() = RingingTimeoutHandler()

        inner class GsmCallLog: () -> String {
            override fun invoke() = "IR EventGsmCall"
        }

        inner class GsmCallHandler : (EventGsmCall) -> Unit {
            override fun invoke(event: EventGsmCall) {
                d(GsmCallLog())

                // A GSM call ends the incoming session and reports it as rejected by the current
                // user.
                sipManager.finishSession()
                handler.rejectFdxCall(caller, true)
                sipListener.rejectIncomingCall(currentUser)
                sipListener.updateMissedCallsNotifications()
            }
        }

        fun gsmCall() = GsmCallHandler()

        /**
         * An emergency call cancels the incoming ringing from this caller.
         */
        fun emergencyCall() = { _: EventEmergencyCall ->
            d { "IR EventEmergencyCall" }

            cancelIncomingRinging(caller)
        }
    }
}
