/*
 * Runs a multi-user call inside a temporary server channel. sendCall asks the server for a
 * temporary channel whose "dynamic_call_config" JSON lists the participants, and handleMessage
 * turns incoming ChannelState, UserState, Notification and PttUpdate messages into events fired on
 * sipManager. The nested session states (outgoing call, outgoing ringing, incoming ringing,
 * started) register the events they react to, mostly through handler objects that reach back to
 * the machine through BaseSessionState.machine. The call's data lives in calledUsers, configUsers,
 * activeUsers, dynamicChannelId, dynamicChannelName and prevCurrentUserChannelId. cancelCall moves
 * users back out of the temporary channel and resets all of that data, and it runs each time the
 * session reaches its finished state.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

import android.util.Log

import com.google.gson.Gson
import com.google.protobuf.MessageLite
import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.NorvivexProto.ChannelState
import com.norvivex.flex.NorvivexProto.Notification
import com.norvivex.flex.NorvivexProto.PttUpdate
import com.norvivex.flex.NorvivexProto.UserState
import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine
import com.norvivex.flex.features.ptv_norvivex.ITTPtvProvider
import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature
import com.norvivex.flex.features.uaj.UAIndividualCallMissed
import com.norvivex.flex.features.uaj.UserActionJournalFeature
import com.norvivex.flex.features.uaj.UserActionType
import com.norvivex.flex.features.video_call_norvivex.sip.ITTVideoCallStateMachine
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexProtocol.MessageType
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.notification.NorvivexNotificationManager
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.service.managers.ptt.PttState
import com.norvivex.flex.service.managers.sip.SipManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.DynamicCall
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.state_mashine.SessionEvent
import com.norvivex.flex.utils.state_mashine.SessionState

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

/**
 * Acts for both sides of a call. As caller it requests the channel and rings the called users; as
 * callee it answers their notifications. Through the presenter it reports state changes, the
 * connected user list and remote camera and mic changes.
 */
class TTPtvStateMachine(val presenter: ITTPtvProvider) : LifeCycle(), ITTPtvStateMachine {
    private val TAG = TTPtvStateMachine::class.java.simpleName

    /**
     * Created lazily on first use; the init block below is usually that first use.
     */
    internal val sipManager by lazy { SipManagerProvider() }

    /**
     * Users in the current call, each paired with the channel id they were in before it (-1 if
     * they had none), so cancelCall can move them back. sendCall fills it on the caller's side and
     * recvCall on the callee's side. handleMessage reads its first entry as the other party.
     */
    private val calledUsers = mutableListOf<CalledUser>()
    /**
     * Participants as last read from the channel's dynamic_call_config. UserState messages are
     * processed only for these users and for the current user.
     */
    private val configUsers = mutableListOf<User>()
    /**
     * Participants currently seen in the temporary channel. It is passed to
     * presenter.onConnectedUsersUpdate after each change, and the call is stopped when it drops
     * below two entries.
     */
    internal val activeUsers = mutableListOf<User>()
    /**
     * Read again from UserManager on every access, so it can be null and two reads in one method
     * may differ.
     */
    internal val currentUser: User?
        get() {
            return ServiceManagers.get(UserManager::class.java)?.currentUser
        }

    /**
     * Looked up once, at construction; it stays null if PttManager was not registered by then.
     */
    private var mPttManager: PttManager? = ServiceManagers.get(PttManager::class.java)

    /**
     * Holds "<-no-name->" when no call is set up. sendCall sets it to DYNAMIC_CHANNEL_NAME plus a
     * millisecond timestamp, so the caller can recognise its own channel when the server's
     * ChannelState arrives.
     */
    private var dynamicChannelName: String = "<-no-name->"
    /**
     * -1 until the temporary channel's id is learnt from a ChannelState or UserState message.
     * While it is -1, the leave check in the UserState branch ignores channel ids.
     */
    private var dynamicChannelId: Int = -1

    internal val mConnectionManager by lazy { ConnectionManagerProvider() }

    // channel id, где находился текущий пользователь до вызова
    private var prevCurrentUserChannelId = -1

    private val telephonyManagerWrapper by lazy { TelephonyManagerWrapperProvider() }

    private var userActionJournalFeature = FeatureHelper<UserActionJournalFeature>(UserActionJournalFeature::class.java)

    init {
        // Each time the session reaches its finished state, the call data is reset and the
        // presenter is told. From that state, an outgoing call goes to SessionOutgoingCall. An
        // incoming call first records the caller with recvCall and then goes to
        // SessionIncomingRinging, so calledUsers is filled before the ringing state's onSet runs.
        sipManager.addSessionFinishedState(TAG) { finished ->
            cancelCall()
            presenter.stateFinished()
            finished.event(ITTPtvStateMachine.EventOutgoingCall::class) { sipManager.state(SessionOutgoingCall(it.users)) }
            finished.event(ITTPtvStateMachine.EventIncomingCall::class) {
                recvCall(it.user)
                sipManager.state(SessionIncomingRinging(it.user))
            }
        }
    }

    /**
     * Only forwards the event; how it is handled depends on the current session state's
     * registrations.
     */
    override fun fire(event: SessionEvent) {
        sipManager.fire(event)
    }

    override fun getHandledMessageTypes(): Set<MessageType> = setOf(
            MessageType.ChannelState,
            MessageType.UserState,
            MessageType.Notification,
            MessageType.PttUpdate
        )

    /**
     * A null type is dropped. Each branch casts msg with as?, so a message of the wrong protobuf
     * type is skipped without error.
     */
    override fun handleMessage(type: MessageType?, msg: MessageLite?) {
        if (type == null) {
            return
        }
        when (type) {
            MessageType.ChannelState -> {
                ((msg as? ChannelState)?.takeIf {
                    // Only temporary channels that carry a name and at least one config entry are
                    // looked at.
                    it.hasTemporary() && it.hasName() && it.configCount > 0
                })?.let {
                    val gson = Gson()
                    // If no "dynamic_call_config" entry exists, fromJson is given a null string
                    // and Gson returns null, which the next check catches.
                    val dynamicCall = gson.fromJson(
                            (it.configList.find { keyValue ->
                                keyValue.hasKey() && keyValue.key == "dynamic_call_config" && keyValue.hasValue()
                            })?.value?.toString(), DynamicCall::class.java
                    )
                    if (dynamicCall != null) {
                        // при получении ChannelState с temporary канала должна прийти инфоромация о текущем пользователе
                        dynamicCall.getUsers().find { user ->
                            user == currentUser
                        }?.let { _ ->
                            Log.d(TAG, "=handleMessage ChannelState msg=${msg.toString()}")
                            if (currentUser == null) {
                                sipManager.fire(ITTPtvStateMachine.EventStop(null))
                            }
                            // Only the caller's dynamicChannelName matches, because sendCall set
                            // it. The caller then moves itself and every called user into the new
                            // channel by sending UserState messages. Example: the server replies
                            // with channelId 57, so UserState messages with channelId 57 go out
                            // for the current user and each entry in calledUsers.
                            if (it.name == dynamicChannelName) {
                                // пользователи могли получить уведомление от сервера до получения информации о канале
                                addUserToDynamicChannel(currentUser, it.channelId)

                                calledUsers.forEach { calledUser ->
                                    addUserToDynamicChannel(calledUser.user, it.channelId)
                                }
                            }

                            // Both lists are set to the full participant list. Later UserState
                            // messages trim activeUsers as users leave.
                            configUsers.clear()
                            configUsers.addAll(dynamicCall.getUsers())
                            activeUsers.clear()
                            activeUsers.addAll(dynamicCall.getUsers())

                            presenter.onConnectedUsersUpdate(activeUsers)
                            // Set here so that later UserState messages are compared against the
                            // new channel.
                            dynamicChannelId = it.channelId
                        }
                    }
                }
            }
            // Only UserState messages about the current user or a configUsers member pass.
            MessageType.UserState -> {
                ((msg as? UserState)?.takeIf {
                    (currentUser?.let { cu ->
                        it.userId == cu.id
                    } ?: false) || configUsers.filter { u ->
                        u.id == it.userId
                    }.isNotEmpty()
                })?.let { userState ->
                    val user = getUserByUserState(userState)
                    // If the channel is unknown, an empty Channel() is used. Its name then falls
                    // back to "", which fails the prefix check below, so only the join and leave
                    // checks run.
                    val channel = ServiceManagers.get(ChannelManager::class.java)
                            ?.getChannel(userState.channelId)
                            ?: Channel()
                    val channelName = channel.name ?: ""
                    // The first called user is the other party on both sides once sendCall or
                    // recvCall has run. It is null when neither has run.
                    var incomingUser = calledUsers.firstOrNull()?.user
                    // пользователи звонящий и принявший из комнаты получают информацию по свойству канала channel
                    // которая приходит им в сообщении UserState
                    // Кто еще получает сообщение UserState мы не знаем, поэтому проверяем что
                    // полученное сообщение User В КОМНАТЕ == текущему пользователю.
                    if (user == currentUser && channel.isDynamic && channelName.startsWith(
                            DYNAMIC_CHANNEL_NAME
                        )
                    ) {
                        if (user.channel == null) {
                            user.channel = channel
                        }
                        val dynamicCall = Gson().fromJson(
                            channel.getConfig("dynamic_call_config"),
                            DynamicCall::class.java
                        )
                        // A callee with no called user yet, but listed in the channel config,
                        // treats this as an incoming call. It takes the first user in the config
                        // as the caller; sendCall puts the caller's id first in its session list.
                        if (incomingUser == null &&
                            (dynamicCall?.getUsers()?.find { user ->
                                user == currentUser
                            } != null)
                        ) {
                            incomingUser = dynamicCall.getUsers().firstOrNull()
                            if (incomingUser != null) {
                                dynamicChannelId = channel.id
                                configUsers.clear()
                                configUsers.addAll(dynamicCall.getUsers())
                                activeUsers.clear()
                                // Only participants already in the temporary channel count as
                                // active at this point.
                                activeUsers.addAll(dynamicCall.getUsers().filter {
                                    it.channel?.id == dynamicChannelId
                                })
                                // получен входящий вызов
                                sipManager.state(SessionIncomingRinging(incomingUser))

                                sipManager.fire(ITTPtvStateMachine.EventAccept(incomingUser))
                            }
                        }
                        if (incomingUser != null) {
                            Log.d(
                                TAG,
                                "=handleMessage PTV_NORVIVEX UserState channel EventChannelPrepared new(${userState.channelId}) " +
                                        "!= before(${dynamicChannelId}) session new(${userState.session}) != before(${user.session})"
                            )
                            // Fired on both sides with the other party. Whichever state is current
                            // at that moment handles the prepared channel through its handler.
                            sipManager.fire(ITTPtvStateMachine.EventChannelPrepared(incomingUser))
                            presenter.onConnectedUsersUpdate(activeUsers)
                        }
                    }
                    // A user counts as having left when their channel differs from the known
                    // temporary channel or their session changed. Example: activeUsers holds
                    // caller and callee, and the callee's UserState reports channelId 12 while
                    // dynamicChannelId is 57. The callee is removed, one user remains, and
                    // EventStop is fired.
                    if ((dynamicChannelId != -1 && userState.channelId != dynamicChannelId)
                        || (userState.hasSession() && userState.session != user.session)
                    ) {
                        activeUsers.remove(user)
                        presenter.onConnectedUsersUpdate(activeUsers)
                        Log.d(
                            TAG,
                            "=handleMessage PTV_NORVIVEX --UserState channel changed new(${userState.channelId}) " +
                                    "!= before(${dynamicChannelId}) session new(${userState.session}) != before(${user.session})"
                        )
                        if (activeUsers.size < 2) {
                            sipManager.fire(ITTPtvStateMachine.EventStop(currentUser))
                        }
                    } else if (userState.channelId == dynamicChannelId && !activeUsers.contains(user)) {
                        activeUsers.add(user)
                        presenter.onConnectedUsersUpdate(activeUsers)
                        Log.d(
                            TAG,
                            "=handleMessage PTV_NORVIVEX ++UserState channel changed new(${userState.channelId}) " +
                                    "!= before(${dynamicChannelId}) session new(${userState.session}) != before(${user.session})"
                        )
                    }
                }
            }
            MessageType.Notification -> {
                ((msg as? Notification)?.takeIf {
                    // Notifications sent by the current user itself are ignored.
                    it.actor != currentUser?.id
                })?.let { notification ->

                    when (notification.type) {
                        // Each notification type becomes one event carrying the actor. An actor
                        // that UserManager does not know is given as an empty User().
                        PTV_RINGING -> sipManager.fire(ITTPtvStateMachine.EventRinging(getActor(notification)))
                        PTV_CALL_PING -> sipManager.fire(ITTPtvStateMachine.EventPing(getActor(notification)))
                        PTV_CALL_START -> sipManager.fire(ITTPtvStateMachine.EventAccept(getActor(notification)))
                        PTV_CALL_STOP -> sipManager.fire(ITTPtvStateMachine.EventStop(getActor(notification)))
                        PTV_CALL_CAMERA_ON -> sipManager.fire(
                            ITTPtvStateMachine.EventRecvCamera(
                                getActor(notification),
                                true
                            )
                        )
                        PTV_CALL_CAMERA_OFF -> sipManager.fire(
                            ITTPtvStateMachine.EventRecvCamera(
                                getActor(notification),
                                false
                            )
                        )
                        PTV_CALL_MIC_ON -> sipManager.fire(
                            ITTPtvStateMachine.EventRecvMic(
                                getActor(notification),
                                true
                            )
                        )
                        PTV_CALL_MIC_OFF -> sipManager.fire(
                            ITTPtvStateMachine.EventRecvMic(
                                getActor(notification),
                                false
                            )
                        )
                        PTV_PTT_ON -> sipManager.fire(ITTPtvStateMachine.EventRecvPttOn(getActor(notification)))
                        PTV_PTT_OFF -> sipManager.fire(ITTPtvStateMachine.EventRecvPttOff(getActor(notification)))

                        // Goes through the current state's EventIncomingCall handler. The finished
                        // state records the caller and starts ringing; the other states, through
                        // BaseSessionState, start a new call with the caller.
                        PTV_CALL -> sipManager.fire(ITTPtvStateMachine.EventIncomingCall(getActor(notification)))
                        PTV_CALL_MISSED -> updateMissedCallsNotifications()
                        else -> {}
                    }
                }
            }
            // The message itself is only logged. The event is taken from PttManager's current
            // pttState: a granted user gives PttOn for that user, no granted user gives PttOff for
            // the current user, and a null pttState fires nothing.
            MessageType.PttUpdate -> {
                (msg as? PttUpdate)?.let {
                    Log.d(
                        TAG,
                        "=handleMessage PttUpdate msg=${it.toString()} currentUser.session=${currentUser?.session} calledUsers=${getCalledUsersString()}"
                    )
                    mPttManager?.pttState?.let { pttState ->
                        if (pttState.grantedUser != null) {
                            sipManager.fire(ITTPtvStateMachine.EventRecvPttOn(pttState.grantedUser ?: User()))
                        } else {
                            sipManager.fire(ITTPtvStateMachine.EventRecvPttOff(currentUser ?: User()))
                        }
                    }
                }
            }
            else -> {}
        }
    }

    private fun updateMissedCallsNotifications() {
        // Runs ShowUnreadNotificationsAction on the main thread after three seconds. The returned
        // Disposable is not kept, so the timer cannot be cancelled.
        Completable.timer(3, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                userActionJournalFeature.use(ShowUnreadNotificationsAction)
            }
    }

    /**
     * Concatenates the called users' sessions with no separator; used only in the PttUpdate log
     * line.
     */
    private fun getCalledUsersString(): String {
        var str = ""
        calledUsers.forEach { calledUser ->
            str += calledUser.user.session
        }
        return str
    }

    /**
     * Falls back to an empty User() when UserManager is missing or does not know the actor id.
     */
    private fun getActor(notification: Notification): User {
        return ServiceManagers.get(UserManager::class.java)?.getUser(notification.actor) ?: User()
    }

    private fun getUserByUserState(userState: UserState): User {
        return ServiceManagers.get(UserManager::class.java)?.getUser(userState.userId) ?: User()
    }

    /**
     * Looked up from ServiceManagers on each access, never cached.
     */
    internal val notificationManager: NorvivexNotificationManager?
        get() = getNotificationManager()

    private fun getNotificationManager(): NorvivexNotificationManager? {
        return ServiceManagers.get(NorvivexNotificationManager::class.java)
    }

    // Вызов прерван GSM-вызовом: отмечаем пропущенный вызов у участников
    private fun onGsmCall(users: List<User>) {
        // Each user gets a missed-call entry in the journal and a PTV_CALL_MISSED notification. On
        // the receiving side that notification ends in updateMissedCallsNotifications.
        users.forEach { user ->
            registerInUAJ(UAIndividualCallMissed(), user)
            getNotificationManager()?.sendNotification(
                user,
                PTV_CALL_MISSED,
                ByteArray(0)
            )
            FeatureHelper(TTPtvFeature::class.java).use(AlreadyOnCallAction)
        }
    }

    private fun registerInUAJ(uaIndividualType: UserActionType, user: User) {
        userActionJournalFeature.use(RegisterInUajAction(user, uaIndividualType))
    }

    /**
     * The finished-state hook is removed first. The session is then finished only if one of the
     * four call states is current; any other state is left as it is.
     */
    override fun stop() {
        super.stop()
        sipManager.removeSessionFinishedState(TAG)

        when (sipManager.currentState()) {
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

    // Завершаем сессию и отправляем stop вызываемым пользователям
    internal fun stopOutgoingCall(users: List<User>) {
        // The session is finished before the notifications go out. Each callee's Notification
        // branch turns PTV_CALL_STOP into EventStop.
        sipManager.finishSession()

        users.forEach { user ->
            getNotificationManager()?.sendNotification(
                user,
                PTV_CALL_STOP,
                ByteArray(0)
            )
        }
    }

    /**
     * With the emergency feature enabled, an incoming PTV call is rejected at once and the caller
     * is sent a stop. Otherwise the caller hears that it rings and the ringing is shown (the
     * provider accepts it at once).
     */
    inner class SessionIncomingRinging(val user: User) : BaseSessionState() {
        init {
            onSet {
                FeatureHelper(EmergencyCallFeature::class.java).use {
                    // TODO отличить входящий вызов экстренной группы
                    stopIncomingCall(user)
                }.ifDisabled {
                    notificationManager?.sendNotification(user, PTV_RINGING, ByteArray(0))
                    presenter.stateIncomingRinging(user)
                }
            }

            // A stop from either side simply ends the session.
            event(ITTPtvStateMachine.EventStop::class, {
                sipManager.finishSession()
            })
            // Accepting goes through the same EventChannelPrepared handler that the UserState
            // branch fires into.
            event(ITTPtvStateMachine.EventAccept::class, {
                sipManager.fire(ITTPtvStateMachine.EventChannelPrepared(it.user))
            })

            event(ITTPtvStateMachine.EventRecvCamera::class, {
                presenter.onRecvCamera(it.user, it.isOn)
            })
            event(ITTPtvStateMachine.EventRecvMic::class, {
                presenter.onRecvMic(it.user, it.isOn)
            })

            // The handler gets both this state and the machine, so it can reach the state's user
            // and the machine's data.
            event(ITTPtvStateMachine.EventChannelPrepared::class, IncomingRingingChannelPreparedHandler(this, machine))

            event(ITTPtvStateMachine.EventGsmCall::class, IncomingRingingGsmCallHandler(this))
        }

        /**
         * Used when the emergency feature is on. The caller's Notification branch turns
         * PTV_CALL_STOP into EventStop on its side.
         */
        internal fun stopIncomingCall(user: User) {
            sipManager.finishSession()
            // уведомляем пользователя об остановке вызова
            getNotificationManager()?.sendNotification(
                user,
                PTV_CALL_STOP,
                ByteArray(0)
            )
        }
    }

    /**
     * Only handles its own stop, accept, channel-prepared and GSM events, through handler objects
     * given this state and the machine. Everything else comes from BaseSessionState.
     */
    inner class SessionOutgoingRinging(val users: List<User>) : BaseSessionState() {
        init {
            event(ITTPtvStateMachine.EventStop::class, OutgoingRingingStopHandler(this, machine))

            event(ITTPtvStateMachine.EventAccept::class, OutgoingRingingAcceptHandler(this, machine))

            event(ITTPtvStateMachine.EventChannelPrepared::class, OutgoingRingingChannelPreparedHandler(this, machine))

            event(ITTPtvStateMachine.EventGsmCall::class, OutgoingRingingGsmCallHandler(this, machine))
        }
    }

    /**
     * Rings the called users (PTV_CALL) and shows the outgoing ringing. Without EventRinging
     * within 10 seconds the called users are told the call stopped and the session ends.
     */
    inner class SessionOutgoingCall(val users: List<User>) : BaseSessionState() {
        init {
            event(ITTPtvStateMachine.EventStop::class, OutgoingCallStopHandler(machine, users))

            onSet {
                presenter.stateOutgoingRinging(users)
                users.forEach { user -> notificationManager?.sendNotification(user, PTV_CALL, ByteArray(0)) }
            }

            // The two handlers split the outcome: EventRinging within 10 seconds goes to
            // OutgoingCallRingingHandler, otherwise the lambda runs. The EventStop(null) it fires
            // is handled by OutgoingCallStopHandler, registered above.
            timeout(10, TimeUnit.SECONDS,
                ITTPtvStateMachine.EventRinging::class,
                OutgoingCallRingingHandler(machine, users),
                {
                    Log.i(TAG, ">SessionOutgoingCall timeout:10s EventRinging")
                    OutgoingCallStopNotifier(machine, users)()
                    sipManager.fire(ITTPtvStateMachine.EventStop(null))
                })

            event(ITTPtvStateMachine.EventGsmCall::class, OutgoingCallGsmCallHandler(machine, users))
        }
    }

    /**
     * users and isOutgoing are not stored as properties; they are passed only to the handlers
     * registered here.
     */
    inner class SessionStarted(users: List<User>, isOutgoing: Boolean) : BaseSessionState() {
        init {
            onSet {
                // Only the callee records its channel here, overwriting the value set by recvCall.
                // The caller already set it in sendCall.
                if (!isOutgoing) {
                    prevCurrentUserChannelId = currentUser?.channel?.id ?: -1
                    Log.d(TAG, "=SessionStarted onSet PTV_NORVIVEX currentUser.channelId(user.id)=$prevCurrentUserChannelId")
                }
            }
            // A second onSet, registered after the first, starts the ping task with the call's
            // direction and users.
            onSet(SessionStartedPingTask(this, machine, isOutgoing, users))

            event(ITTPtvStateMachine.EventRestoreCall::class, SessionStartedRestoreCallHandler(machine, isOutgoing))

            event(ITTPtvStateMachine.EventStop::class, SessionStartedStopCallHandler(this, users))

            // Each EventPing within 10 seconds restarts the timer. Without a ping, the call stops.
            timeout(10, TimeUnit.SECONDS,
                ITTPtvStateMachine.EventPing::class,
                SessionStartedPingIgnorer,
                SessionStartedFinishAction(this, users))

            event(ITTPtvStateMachine.EventRecvPttOn::class, SessionStartedPttOnHandler(this))

            event(ITTPtvStateMachine.EventRecvPttOff::class, SessionStartedPttOffHandler(this))

            event(ITTPtvStateMachine.EventSendCamera::class, SessionStartedCameraSendHandler(this))
            event(ITTPtvStateMachine.EventRecvCamera::class, SessionStartedCameraRecvHandler(this))

            // The mic state is sent to the other users of the call, not just shown locally.
            event(ITTPtvStateMachine.EventSendMic::class, SessionStartedSendMicHandler(machine))
            event(ITTPtvStateMachine.EventRecvMic::class, SessionStartedRecvMicHandler(machine))

            event(ITTPtvStateMachine.EventGsmCall::class, SessionStartedGsmCallHandler(machine, users))
        }

        /**
         * Leaving the started state also runs cancelCall, so the PTT release and the move back out
         * of the call channel happen even when the finished-state hook has been removed by the
         * machine's stop.
         */
        override fun stop() {
            super.stop()
            cancelCall()
        }
    }

    fun cancelCall() {
        // Releases PTT for the ended call by turning refresh off and withdrawing the request.
        ServiceManagers.get(PttManager::class.java)?.let {
            it.refreshPtt(false)
            it.requestPtt(false, -1)
        }
        // Uses prevCurrentUserChannelId before it is reset to -1 below, so this call must stay
        // above the reset.
        // Skipped when the call state is already reset, so a repeated call keeps the earlier move.
        if (prevCurrentUserChannelId != -1 || dynamicChannelId != -1 || calledUsers.isNotEmpty()
            || dynamicChannelName.startsWith(DYNAMIC_CHANNEL_NAME)
        ) {
            // Sends the current user back to the channel recorded before the call. The rules for
            // where the user goes are in removeUserFromDynamicChannel.
            removeUserFromDynamicChannel(currentUser, prevCurrentUserChannelId)
        }

        // чтобы случайно не закинуть реальных пользователей обратно в канал каким-то зависшим прерыванием
        if (dynamicChannelName.startsWith(DYNAMIC_CHANNEL_NAME)) {
            // Each called user goes back to the channel recorded for them in sendCall or recvCall.
            calledUsers.forEach { calledUser ->
                removeUserFromDynamicChannel(calledUser.user, calledUser.prevChannelId)
            }
        }
        // The lists are cleared only after the moves, because those moves read calledUsers.
        calledUsers.clear()
        activeUsers.clear()
        configUsers.clear()

        // The presenter receives the now empty list.
        presenter.onConnectedUsersUpdate(activeUsers)

        dynamicChannelName = "<-no-name->"
        dynamicChannelId = -1
        prevCurrentUserChannelId = -1
        Log.d(TAG, "<=cancelCall PTV_NORVIVEX")
    }

    /**
     * Does nothing if there is no current user.
     */
    fun sendCall(users: List<User>){
        val currentUser = currentUser ?: return
        // канал, в котором находится текущий пользователь
        val mainChannel = currentUser.channel
        // The caller's id comes first, then one id per called user. Example: current user 5
        // calling users 8 and 9 gives [5, 8, 9], and calledUsers gains 8 and 9 with their current
        // channel ids.
        val userSessions: MutableList<Int> = mutableListOf(currentUser.id)
        users.forEach { user ->
            calledUsers.add(CalledUser(user, user.channel?.id ?: -1))
            userSessions.add(user.id)
        }

        // Reset so that the leave check in the UserState branch ignores channel ids until the new
        // channel is known.
        dynamicChannelId = -1
        dynamicChannelName =
            "${DYNAMIC_CHANNEL_NAME}${System.currentTimeMillis()}"
        val gson = Gson()
        val dcc = DynamicCall(
            userSessions,
            "${System.currentTimeMillis()}",
            dynamicChannelName,
            0,
            0,
            currentUser.id,
            0
        )
        val dccJson = gson.toJson(dcc)
        val keyValueBuilder = NorvivexProto.KeyValue.newBuilder()
            .setKey("dynamic_call_config")
            .setValue(dccJson)
        // A temporary ChannelState with the generated name and the JSON config as its only entry;
        // the parent comes from the config object.
        val channelStateBuilder = NorvivexProto.ChannelState.newBuilder().apply {
            temporary = true
            parent = dcc.parentChannelId
            name = dcc.channelName
            addConfig(keyValueBuilder)
        }
        // Stored so that cancelCall can send the caller back to this channel.
        prevCurrentUserChannelId = mainChannel?.id ?: -1
        Log.d(
            TAG,
            "=sendCall DynamicChannel dynamic_call_config=${dccJson} prevCurrentUserChannelId=${prevCurrentUserChannelId}"
        )
        // The server's ChannelState reply is handled in handleMessage, where the name match
        // triggers the moves into the channel.
        mConnectionManager.sendTcpMessage(MessageType.ChannelState, channelStateBuilder)
    }

    /**
     * Callee side: stores its own current channel and the caller with the caller's current
     * channel, both for cancelCall.
     */
    fun recvCall(calledUser: User) {
        prevCurrentUserChannelId = currentUser?.channel?.id ?: -1
        calledUsers.add(CalledUser(calledUser, calledUser.channel?.id ?: -1))
    }

    /**
     * A null user sends nothing. Otherwise the UserState message asks the server to put that
     * session into channelId.
     */
    fun addUserToDynamicChannel(user: User?, channelId: Int){
        user?.let {
            Log.d(
                TAG,
                "addUserToDynamicChannel user=${it.toString()} channelId=${channelId}"
            )
            val userStateBuilder =
                UserState.newBuilder()
            userStateBuilder.session = it.session
            userStateBuilder.userId = it.id
            userStateBuilder.channelId = channelId

            mConnectionManager?.sendTcpMessage(
                MessageType.UserState,
                userStateBuilder
            )
        }
    }

    private fun removeUserFromDynamicChannel(user: User?, channelId: Int) {
        user?.let {
            var aChannelId = channelId
            // If ChannelManager is missing, does not know channelId, or reports it as dynamic, the
            // target becomes the user's "group" int config, 0 if unset. So a recorded -1 or a
            // temporary channel never becomes the target.
            if (ServiceManagers.get(ChannelManager::class.java)?.getChannel(channelId)?.isDynamic != false) {
                aChannelId = it.getIntConfig("group", 0)
            }
            Log.d(
                TAG,
                "=>removeUserFromDynamicChannel user=${it.toString()}"
            )
            // Nothing is sent if the user is already in the target channel, or sits in a regular
            // or emergency channel. Example: a user in dynamic channel 57 with target 3 is moved;
            // the same user already in channel 3 is left alone.
            if (it.channel == null || it.channel?.id != aChannelId) {
                if (it.channel == null || (it.channel?.isEmergency == false && it.channel?.isDynamic == true)) {
                    Log.d(
                        TAG,
                        "<=removeUserFromDynamicChannel user=${it.toString()} channelId=${aChannelId}"
                    )
                    val userStateBuilder =
                        UserState.newBuilder()
                    userStateBuilder.session = it.session
                    userStateBuilder.userId = it.id
                    userStateBuilder.channelId = aChannelId
                    mConnectionManager.sendTcpMessage(
                        MessageType.UserState,
                        userStateBuilder
                    )
                }
            }
        }
    }

    /**
     * Handlers registered here apply to every call state built on this class; a subclass
     * registering the same event class later may replace them.
     */
    open inner class BaseSessionState : SessionState() {
        /**
         * Gives the handler objects used by the states access to the enclosing machine.
         */
        val machine get() = this@TTPtvStateMachine

        init {
            // A new outgoing call during an active session only runs AlreadyOnCallAction.
            this.event(ITTPtvStateMachine.EventOutgoingCall::class) {
                FeatureHelper(TTPtvFeature::class.java).use(AlreadyOnCallAction)
            }

            this.event(ITTPtvStateMachine.EventIncomingCall::class, {
                // autostart call if already in other call
                // при запуске входящего вызова находимся в состоянии нового вызова
                sendCall(arrayListOf((it as ITTPtvStateMachine.EventIncomingCall).user))
            })

            // Video call and individual call events are registered with empty bodies, so in these
            // states they do nothing here.
            this.event(ITTVideoCallStateMachine.EventIncomingCall::class, {
            })

            this.event(IIndividualCallStateMachine.ReceiveNewCall::class, {
            })
        }
    }

    companion object {
        /**
         * Channels whose names start with this prefix are treated as this machine's temporary
         * channels. The other constants are notification types sent with sendNotification and
         * matched in the Notification branch.
         */
        const val DYNAMIC_CHANNEL_NAME = "ptv call #"
        const val PTV_RINGING = "PTV_NORVIVEX_OUTGOING_RINGING"
        const val PTV_CALL_PING = "PTV_NORVIVEX_CALL_PING"
        const val PTV_CALL_START = "PTV_NORVIVEX_CALL_START"
        const val PTV_CALL_STOP = "PTV_NORVIVEX_CALL_STOP"
        const val PTV_CALL_CAMERA_ON = "PTV_NORVIVEX_CALL_CAMERA_ON"
        const val PTV_CALL_CAMERA_OFF = "PTV_NORVIVEX_CALL_CAMERA_OFF"
        const val PTV_CALL_MIC_ON = "PTV_NORVIVEX_CALL_MIC_ON"
        const val PTV_CALL_MIC_OFF = "PTV_NORVIVEX_CALL_MIC_OFF"
        const val PTV_PTT_ON = "PTV_NORVIVEX_PTT_ON"
        const val PTV_PTT_OFF = "PTV_NORVIVEX_PTT_OFF"
        const val PTV_CALL_MISSED = "PTV_NORVIVEX_CALL_MISSED"
        const val PTV_CALL = "PTV_NORVIVEX_INCOMING_CALL"
    }
}
