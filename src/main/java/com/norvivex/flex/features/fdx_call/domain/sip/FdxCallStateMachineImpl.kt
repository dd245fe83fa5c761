/*
 * Runs FDX call sessions as a set of state objects: outgoing call, outgoing ringing, incoming
 * ringing and started. It installs them on the shared sipManager one at a time. Most fire* methods
 * only wrap their arguments in an event and pass it to sipManager.fire. The state that is
 * currently set decides what happens next, through the handlers its init block registered. States
 * and their handlers move the call on by passing a new state instance to sipManager.state. Each
 * instance keeps its own receiver lists and flags, so that data does not carry over from one state
 * to the next. Construction registers a session-finished state under TAG, and stop() removes it
 * again.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.fdx_call.domain.repository.ConnectionRepository
import com.norvivex.flex.features.fdx_call.domain.repository.UserRepository
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachine.*
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine
import com.norvivex.flex.features.ptv_norvivex.sip.ITTPtvStateMachine
import com.norvivex.flex.features.video_call_norvivex.sip.ITTVideoCallStateMachine
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.state_mashine.SessionEvent
import com.norvivex.flex.utils.state_mashine.SessionState
import io.reactivex.Observable
import io.reactivex.Scheduler
import java.util.concurrent.TimeUnit

/**
 * All collaborators come in through the constructor. The inner state classes reach them through
 * the outer instance, so every state built here uses the same sipManager, handler and listener.
 */
class FdxCallStateMachineImpl(
    override val handler: FdxSipHandler,
    val sipManager: FdxCallSipManager,
    val sipListener: FdxCallSipListener,
    val connectionRepository: ConnectionRepository,
    val userRepository: UserRepository,
    val schedulerProvider: BaseSchedulerProvider
) : FdxCallStateMachine {

    companion object {
        /**
         * Built from the interface class, not this implementation. It is the key for both
         * addSessionFinishedState in init and removeSessionFinishedState in stop, so the two calls
         * always use the same key.
         */
        private val TAG = FdxCallStateMachine::class.java.simpleName

        /**
         * Public names of the FDX call signalling messages, one per kind of call event.
         */
        const val FDX_CALL = "FDX_NORVIVEX_INCOMING_CALL"
        const val FDX_CALL_DIRECT = "FDX_NORVIVEX_INCOMING_CALL_DIRECT"
        const val FDX_RINGING = "FDX_NORVIVEX_OUTGOING_RINGING"
        const val FDX_RINGING_STOP = "FDX_NORVIVEX_RINGING_STOP"
        const val FDX_CALL_STOP = "FDX_NORVIVEX_CALL_STOP"
        const val FDX_CALL_PING = "FDX_NORVIVEX_CALL_PING"
        const val FDX_PTT_ON = "FDX_NORVIVEX_PTT_ON"
        const val FDX_PTT_OFF = "FDX_NORVIVEX_PTT_OFF"
        const val FDX_CALL_START = "FDX_NORVIVEX_CALL_START"
        const val FDX_CALL_MISSED = "FDX_NORVIVEX_CALL_MISSED"
        const val FDX_CALL_STOP_BUSY = "FDX_NORVIVEX_CALL_STOP_BUSY"

        const val DYNAMIC_CHANNEL_NAME = "fdx call #"
        const val DEFAULT_CHANNEL_NAME = "<-no-name->"
        /**
         * SessionStarted waits this long for an EventPing before its ping timeout handler runs.
         */
        const val CALL_TIMEOUT_IN_SECONDS = 5L
        const val PING_INTERVAL_IN_SECONDS = 2L
        const val MIN_USER_COUNT = 2
        /**
         * Shared by the outgoing call, outgoing ringing and incoming ringing states as their wait
         * for EventRinging or EventAccept.
         */
        const val RINGING_TIMEOUT_IN_SECONDS = 30L
    }

    /**
     * Delegates to sipManager, so subscribers see every state set by the helpers and handlers
     * below.
     */
    override val currentStateObservable: Observable<SessionState>
        get() = sipManager.getCurrentStateObservable()

    override val listener: FdxCallSipListener
        get() = sipListener

    /**
     * Whatever the state does on entry comes from the onSet handler its init registered, here
     * OnSetHandler. This method only builds the state and hands it to sipManager.state.
     */
    internal fun setOutgoingCallState(
        users: List<User>,
        direct: Boolean = false
    ) {
        SessionOutgoingCall(
            receivers = users,
            direct = direct,
            timerScheduler = schedulerProvider.computation()
        ).apply {
            sipManager.state(this)
        }
    }

    internal fun setOutgoingRingingState(
        users: List<User>,
        direct: Boolean
    ) {
        SessionOutgoingRinging(
            receivers = users,
            direct = direct,
            timerScheduler = schedulerProvider.computation()
        ).apply {
            sipManager.state(this)
        }
    }

    /**
     * skip is always false here. Only fireIncomingAcceptEvent builds this state with skip = true.
     */
    internal fun setIncomingRingingState(
        user: User,
        direct: Boolean = false
    ) {
        SessionIncomingRinging(
            caller = user,
            direct = direct,
            skip = false,
            timerScheduler = schedulerProvider.computation()
        ).apply {
            sipManager.state(this)
        }
    }

    internal fun setStartedState(
        users: List<User>,
        isOutgoing: Boolean,
        direct: Boolean
    ) {
        SessionStarted(
            users = users,
            isOutgoing = isOutgoing,
            direct = direct,
            timerScheduler = schedulerProvider.computation()
        ).apply {
            sipManager.state(this)
        }
    }

    /**
     * Reads the repository on every call, so the id in log lines and the user passed to endCall
     * always reflect the repository at that moment.
     */
    private fun getCurrentUser(): User =
        userRepository.currentUser()

    internal val currentUser: User
        get() = getCurrentUser()

    override fun fire(event: SessionEvent) {
        sipManager.fire(event)
    }

    override fun fireStopRingingEvent(user: User) {
        sipManager.fire(EventStopRinging(user))
    }

    /**
     * user may be null; the handlers of each state decide what a null user means.
     */
    override fun fireStopEvent(user: User?, busy: Boolean) {
        sipManager.fire(EventStop(user, busy))
    }

    override fun fireOutgoingCall(
        receivers: List<User>,
        direct: Boolean
    ) {
        sipManager.fire(EventOutgoingCall(receivers, direct))
    }

    override fun fireIncomingCall(
        user: User,
        direct: Boolean
    ) {
        sipManager.fire(EventIncomingCall(user, direct))
    }

    /**
     * A null user is treated by SessionIncomingRinging as an accept by the local user.
     */
    override fun fireAcceptEvent(user: User?) {
        sipManager.fire(EventAccept(user))
    }

    override fun fireIncomingAcceptEvent(
        caller: User,
        direct: Boolean
    ) {
        // Enter the incoming ringing state without ringing, then accept right away
        sipManager.state(
            SessionIncomingRinging(
                caller = caller,
                direct = direct,
                skip = true
            )
        )
        // This must come after the state call, so the event reaches the AcceptHandler of the new
        // state. Because caller is passed rather than null, a non-direct call only sets
        // isCallAccepted here. The session then starts when EventChannelPrepared from the caller
        // arrives. A direct call calls handler.receiveCall(caller) at once.
        sipManager.fire(EventAccept(caller))
    }

    override fun fireChannelPreparedEvent(receiver: User) {
        sipManager.fire(EventChannelPrepared(receiver))
    }

    override fun fireRinging(user: User) {
        sipManager.fire(EventRinging(user))
    }

    override fun firePing(user: User) {
        sipManager.fire(EventPing(user))
    }

    override fun fireUpdateActiveUsersEvent(users: List<User>) {
        sipManager.fire(EventUpdateActiveUsers(users))
    }

    override fun fireReceivePttOnEvent(user: User) {
        sipManager.fire(EventRecvPttOn(user))
    }

    override fun fireReceivePttOffEvent(user: User) {
        sipManager.fire(EventRecvPttOff(user))
    }

    /**
     * The PTT send events carry no user; they act on the local side.
     */
    override fun fireSendPttOnEvent() {
        sipManager.fire(EventSendPttOn())
    }

    override fun fireSendPttOffEvent() {
        sipManager.fire(EventSendPttOff())
    }

    override fun fireGsmCall() {
        sipManager.fire(EventGsmCall())
    }

    override fun fireEmergencyCall() {
        sipManager.fire(EventEmergencyCall())
    }

    /**
     * listener and sipListener return the same object. The session is finished first, then the
     * handler and listener are told, and the missed call is registered last.
     */
    internal fun stopByGsmCall(users: List<User>) {
        sipManager.finishSession()
        handler.cancelFdxCall(users)
        sipListener.cancelOutgoingCall(users)
        listener.registerMissedCall(users)
    }

    /**
     * The session-finished state is removed before any finishSession call below. So it is no
     * longer registered with sipManager.sipManager when the active session is finished here.
     */
    override fun stop() {
        d { stopMessage() }
        sipManager.sipManager.removeSessionFinishedState(TAG)
        // Only these four state types trigger finishSession. Any other current state, or none,
        // leaves the session as it is.
        val state = sipManager.currentState()

        // Any active call session is finished when the state machine stops
        when (state) {
            is SessionOutgoingRinging -> {
                sipManager.finishSession()
            }
            is SessionStarted -> {
                sipManager.finishSession()
            }
            is SessionIncomingRinging -> {
                sipManager.finishSession()
            }
            is SessionOutgoingCall -> {
                sipManager.finishSession()
            }
        }
    }

    // Debug log prefixed with the current user's id
    fun d(
        msg: () -> String
    ) {
        Logger.d {
            with(StringBuilder()) {
                append("[")
                append(getCurrentUser().id)
                append("] ")
                append(msg())
                toString()
            }
        }
    }

    /**
     * Base of every session state. Each state it builds registers handlers for four kinds of
     * incoming call: ReceiveNewCall from the individual call machine, the FDX EventIncomingCall,
     * and the PTV and video EventIncomingCall types.
     */
    open inner class BaseSessionState(
        timerScheduler: Scheduler
    ) : SessionState(timerScheduler) {
        /**
         * Gives handler classes that only hold the state a way back to the owning machine.
         */
        val machine: FdxCallStateMachineImpl
            get() = this@FdxCallStateMachineImpl

        /**
         * A base-class init runs before the subclass init. So these four registrations always come
         * before the ones each concrete state adds.
         */
        init {
            event(
                eventType = IIndividualCallStateMachine.ReceiveNewCall::class,
                handler = receiveNewCallHandler(this)
            )
            event(
                eventType = EventIncomingCall::class,
                handler = incomingCallHandler(this)
            )
            event(
                eventType = ITTPtvStateMachine.EventIncomingCall::class,
                handler = ptvIncomingCallHandler(this)
            )
            event(
                eventType = ITTVideoCallStateMachine.EventIncomingCall::class,
                handler = videoIncomingCallHandler(this)
            )
        }
    }

    /**
     * First state of an outgoing call. It waits up to RINGING_TIMEOUT_IN_SECONDS for an
     * EventRinging from one of the receivers.
     */
    inner class SessionOutgoingCall(
        val receivers: List<User>,
        val direct: Boolean = false,
        timerScheduler: Scheduler = schedulerProvider.computation()
    ) : BaseSessionState(timerScheduler) {

        /**
         * A mutable copy, so removing users here leaves receivers as it was. The full list is
         * still used for cancel and no-answer notifications.
         */
        var activeReceivers: MutableList<User> = receivers.toMutableList()

        init {
            onSet(outgoingCallOnSet(this))

            // An EventRinging within 30 seconds goes to RingingHandler. Otherwise
            // RingingTimeoutHandler ends the call.
            timeout(
                timeout = RINGING_TIMEOUT_IN_SECONDS,
                timeUnit = TimeUnit.SECONDS,
                eventType = EventRinging::class,
                onEventHandler = outgoingCallTimeout(this),
                onTimeoutHandler = outgoingCallTimeoutCancel(this)
            )

            event(
                eventType = EventStop::class,
                handler = outgoingCallStop(this)
            )

            event(
                eventType = EventGsmCall::class,
                handler = outgoingCallGsmCall(this)
            )
        }

        /**
         * Example with receivers [A, B]. A rejects: activeReceivers becomes [B], then
         * rejectOutgoingCall(A) and registerMissedCall([A]). B is then busy: the list is empty, so
         * cancelOutgoingCall([A, B]) and finishSession run, then busyOutgoingCall(B) and
         * registerMissedCall([B]). A receiver that is not in the list removes nothing but still
         * gets the notifications. Once the list is empty, each further call repeats the cancel.
         */
        internal fun receiverCancelRinging(receiver: User, busy: Boolean) {
            d { outgoingCallReceiverCancelLog(this, receiver, busy) }
            activeReceivers.remove(receiver)
            if (activeReceivers.isEmpty()) {
                sipListener.cancelOutgoingCall(receivers)
                sipManager.finishSession()
            }
            if (busy) {
                sipListener.busyOutgoingCall(receiver)
            } else {
                sipListener.rejectOutgoingCall(receiver)
            }
            sipListener.registerMissedCall(listOf(receiver))
        }

        /**
         * The log and handler classes are function objects. Log objects are passed to d, and
         * handler objects are registered as callbacks by the factory methods near the end of the
         * class.
         */
        inner class OnSetLog() : () -> String {
            override fun invoke() = "OC onSet direct=$direct"
        }

        /**
         * Both branches call initiateOutgoingCall with the same arguments. They differ only in the
         * extra receivers log line and in calling handler.callTo with true for a direct call or
         * with its default for a non-direct one.
         */
        inner class OnSetHandler() : () -> Unit {
            override fun invoke() {
                d(OnSetLog())

                if (direct) {
                    sipListener.initiateOutgoingCall(receivers, direct)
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

        /**
         * The log uses receivers.contains, which relies on User equality. RingingHandler below
         * decides by comparing ids.
         */
        inner class RingingLog(private val event: EventRinging) : () -> String {
            override fun invoke() = "OC EventRinging allowed=${receivers.contains(event.user)}"
        }

        /**
         * Matches the ringing user by id. An EventRinging from someone outside receivers is
         * ignored, and the state stays as it is.
         */
        inner class RingingHandler() : (EventRinging) -> Unit {
            override fun invoke(event: EventRinging) {
                d(RingingLog(event))

                val receiversIds = receivers.map { it.id }

                if (receiversIds.contains(event.user.id)) {
                    // Passes activeReceivers, so receivers already removed here are left out.
                    // Example: with receivers [A, B], if A rejected earlier and B rings, the
                    // ringing state gets [B]. The new state keeps this same list as its receivers
                    // and makes its own copy for activeReceivers.
                    sipManager.state(SessionOutgoingRinging(activeReceivers, direct))
                }
            }
        }

        inner class RingingTimeoutLog : () -> String {
            override fun invoke() = "OC EventRinging cancel by timeout"
        }

        /**
         * Runs when no EventRinging came within 30 seconds. It uses the original receivers,
         * including any already removed from activeReceivers.
         */
        inner class RingingTimeoutHandler() : () -> Unit {
            override fun invoke() {
                d(RingingTimeoutLog())

                handler.cancelFdxCall(receivers)
                sipListener.noAnswerOutgoingCall(receivers)
                sipManager.finishSession()

                sipListener.registerMissedCall(receivers)
            }
        }
    }

    /**
     * Second state of an outgoing call, entered once a receiver rings. It waits up to
     * RINGING_TIMEOUT_IN_SECONDS for an EventAccept, and its onSet handler is given the same timer
     * scheduler.
     */
    inner class SessionOutgoingRinging(
        val receivers: List<User>,
        val direct: Boolean,
        timerScheduler: Scheduler = schedulerProvider.computation()
    ) : BaseSessionState(timerScheduler) {

        var isCallAccepted = false

        var activeReceivers: MutableList<User> = receivers.toMutableList()

        init {
            // Logged at construction, before and whether or not the state is ever set.
            d { outgoingRingingLog(this) }

            onSet(outgoingRingingOnSet(this, timerScheduler))

            timeout(
                timeout = RINGING_TIMEOUT_IN_SECONDS,
                timeUnit = TimeUnit.SECONDS,
                eventType = EventAccept::class,
                onEventHandler = outgoingRingingTimeout(this),
                onTimeoutHandler = outgoingRingingTimeoutCancel(this)
            )

            event(
                eventType = EventStop::class,
                handler = outgoingRingingStop(this)
            )

            event(
                eventType = EventChannelPrepared::class,
                handler = outgoingRingingChannelPrepared(this)
            )

            event(
                eventType = EventGsmCall::class,
                handler = outgoingRingingGsmCall(this)
            )

            event(
                eventType = EventEmergencyCall::class,
                handler = outgoingRingingEmergencyCall(this)
            )
        }

        /**
         * The receivers parameter hides the property of the same name, so the caller's list is
         * what gets cancelled and registered as missed.
         */
        internal fun callerCancelRinging(receivers: List<User>) {
            sipManager.finishSession()
            handler.cancelFdxCall(receivers)
            sipListener.cancelOutgoingCall(receivers)
            sipListener.registerMissedCall(receivers)
        }

        /**
         * Same bookkeeping as the outgoing call version, except it writes no log. When the last
         * receiver leaves, finishSession runs before cancelOutgoingCall.
         */
        internal fun receiverCancelRinging(receiver: User, busy: Boolean) {
            activeReceivers.remove(receiver)
            if (activeReceivers.isEmpty()) {
                sipManager.finishSession()
                sipListener.cancelOutgoingCall(receivers)
            }
            if (busy) {
                sipListener.busyOutgoingCall(receiver)
            } else {
                sipListener.rejectOutgoingCall(receiver)
            }
            sipListener.registerMissedCall(listOf(receiver))
        }
    }

    /**
     * Incoming call state. For a non-direct call, the session starts only after both an accept and
     * a prepared channel have been seen, in either order. The two flags below record which of them
     * has arrived.
     */
    inner class SessionIncomingRinging(
        val caller: User,
        val direct: Boolean = false,
        val skip: Boolean = false,
        timerScheduler: Scheduler = schedulerProvider.computation()
    ) : BaseSessionState(timerScheduler) {

        var isCallAccepted = false
        var isChannelPrepared = false

        init {

            onSet(incomingRingingOnSet(this))

            event(
                eventType = EventStop::class,
                handler = incomingRingingStop(this)
            )

            timeout(
                timeout = RINGING_TIMEOUT_IN_SECONDS,
                timeUnit = TimeUnit.SECONDS,
                eventType = EventAccept::class,
                onEventHandler = incomingRingingTimeout(this),
                onTimeoutHandler = incomingRingingTimeoutCancel(this)
            )

            event(
                eventType = EventChannelPrepared::class,
                handler = incomingRingingChannelPrepared(this)
            )

            event(
                eventType = EventGsmCall::class,
                handler = incomingRingingGsmCall(this)
            )

            event(
                eventType = EventEmergencyCall::class,
                handler = incomingRingingEmergencyCall(this)
            )
        }

        /**
         * Each of the three cancel helpers finishes the session first. They differ in the handler
         * call (cancelFdxCall or cancelFdxRinging) and the listener call (userIsNotAvailable or
         * rejectIncomingCall).
         */
        internal fun cancelIncomingRingingByPingTimeout(caller: User) {
            sipManager.finishSession()
            handler.cancelFdxCall(caller)
            sipListener.userIsNotAvailable(caller)
            sipListener.updateMissedCallsNotifications()
        }

        internal fun cancelIncomingRingingByTimeout(caller: User) {
            sipManager.finishSession()
            handler.cancelFdxRinging(caller)
            sipListener.rejectIncomingCall(caller)
            sipListener.updateMissedCallsNotifications()
        }

        internal fun cancelIncomingRinging(caller: User) {
            sipManager.finishSession()
            handler.cancelFdxCall(caller)
            sipListener.rejectIncomingCall(caller)
            sipListener.updateMissedCallsNotifications()
        }

        inner class AcceptLog(private val event: EventAccept) : () -> String {
            override fun invoke() =
                "IR EventAccept user=${event.user?.id} caller=${caller.id} isAccepted=$isCallAccepted isChannelPrepared=$isChannelPrepared"
        }

        /**
         * For a direct call, an accept from the caller or with no user calls receiveCall, and the
         * session start waits for EventChannelPrepared. An accept naming another user is ignored.
         * For a non-direct call, a null user is a local accept, and the caller's own accept only
         * sets the flag.
         */
        inner class AcceptHandler : (EventAccept) -> Unit {
            override fun invoke(event: EventAccept) {
                d(AcceptLog(event))

                if (direct) {
                    // True when event.user is null or equals caller.
                    if ((event.user ?: caller) == caller) {
                        handler.receiveCall(caller)
                    }
                } else {
                    if (event.user == null) {
                        // There is no information about specific receiver

                        d(AcceptByLocalLog)

                        isCallAccepted = true

                        handler.receiveCall(caller)

                        // The second check keeps an already started session from being replaced by
                        // a new SessionStarted.
                        if (isChannelPrepared && sipManager.currentState() !is SessionStarted) {
                            // The channel was prepared before the accept arrived
                            sipManager.state(SessionStarted(listOf(caller), false, direct))
                        }
                    } else if (event.user == caller) {
                        // This branch neither calls receiveCall nor checks isChannelPrepared. So
                        // if the channel was already prepared, the session does not start here.
                        d(AcceptByCallerLog)

                        isCallAccepted = true
                    }
                }
            }
        }

        inner class ChannelPreparedLog(private val event: EventChannelPrepared) : () -> String {
            override fun invoke() = "IR EventChannelPrepared user=${event.user?.id} isCallAccepted=$isCallAccepted"
        }

        inner class ChannelPreparedUserLog(private val event: EventChannelPrepared) : () -> String {
            override fun invoke() = "IR EventChannelPrepared user=${event.user?.id}"
        }

        inner class ChannelPreparedToSessionStartedLog : () -> String {
            override fun invoke() = "IR EventChannelPrepared to SS"
        }

        /**
         * Example, non-direct. ChannelPrepared(caller) arrives first: isChannelPrepared becomes
         * true and nothing starts. A later fireAcceptEvent(null) calls receiveCall and starts the
         * session. In the reverse order, the accept sets isCallAccepted, and
         * ChannelPrepared(caller) then starts the session. A direct call starts on the first
         * matching prepare, without checking acceptance.
         */
        inner class ChannelPreparedHandler : (EventChannelPrepared) -> Unit {
            override fun invoke(event: EventChannelPrepared) {
                d(ChannelPreparedLog(event))

                if (direct) {
                    if ((event.user ?: caller) == caller) {
                        d(ChannelPreparedUserLog(event))

                        sipManager.state(SessionStarted(listOf(caller), false, direct))
                    }
                } else {
                    // A prepare naming any other user does not start the session, yet it still
                    // sets isChannelPrepared below.
                    if ((event.user ?: caller) == caller && isCallAccepted) {
                        d(ChannelPreparedToSessionStartedLog())

                        // Unlike the accept path, this start does not check whether SessionStarted
                        // is already current.
                        sipManager.state(SessionStarted(listOf(caller), false, direct))
                    }

                    // Remembered so that a later accept can start the session
                    isChannelPrepared = true
                }
            }
        }

        inner class AcceptTimeoutLog() : () -> String {
            override fun invoke() = "IR EventAccept canceled by timeout callerId=${caller.id}"
        }

        /**
         * Runs when no EventAccept came within 30 seconds of the state being set up.
         */
        inner class AcceptTimeoutHandler() : () -> Unit {
            override fun invoke() {
                d(AcceptTimeoutLog())

                cancelIncomingRingingByTimeout(caller)
            }
        }

        inner class GsmCallLog: () -> String {
            override fun invoke() = "IR EventGsmCall"
        }

        /**
         * The session is finished before the handler rejects the caller. Unlike the cancel
         * helpers, rejectIncomingCall is given currentUser rather than caller.
         */
        inner class GsmCallHandler : (EventGsmCall) -> Unit {
            override fun invoke(event: EventGsmCall) {
                d(GsmCallLog())

                sipManager.finishSession()
                handler.rejectFdxCall(caller, true)
                sipListener.rejectIncomingCall(currentUser)
                sipListener.updateMissedCallsNotifications()
            }
        }

        /**
         * Returns a new lambda on each call, where the other handlers of this state are inner
         * classes. It ends the ringing through cancelIncomingRinging.
         */
        fun emergencyCall() = { _: EventEmergencyCall ->
            d { "IR EventEmergencyCall" }

            cancelIncomingRinging(caller)
        }
    }

    /**
     * users, isOutgoing and direct are plain constructor parameters, not properties. The handlers
     * receive them as arguments when the factory methods build them during init.
     */
    inner class SessionStarted(
        users: List<User>,
        isOutgoing: Boolean,
        direct: Boolean,
        timerScheduler: Scheduler = schedulerProvider.computation()
    ) : BaseSessionState(timerScheduler) {

        /**
         * A mutable copy of the starting users; users itself keeps the original list that the
         * stop, ping-timeout and GSM handlers receive.
         */
        var activeUsers: MutableList<User> = users.toMutableList()

        init {
            onSet(startedOnSet(this, users, isOutgoing))

            event(
                eventType = EventAccept::class,
                handler = startedAccept(this, isOutgoing, direct)
            )

            event(
                eventType = EventRestoreCall::class,
                handler = startedRestoreCall(this, isOutgoing)
            )

            event(
                eventType = EventStopRinging::class,
                handler = startedStopRinging(this, isOutgoing)
            )

            event(
                eventType = EventStop::class,
                handler = startedStop(this, users, isOutgoing)
            )

            // Each EventPing within 5 seconds goes to SessionStartedEventPing. If none arrives in
            // time, SessionStartedPingTimeout gets the starting users and direction.
            timeout(
                timeout = CALL_TIMEOUT_IN_SECONDS,
                timeUnit = TimeUnit.SECONDS,
                eventType = EventPing::class,
                onEventHandler = startedPingTimeout(),
                onTimeoutHandler = startedPingTimeoutHandler(this, users, isOutgoing)
            )

            event(
                eventType = EventUpdateActiveUsers::class,
                handler = startedUpdateActiveUsers(this)
            )

            event(
                eventType = EventSendPttOn::class,
                handler = startedSendPttOn(this)
            )

            event(
                eventType = EventSendPttOff::class,
                handler = startedSendPttOff(this)
            )

            event(
                eventType = EventRecvPttOn::class,
                handler = startedRecvPttOn(this)
            )

            event(
                eventType = EventRecvPttOff::class,
                handler = startedRecvPttOff(this)
            )

            event(
                eventType = EventGsmCall::class,
                handler = startedGsmCall(this, isOutgoing, users)
            )
        }

        /**
         * Logs, runs the base stop, then reports the end of the call for the current user read at
         * that moment.
         */
        override fun stop() {
            d { startedStopMessage() }
            super.stop()
            sipListener.endCall(getCurrentUser())
        }
    }

    // Handlers of the session states: each state's init registers the one its name gives.
    private fun receiveNewCallHandler(state: SessionState) = ReceiveNewCallCancel(this)
    private fun incomingCallHandler(state: SessionState) = IncomingFdxCallCancel(this)
    private fun ptvIncomingCallHandler(state: SessionState) = IncomingPtvCallCancel(this)
    private fun videoIncomingCallHandler(state: SessionState) = IncomingVideoCallCancel(this)

    /**
     * Factories for the outgoing call state: its onSet, ringing and ringing-timeout handlers are
     * its own inner classes, while stop and GSM go to separate classes built around the state.
     */
    private fun outgoingCallOnSet(call: SessionOutgoingCall) = call.OnSetHandler()
    private fun outgoingCallTimeout(call: SessionOutgoingCall) = call.RingingHandler()
    private fun outgoingCallTimeoutCancel(call: SessionOutgoingCall) = call.RingingTimeoutHandler()
    private fun outgoingCallStop(call: SessionOutgoingCall) = SessionOutgoingCallStop(call)
    private fun outgoingCallGsmCall(call: SessionOutgoingCall) = SessionOutgoingCallGsmCall(call)
    /**
     * Invokes the log object at once and returns its string. Callers wrap the call in d's lambda
     * so it is only built when logged.
     */
    private fun outgoingCallReceiverCancelLog(call: SessionOutgoingCall, receiver: User, busy: Boolean) =
        SessionOutgoingCallReceiverCancelLog(call, receiver, busy)()

    /**
     * Also invoked at once; used inside d in the ringing state's init.
     */
    private fun outgoingRingingLog(ringing: SessionOutgoingRinging) = SessionOutgoingRingingInitLog(ringing)()
    private fun outgoingRingingOnSet(ringing: SessionOutgoingRinging, timerScheduler: Scheduler) =
        SessionOutgoingRingingPing(ringing, timerScheduler)
    private fun outgoingRingingTimeout(ringing: SessionOutgoingRinging) = SessionOutgoingRingingAccept(ringing)
    private fun outgoingRingingTimeoutCancel(ringing: SessionOutgoingRinging) = SessionOutgoingRingingTimeout(ringing)
    private fun outgoingRingingStop(ringing: SessionOutgoingRinging) = SessionOutgoingRingingStop(ringing)
    private fun outgoingRingingChannelPrepared(ringing: SessionOutgoingRinging) =
        SessionOutgoingRingingChannelPrepared(ringing)
    private fun outgoingRingingGsmCall(ringing: SessionOutgoingRinging) = SessionOutgoingRingingGsmCall(ringing)
    private fun outgoingRingingEmergencyCall(ringing: SessionOutgoingRinging) =
        SessionOutgoingRingingEmergencyCall(ringing)

    /**
     * The onSet and stop handlers of incoming ringing get both the state and this machine. The
     * accept, timeout, channel and GSM handlers are the state's own inner classes.
     */
    private fun incomingRingingOnSet(ringing: SessionIncomingRinging) = SessionIncomingRingingOnSet(ringing, this)
    private fun incomingRingingStop(ringing: SessionIncomingRinging) = SessionIncomingRingingStop(ringing, this)
    private fun incomingRingingTimeout(ringing: SessionIncomingRinging) = ringing.AcceptHandler()
    private fun incomingRingingTimeoutCancel(ringing: SessionIncomingRinging) = ringing.AcceptTimeoutHandler()
    private fun incomingRingingChannelPrepared(ringing: SessionIncomingRinging) = ringing.ChannelPreparedHandler()
    private fun incomingRingingGsmCall(ringing: SessionIncomingRinging) = ringing.GsmCallHandler()
    private fun incomingRingingEmergencyCall(ringing: SessionIncomingRinging) = ringing.emergencyCall()

    private fun startedOnSet(started: SessionStarted, users: List<User>, isOutgoing: Boolean) =
        SessionStartedConnect(started, users, isOutgoing)
    private fun startedAccept(started: SessionStarted, isOutgoing: Boolean, direct: Boolean) =
        SessionStartedAccept(started, isOutgoing, direct)
    private fun startedRestoreCall(started: SessionStarted, isOutgoing: Boolean) =
        SessionStartedRestoreCall(started, isOutgoing)
    private fun startedStopRinging(started: SessionStarted, isOutgoing: Boolean) =
        SessionStartedStopRinging(started, isOutgoing)
    private fun startedStop(started: SessionStarted, users: List<User>, isOutgoing: Boolean) =
        SessionStartedEventStop(started, this, users, isOutgoing)
    /**
     * Returns the object itself rather than a new instance, so every started state shares the same
     * ping handler.
     */
    private fun startedPingTimeout() = SessionStartedEventPing
    private fun startedPingTimeoutHandler(started: SessionStarted, users: List<User>, isOutgoing: Boolean) =
        SessionStartedPingTimeout(started, this, users, isOutgoing)
    private fun startedUpdateActiveUsers(started: SessionStarted) = SessionStartedEventUpdateActiveUsers(started, this)
    private fun startedSendPttOn(started: SessionStarted) = SessionStartedEventSendPttOn(started, this)
    private fun startedSendPttOff(started: SessionStarted) = SessionStartedSendPttOff(started)
    private fun startedRecvPttOn(started: SessionStarted) = SessionStartedRecvPttOn(started)
    private fun startedRecvPttOff(started: SessionStarted) = SessionStartedRecvPttOff(started)
    private fun startedGsmCall(started: SessionStarted, isOutgoing: Boolean, users: List<User>) =
        SessionStartedGsmCall(started, isOutgoing, users)

    /**
     * Builds the state registered with sipManager.sipManager under TAG during init.
     */
    private fun sessionFinished(machine: FdxCallStateMachineImpl) = SessionStateInit(machine)
    private fun initMessage() = InitLogMessage()
    private fun stopMessage() = FdxCallStateMachineImplStopLog()
    private fun startedStopMessage() = SessionStartedStopLog()

    /**
     * Runs when the machine is constructed. Since d reads the current user, userRepository must be
     * able to answer by then.
     */
    init {
        d { initMessage() }
        // Paired with removeSessionFinishedState in stop, under the same TAG.
        sipManager.sipManager.addSessionFinishedState(TAG, sessionFinished(this))
    }
}
