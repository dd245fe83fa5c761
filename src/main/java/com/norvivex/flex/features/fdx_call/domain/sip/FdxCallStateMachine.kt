/*
 * Declares the contract of a call state machine built on SessionEvent and SessionState. Callers
 * push events through fire or the named fire methods, and observers follow the resulting states
 * through currentStateObservable. The handler and listener are exposed on the same object.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.state_mashine.SessionEvent
import com.norvivex.flex.utils.state_mashine.SessionState

import io.reactivex.Observable

interface FdxCallStateMachine {

    class EventIncomingCall(val user: User, val direct: Boolean = false) : SessionEvent
    /**
     * Holds a list of users, so one outgoing call can address several at once; direct defaults to
     * false.
     */
    class EventOutgoingCall(val users: List<User>, val direct: Boolean = false) : SessionEvent
    /**
     * The user may be null to stop without naming anyone; busy defaults to false.
     */
    class EventStop(val user: User?, val busy: Boolean = false) : SessionEvent
    class EventStopRinging(val user: User) : SessionEvent
    class EventRinging(val user: User) : SessionEvent
    class EventAccept(val user: User?) : SessionEvent
    class EventChannelPrepared(val user: User?) : SessionEvent
    class EventPing(val user: User) : SessionEvent
    /**
     * Carries no data.
     */
    class EventRestoreCall : SessionEvent
    class EventUpdateActiveUsers(val users: List<User>) : SessionEvent
    class EventSendPttOn : SessionEvent
    class EventSendPttOff : SessionEvent
    class EventRecvPttOn(val user: User) : SessionEvent
    class EventRecvPttOff(val user: User) : SessionEvent
    class EventGsmCall : SessionEvent
    class EventEmergencyCall : SessionEvent

    val handler: FdxSipHandler
    val listener: FdxCallSipListener

    val currentStateObservable: Observable<SessionState>
    /**
     * Accepts any SessionEvent; the named methods below take the same arguments as the event
     * classes above.
     */
    fun fire(event: SessionEvent)

    fun fireIncomingCall(user: User, direct: Boolean)
    fun fireOutgoingCall(users: List<User>, direct: Boolean)
    fun fireStopEvent(user: User? = null, busy: Boolean = false)
    fun fireStopRingingEvent(user: User)
    fun fireRinging(user: User)
    fun fireAcceptEvent(user: User?)
    fun firePing(user: User)
    fun fireUpdateActiveUsersEvent(users: List<User>)
    fun fireSendPttOnEvent()
    fun fireSendPttOffEvent()
    fun fireReceivePttOnEvent(user: User)
    fun fireReceivePttOffEvent(user: User)
    fun fireChannelPreparedEvent(receiver: User)
    fun fireIncomingAcceptEvent(caller: User, direct: Boolean)
    fun fireGsmCall()
    fun fireEmergencyCall()

    /**
     * Takes no arguments, unlike fireStopEvent, which takes an optional user and busy flag.
     */
    fun stop()
}
