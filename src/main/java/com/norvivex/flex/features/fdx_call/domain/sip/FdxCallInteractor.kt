/*
 * Tracks the users of a full-duplex call on a dynamic channel, driven by call state machine events
 * and by channel, user-state and notification streams from the repository. An outgoing call names
 * a new channel, records each receiver and the channel it was on, and asks the handler to create
 * the channel. When the channel arrives, users are moved onto it. User-state updates then add or
 * remove members of activeUsers, which is published through activeUsersSubject. An active GSM call
 * or an emergency call blocks calls from starting, and endCall moves users back and resets all
 * call fields.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.fdx_call.data.CallDataRepository
import com.norvivex.flex.features.fdx_call.data.datasource.protobuf.mapper.DynamicChannelDataMapper
import com.norvivex.flex.features.fdx_call.data.model.DynamicCall
import com.norvivex.flex.features.fdx_call.data.model.NotificationEntity
import com.norvivex.flex.features.fdx_call.data.model.UserState
import com.norvivex.flex.features.fdx_call.domain.interactor.UseCase
import com.norvivex.flex.features.fdx_call.domain.interactor.emergency.GetEmergencyCallStarted
import com.norvivex.flex.features.fdx_call.domain.repository.UserRepository
import com.norvivex.flex.features.ptv_norvivex.sip.CalledUser
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.state_mashine.SessionState

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject

/**
 * The telephony wrapper may be null. In that case the outgoing GSM check runs nothing, while the
 * incoming checks treat a null wrapper as no GSM call.
 */
class FdxCallInteractor(
    stateMachine: FdxCallStateMachine,
    val callDataRepository: CallDataRepository,
    userRepository: UserRepository,
    private val channelDataMapper: DynamicChannelDataMapper,
    private val scheduler: BaseSchedulerProvider,
    private val getEmergencyCallStarted: GetEmergencyCallStarted,
    private val telephonyManagerWrapper: TelephonyManagerWrapper? = ServiceManagers.get(TelephonyManagerWrapper::class.java)
) : FdxCall(stateMachine, userRepository) {

    /**
     * Every emission is the live activeUsers list itself, not a copy, so holders of an earlier
     * emission see later mutations. A new subscriber gets the most recent emission at once.
     */
    private val activeUsersSubject = BehaviorSubject.create<List<User>>()
    val activeUsersObservable: Observable<List<User>> = activeUsersSubject

    /**
     * Written by the GetEmergencyCallStarted subscription and read by both checkHigherPriorityCall
     * overloads, possibly on other threads. It stays false until the use case emits.
     */
    @Volatile
    private var isEmergencyStarted = false

    /**
     * Null until setConnectionState is first called, so initiateOutgoingCall fails with
     * IllegalStateException before then.
     */
    private var connState: IConnectionState.State? = null

    /**
     * Re-read from the repository on every access rather than cached, so it reflects the latest
     * current-user record.
     */
    internal val currentUser
        get() = userRepository.currentUser()

    /**
     * Each receiver of an outgoing call paired with the id of its channel before the call, or -1
     * if it had none. endCall uses these ids to move receivers back. Only onOutgoingCallSent adds
     * entries, so on the receiving side the list stays empty.
     */
    private val calledUsers = mutableListOf<CalledUser>() // dynamic = calledUsers list

    /**
     * Users listed in the dynamic channel's userIdsToAdd. Its first element is kept at the head of
     * activeUsers by addActiveUser.
     */
    private val configUsers = mutableListOf<User>()  // dynamic = suspended User

    /**
     * Users actually on the dynamic channel. When a removal leaves fewer than two, updateUser
     * cancels the call.
     */
    private val activeUsers = mutableListOf<User>()  // dynamic = Actual User on channels
    /**
     * The sentinel means no outgoing call. moveCallUsersToChannel compares incoming channel names
     * against this value to recognise the channel this side created. The incoming path never
     * changes it, which is how endCall tells the two roles apart.
     */
    private var dynamicChannelName = "<-no-name->"
    /**
     * -1 means the server id is not known yet. While it is -1, updateUser skips the "left the
     * channel" removal test.
     */
    private var dynamicChannelId = -1
    /**
     * The current user's channel before the call, or -1. endCall passes it when taking the current
     * user off the dynamic channel.
     */
    private var prevCurrentUserChannelId = -1

    /**
     * Every subscription made here is handed to setDisposer, so its lifetime follows the parent's
     * disposal.
     */
    init {
        d { "init" }

        // The channel id is reset to -1 because the real id only arrives later through
        // channelObservable. The name is made unique with the current millis, so it reads "fdx
        // call #" followed by that number. The id list starts with the current user, followed by
        // every receiver.
        val outgoingCallSentDisposable = stateMachine.listener.onOutgoingCallSent()
            .subscribe(object : Consumer<FdxCallMetadata> {
                override fun accept(metadata: FdxCallMetadata) {
                    d { "LISTENER onOutgoingCallSent start ${logCallState()}" }

                    dynamicChannelId = -1
                    dynamicChannelName = "fdx call #${System.currentTimeMillis()}"
                    prevCurrentUserChannelId = currentUser.channel?.id ?: -1

                    val dynamicUserIds = mutableListOf(currentUser.id)
                    metadata.users.forEach { user ->
                        calledUsers.add(CalledUser(user, user.channel?.id ?: -1))
                        dynamicUserIds.add(user.id)
                    }

                    // With a first receiver, activeUsers is seeded with the caller and that
                    // receiver. For a non-direct channel, these two are the only users
                    // moveCallUsersToChannel later moves.
                    metadata.firstReceiver?.let { user ->
                        activeUsers.add(userRepository.currentUser())
                        activeUsers.add(user)
                    }

                    // The -1 id asks for a new channel, which is identified afterwards by the name
                    // and the creator id.
                    stateMachine.handler.makeChannel(
                        dynamicChannelId,
                        dynamicChannelName,
                        currentUser.id,
                        dynamicUserIds,
                        metadata.direct
                    )

                    d { "LISTENER onOutgoingCallSent end ${logCallState()}" }
                }
            })
        setDisposer(outgoingCallSentDisposable)


        // A cancelled active call goes straight to the full cleanup in endCall.
        val activeCallCanceledDisposable =
            stateMachine.listener.onActiveCallCanceled().subscribe(object : Consumer<User> {
                override fun accept(user: User) {
                    d { "LISTENER onActiveCallCanceled" }
                    endCall()
                }
            })
        setDisposer(activeCallCanceledDisposable)

        val addUserToCallDisposable = stateMachine.listener.onAddUserToCall()
            .subscribe(object : Consumer<User> {
                override fun accept(receiver: User) {
                    d { "LISTENER onAddUserToCall" }
                    addUserToCall(receiver)
                }
            })
        setDisposer(addUserToCallDisposable)

        // Only channels that userRepository reports as including the current user get through, so
        // channels of unrelated calls never reach moveCallUsersToChannel.
        val channelObservableDisposable = callDataRepository.channelObservable
            .filter { dynamicData ->
                val isCurrentUserAtChannel = userRepository.isCurrentUserAtChannel(dynamicData)
                isCurrentUserAtChannel
            }.subscribe(object : Consumer<DynamicCall> {
                override fun accept(dynamicData: DynamicCall) {
                    d { "HANDLER channelObservable" }
                    currentUser ?: cancel()
                    moveCallUsersToChannel(dynamicData)
                }
            })
        setDisposer(channelObservableDisposable)


        val userStateObservableDisposable = callDataRepository.userStateObservable
            .subscribe(object : Consumer<UserState> {
                override fun accept(userState: UserState) {
                    d { "HANDLER userStateObservable" }

                    updateUser(userState)
                }
            })
        setDisposer(userStateObservableDisposable)


        // The subscription is made on the io scheduler, and each notification's type string is
        // dispatched by fireEventByNotification.
        val notificationObservableDisposable = callDataRepository.notificationObservable
            .subscribeOn(scheduler.io())
            .subscribe(object : Consumer<NotificationEntity> {
                override fun accept(notification: NotificationEntity) {
                    d {
                        "HANDLER notificationObservable type=${notification.type} " +
                            "userId=${notification.userId}"
                    }

                    fireEventByNotification(notification)
                }
            })
        setDisposer(notificationObservableDisposable)

        // If the use case fails, the error is logged and passed to CrashSilentHandler, and
        // isEmergencyStarted keeps its last value.
        getEmergencyCallStarted.run(UseCase.None())
            .subscribe(object : Consumer<Boolean> {
                override fun accept(isEmergencyStarted: Boolean) {
                    d { "init emergency=$isEmergencyStarted" }
                    this@FdxCallInteractor.isEmergencyStarted = isEmergencyStarted
                }
            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    Logger.e { "GetEmergencyCallStarted failed: ${t.message}" }
                    CrashSilentHandler(t)
                }
            })
            .let { setDisposer(it) }
    }

    /**
     * Receivers are only called when no GSM call is active; otherwise they get missed-call
     * notices.
     */
    override fun makeCall(receivers: List<User>, direct: Boolean) {
        checkGsmCall(receivers) {
            super.makeCall(receivers, direct)
        }
    }

    /**
     * When telephonyManagerWrapper is null, neither branch runs, so fireEvent is not invoked.
     */
    private fun checkGsmCall(receivers: List<User>, fireEvent: () -> Unit) {
        telephonyManagerWrapper?.let {
            if (it.isGsmCallActive) {
                notifyAboutActiveGsmCall(receivers)
            } else {
                fireEvent()
            }
        }
    }

    /**
     * The listener is notified, and the same receivers are registered and announced as a missed
     * call, both locally and through the handler.
     */
    private fun notifyAboutActiveGsmCall(receivers: List<User>) {
        stateMachine.listener.notifyAboutGsmCall()
        stateMachine.listener.registerMissedCall(receivers)
        stateMachine.handler.notifyAboutMissedCall(receivers)
    }

    /**
     * An unknown user id falls back to a default User(), and unrecognised types are ignored.
     * STOP_BUSY differs from CALL_STOP only by the true flag passed to cancel. The MISSED type
     * ignores the user.
     */
    private fun fireEventByNotification(notification: NotificationEntity) {
        val user = userRepository.getUser(notification.userId) ?: User()
        when (notification.type) {
            "FDX_NORVIVEX_INCOMING_CALL_DIRECT" -> takeCallByPriority(user, true)
            "FDX_NORVIVEX_INCOMING_CALL" -> takeCallByPriority(user, false)
            "FDX_NORVIVEX_CALL_STOP" -> cancel(user)
            "FDX_NORVIVEX_OUTGOING_RINGING" -> onRinging(user)
            "FDX_NORVIVEX_CALL_PING" -> ping(user)
            "FDX_NORVIVEX_RINGING_STOP" -> onCancelRinging(user)
            "FDX_NORVIVEX_CALL_START" -> onAcceptCall(user)
            "FDX_NORVIVEX_CALL_MISSED" -> updateMissedNotifications()
            "FDX_NORVIVEX_CALL_STOP_BUSY" -> cancel(user, true)
            "FDX_NORVIVEX_PTT_OFF" -> receivePttOff(user)
            "FDX_NORVIVEX_PTT_ON" -> receivePttOn(user)
            else -> {}
        }
    }

    private fun takeCallByPriority(user: User, direct: Boolean) {
        checkHigherPriorityCall(user) {
            takeCall(user, direct)
        }
    }

    /**
     * This is the incoming-notification check. A GSM call or an emergency rejects the caller
     * through the handler with the true flag and refreshes missed-call notifications. The
     * no-argument overload instead fires state machine events.
     */
    private fun checkHigherPriorityCall(user: User, fireEvent: () -> Unit) {
        d { "checkHigherPriorityCall userId=${user.id} emergency=$isEmergencyStarted" }
        if (telephonyManagerWrapper?.isGsmCallActive == true || isEmergencyStarted) {
            handler.rejectFdxCall(user, true)
            listener.updateMissedCallsNotifications()
        } else {
            fireEvent()
        }
    }

    /**
     * Move all user we called to created channel
     */
    private fun moveCallUsersToChannel(channel: DynamicCall) {
        // The server id is stored for any channel passed in, even one this side did not create.
        d { "moveCallUsersToChannel start ${logCallState()}" }
        d {
            "moveCallUsersToChannel channelId=${channel.channelId} " +
                "channelName=${channel.channelName} cachedChannel=$dynamicChannelName"
        }
        dynamicChannelId = channel.channelId
        // Only the creator of a direct channel whose name matches the cached name moves itself and
        // every called user. For example, a direct call from user 1 to users 4 and 9 moves users
        // 1, 4 and 9.
        if (channel.channelName == dynamicChannelName && channel.direct && currentUser.id == channel.creatorId) {

            d {
                "moveCallUsersToChannel " +
                    "receivers=${calledUsers.map { it.user.id }}"
            }

            userRepository.addUserToDynamicChannel(currentUser, channel.channelId)
            moveUsersToChannel(
                calledUsers.map { it.user },
                dynamicChannelId
            )
        }

        // configUsers is replaced for every matching channel, whichever side created it.
        configUsers.clear()
        configUsers.addAll(userRepository.getUsers(channel.userIdsToAdd))

        // On a direct channel, everyone listed counts as active right away. On a non-direct
        // channel, activeUsers keeps the seed from onOutgoingCallSent.
        if (channel.direct) {
            activeUsers.clear()
            activeUsers.addAll(userRepository.getUsers(channel.userIdsToAdd))
        }

        // On a non-direct channel the creator moves only activeUsers. For a call to users 4 and 9
        // with first receiver 4, that is the caller and user 4.
        if (channel.channelName == dynamicChannelName && !channel.direct && currentUser.id == channel.creatorId) {
            moveUsersToChannel(activeUsers, dynamicChannelId)
        }
        d { "moveCallUsersToChannel end ${logCallState()}" }
    }

    /**
     * The loop iterates over a copy, so repository callbacks that change the passed list, such as
     * activeUsers, cannot disturb it.
     */
    private fun moveUsersToChannel(users: List<User>, channelId: Int) {
        d {
            "moveUsersToChannel users=${users.map { it.id }} " +
                "channelId=$dynamicChannelId channelName=$dynamicChannelName"
        }
        users.toList().forEach { user ->
            userRepository.addUserToDynamicChannel(user, channelId)
        }
    }

    /**
     * The first config user is always inserted at index 0. For example, with configUsers [5, 7]
     * and activeUsers [7], adding user 5 gives [5, 7]. Duplicates are not checked here; callers
     * test contains first.
     */
    private fun addActiveUser(user: User) {
        if (configUsers.size >= 1 && user.id == configUsers[0].id) {
            activeUsers.add(0, user)
        } else {
            activeUsers.add(user)
        }
        activeUsersSubject.onNext(activeUsers)
    }

    /**
     * The emptied list is published, so UI holders of the shared list see it empty too.
     */
    private fun clearActiveUsers() {
        activeUsers.clear()
        activeUsersSubject.onNext(activeUsers)
    }

    private fun updateUser(userState: UserState) {
        updateUser(
            userState.user,
            userState.channel,
            userState.dynamicChannel,
            userState.isSessionChanged
        )
    }

    /**
     * This reads dynamicChannelId, so the id must be set before the call, as the incoming path
     * does just above its use.
     */
    private fun getActiveUserFromChannel(channel: DynamicCall): List<User> {
        return userRepository.getUsers(channel.userIdsToAdd).filter {
            it.channel?.id == dynamicChannelId
        }
    }

    /**
     * Logic of update user by callback event
     */
    private fun updateUser(
        user: User,
        channel: Channel,
        dynamicChannel: DynamicCall?,
        isSessionChanged: Boolean
    ) {
        // Updates are handled only for the current user or a config user, and all others are
        // dropped without a UI event. Inside, the current user on an "fdx call #" channel is
        // checked for an incoming call. An incoming call exists when there are no called users and
        // the current user is listed, or when a config user is not yet active. In that case the
        // first listed user becomes whoTakeCall, the id and lists are rebuilt, and incoming-accept
        // then channel-prepared events fire. A caller gets only channel-prepared, carrying its
        // first receiver.
        d { "updateUser start ${logCallState()}" }
        d {
            "updateUser UserState user=${user.id} " +
                "dynamic=${dynamicChannel != null} isSessionChanged=$isSessionChanged"
        }
        (if (user.id == currentUser.id || configUsers.any { it.id == user.id }) user else null)?.let { user ->
            dynamicChannel?.let { dynamic ->

                val channelName = channel.name ?: ""
                if (user == currentUser && channelName.startsWith("fdx call #")) {

                    if (user.channel == null) {
                        user.channel = channel
                    }

                    var calledUser: User? = calledUsers.firstOrNull()?.user

                    val users = userRepository.getUsers(dynamic.userIdsToAdd)

                    d { "updateUser UserState user=${user.id} calledUser=${calledUser?.id} channel=$channelName" }

                    // incoming event
                    if (calledUser == null && users.any { it == currentUser } ||
                        configUsers.contains(user) && !activeUsers.contains(user)
                    ) {

                        calledUser = users.firstOrNull()
                        calledUser?.let { whoTakeCall ->

                            d {
                                "updateUser UserState=IncomingEventAccept " +
                                    "user=${whoTakeCall.id} direct=${dynamic.direct}"
                            }

                            dynamicChannelId = channel.id

                            // copy dynamic users to suspended..
                            configUsers.clear()
                            configUsers.addAll(users)

                            activeUsers.clear()
                            activeUsers.addAll(getActiveUserFromChannel(dynamic))

                            checkHigherPriorityCall {
                                stateMachine.fireIncomingAcceptEvent(
                                    whoTakeCall,
                                    dynamic.direct
                                )
                            }
                        }
                    }

                    calledUser?.let { receiver ->
                        d { "updateUser UserState=EventChannelPrepared receiver=$receiver" }
                        checkHigherPriorityCall {
                            stateMachine.fireChannelPreparedEvent(receiver)
                        }
                    }
                }
            }

            // remove user from active users on session was changes
            if (dynamicChannelId != -1 && channel.id != dynamicChannelId
                            || user.session != 0 && isSessionChanged) {
                // This runs when a known dynamic channel differs from the user's channel, or when
                // a user with a nonzero session reports a session change. For example, with
                // activeUsers [1, 4], if user 4 moves elsewhere, one user is left, so the call is
                // cancelled for the current user with the false flag.
                d {
                    "updateUser removeUserId=${user.id} Channel changed new(${channel.id}) != " +
                        "before($dynamicChannelId) sessionChanged=$isSessionChanged"
                }
                removeActiveUser(user)
                if (activeUsers.size < 2) {
                    d { "updateUser UserState=EventStop currentUserId=${currentUser.id} " +
                        "activeUsersIds=${activeUsers.map { it.id }}" }
                    super.cancel(currentUser, false)
                }
            } else if (channel.id == dynamicChannelId && !activeUsers.contains(user)) {
                // The contains test in this branch keeps a user already active from being added
                // twice.
                d {
                    "updateUser addUserId=${user.id} Channel changed new(${channel.id}) != " +
                        "before($dynamicChannelId) sessionChanged=$isSessionChanged"
                }
                // prevent duplication
                addActiveUser(user)
            }

            // update active users on ui
            stateMachine.fireUpdateActiveUsersEvent(activeUsers)
            // fireUpdateActiveUsersEvent above runs for every handled user, whether or not the
            // list changed.
            d { "updateUser end ${logCallState()}" }
        }
    }

    /**
     * Removal uses equality, and the list is published even when nothing was removed.
     */
    private fun removeActiveUser(user: User) {
        activeUsers.remove(user)
        activeUsersSubject.onNext(activeUsers)
    }

    /**
     * GSM takes precedence over an emergency, and either one replaces fireEvent with its own state
     * machine event.
     */
    private fun checkHigherPriorityCall(fireEvent: () -> Unit) {
        d { "checkHigherPriorityCall emergency=$isEmergencyStarted" }
        if (telephonyManagerWrapper?.isGsmCallActive == true) {
            stateMachine.fireGsmCall()
        } else if (isEmergencyStarted) {
            stateMachine.fireEmergencyCall()
        } else {
            d { "checkHigherPriorityCall DEF" }
            fireEvent()
        }
    }

    /**
     * The stored state is what initiateOutgoingCall checks against Synchronised.
     */
    fun setConnectionState(state: IConnectionState.State?) {
        connState = state

        // Only ConnectionLost cancels the call and notifies the listener.
        if (state == IConnectionState.State.ConnectionLost) {
            cancelCall()
            stateMachine.listener.connectionLost()
        }
    }

    fun getCurrentCallState(): Observable<SessionState> {
        return stateMachine.currentStateObservable
    }

    /**
     * Empty receivers are rejected before the connection is checked. makeCall runs eagerly when
     * this method is called, not when the result is subscribed. Completion does not mean a call
     * started, since the GSM check can turn it into missed-call notices.
     */
    fun initiateOutgoingCall(receivers: List<User>, direct: Boolean): Completable {
        d { "initiateOutgoingCall direct=$direct thread=${Thread.currentThread().name}" }
        return if (receivers.isNotEmpty()) {
            if (connState == IConnectionState.State.Synchronised) {
                makeCall(receivers, direct)
                Completable.complete()
            } else {
                Completable.error(IllegalStateException())
            }
        } else {
            Completable.error(IllegalArgumentException())
        }

    }

    /**
     * These accessors return the state machine listener's streams unchanged, so subscribers see
     * its events directly.
     */
    fun onOutgoingCallInitiated(): Observable<FdxCallMetadata> {
        d { "onOutgoingCallInitiated" }
        return stateMachine.listener.onOutgoingCallInitiated()
    }

    fun onOutgoingCallNoAnswer(): Observable<List<User>> {
        return stateMachine.listener.onOutgoingCallNoAnswer()
    }

    fun onOutgoingCallIsBusy(): Observable<User> {
        return stateMachine.listener.onOutgoingCallIsBusy()
    }

    fun onOutgoingCallCanceled(): Observable<List<User>> {
        return stateMachine.listener.onOutgoingCallCanceled()
    }

    fun onOutgoingCallRejected(): Observable<User> {
        return stateMachine.listener.onOutgoingCallRejected()
    }

    fun onOutgoingCallAccepted(): Observable<String> {
        return stateMachine.listener.onOutgoingCallAccepted()
    }

    fun onIncomingCall(): Observable<User> {
        return stateMachine.listener.onIncomingCall()
    }

    fun onIncomingCallAccepted(): Observable<String> {
        return stateMachine.listener.onIncomingCallAccepted()
    }

    fun onConnectionLost(): Observable<Boolean> {
        return stateMachine.listener.onConnectionLost()
    }

    fun onUserIsNotAvailable(): Observable<User> {
        return stateMachine.listener.onUserIsNotAvailable()
    }

    /**
     * These counts read the lists directly. After endCall, all three are zero.
     */
    fun getCalledUserCount(): Int {
        return calledUsers.size
    }

    fun getConfigUserCount(): Int {
        return configUsers.size
    }

    fun getActiveUserCount(): Int {
        return activeUsers.size
    }

    /**
     * The stop event fires before the state machine is stopped, passing null.
     */
    fun disableFdxCallFeature() {
        stateMachine.fireStopEvent(null)
        stateMachine.stop()
    }

    /**
     * Called users are restored only when the cached name has the outgoing prefix. A callee's name
     * stays at the sentinel, so only its own user is handled. The handler receives the
     * already-cleared activeUsers, and the name, id and previous channel return to their no-call
     * values.
     */
    override fun endCall() {
        d { "endCall receivers=${calledUsers.map { it.user.id }}" }
        userRepository.removeUserFromDynamicChannel(currentUser, prevCurrentUserChannelId)
        if (dynamicChannelName.startsWith("fdx call #")) {
            calledUsers.forEach { user ->
                userRepository.removeUserFromDynamicChannel(user.user, user.prevChannelId)
            }
        }

        clearActiveUsers()
        calledUsers.clear()
        configUsers.clear()
        stateMachine.handler.onConnectedUsersUpdate(activeUsers)

        dynamicChannelName = "<-no-name->"
        dynamicChannelId = -1
        prevCurrentUserChannelId = -1
    }

    /**
     * Cancels by pushing the state machine into its emergency state, the same event
     * checkHigherPriorityCall fires.
     */
    fun cancelByEmergency() {
        d { "cancelByEmergency" }
        stateMachine.fireEmergencyCall()
    }

    /**
     * prevCurrentUserChannelId is overwritten with the current user's present channel. The
     * receiver is not added to calledUsers, so endCall does not move it back.
     */
    private fun addUserToCall(receiver: User) {
        prevCurrentUserChannelId = currentUser.channel?.id ?: -1
        d { "addUserToCall user=${receiver.id}" }

        userRepository.addUserToDynamicChannel(receiver, dynamicChannelId)

        d { "addUserToCall ${logCallState()}" }
    }

    /**
     * Builds the id snapshot of the three lists that the start and end log lines print.
     */
    private fun logCallState(): String {
        return "configs=${configUsers.map { it.id }} " +
            "receivers=${calledUsers.map { it.user.id }} " +
            "active=${activeUsers.map { it.id }}"
    }

    /**
     * Removes the receiver from the current dynamic channel id through the repository and leaves
     * the three lists unchanged.
     */
    private fun removeUserFromCall(receiver: User) {
        d { "removeUserFromCall user=${receiver.id} calledUsers=${calledUsers.map { it.user.id }}" }

        userRepository.removeUserFromDynamicChannel(receiver, dynamicChannelId)
    }

    /**
     * Each message is prefixed with the current user's id, which is read again on every call.
     */
    fun d(msg: () -> String) {
        Logger.d { "[${currentUser.id}] ${msg()}" }
    }
}
