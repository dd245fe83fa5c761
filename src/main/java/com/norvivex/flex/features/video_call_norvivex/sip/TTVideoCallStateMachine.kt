package com.norvivex.flex.features.video_call_norvivex.sip

import android.util.Log
import com.google.gson.Gson
import com.google.protobuf.MessageLite
import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine
import com.norvivex.flex.features.ptv_norvivex.sip.ITTPtvStateMachine
import com.norvivex.flex.features.uaj.UserActionJournalFeature
import com.norvivex.flex.features.video_call_norvivex.ITTVideoCallProvider
import com.norvivex.flex.features.video_call_norvivex.TTVideoCallFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexProtocol
import com.norvivex.flex.service.NorvivexProtocol.MessageType
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.notification.NorvivexNotificationManager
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
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

/**
 * Drives one video call through sipManager's session states. The caller creates a temporary
 * channel, both users are moved into it, and cancelCall later moves them back to the channels
 * saved before the call.
 */
class TTVideoCallStateMachine(val presenter: ITTVideoCallProvider)
    : LifeCycle(),
        ITTVideoCallStateMachine {

    private val sipManager: SipManager by lazy { sipManagerFactory() }
    private var dynamicChannelName: String = "<-no-name->"
    private var dynamicChannelId: Int = -1
    private val mConnectionManager: ConnectionManager by lazy { connectionManagerFactory() }
    private var mUserActionJournalFeature = FeatureHelper(UserActionJournalFeature::class.java)

    private var calledUser: User? = null
    private var prevCurrentUserChannelId = -1
    private var prevCalledUserChannelId = -1
    private val compositeDisposable = CompositeDisposable()
    private val telephonyManagerWrapper: TelephonyManagerWrapper by lazy { telephonyManagerWrapperFactory() }

    private val TAG = TTVideoCallStateMachine::class.java.simpleName

    private val currentUser: User?
        get() {
            val userManager = ServiceManagers.get(UserManager::class.java)
            return userManager?.getCurrentUser()
        }

    init {
        // Registered under TAG and removed in stop(). Users are moved back and the channel fields
        // are reset before the presenter hears of the cancel.
        sipManager.addSessionFinishedState(TAG) { _, featureConfig ->
            cancelCall()

            presenter.callCancelled(
                    reason = featureConfig.reason,
                    fromSip = featureConfig.fromSip,
                    callingUser = featureConfig.callingUser)
        }
    }

    override fun fire(event: SessionEvent) {
        sipManager.fire(event)
    }

    override fun getHandledMessageTypes(): Set<MessageType> =
            setOf(
                    MessageType.ChannelState,
                    MessageType.UserState,
                    MessageType.Notification)

    override fun handleMessage(type: MessageType?, msg: MessageLite?) {
        Log.d(TAG, "=handleMessage VideoCall")
        when (type) {
            MessageType.ChannelState -> {
                (msg as? NorvivexProto.ChannelState)
                        ?.takeIf { it.hasTemporary() && it.hasName() && it.name == dynamicChannelName }
                        ?.let {
                            Log.d(TAG, "=handleMessage ChannelState msg=" + msg.toString())

                            // Without a current user nobody can be moved, so the session is
                            // stopped with a null user.
                            if (currentUser == null) {
                                sipManager.fire(EventStop(null))
                                return
                            }

                            // The id is stored before the move requests go out, so the UserState
                            // check below sees the move into this channel as no change.
                            dynamicChannelId = it.channelId
                            addUserToDynamicChannel(currentUser, it.channelId)
                            addUserToDynamicChannel(calledUser, it.channelId)
                        }
            }
            MessageType.UserState -> {
                (msg as? NorvivexProto.UserState)
                        ?.takeIf { it.userId == currentUser?.id || it.userId == calledUser?.id }
                        ?.let {
                            val user: User = getUserByUserState(it)
                            val manager = ServiceManagers.get(ChannelManager::class.java)
                            val ch = manager?.getChannel(it.channelId) ?: Channel()
                            val channelName = ch?.name ?: ""
                            // The current user has landed in a dynamic channel carrying the call
                            // prefix. This fires EventChannelPrepared, and the ringing states
                            // react to it by sending VIDEO_CALL or VIDEO_RINGING.
                            if (user == currentUser && ch!!.isDynamic && channelName.startsWith(DYNAMIC_CHANNEL_NAME)) {
                                if (user.channel == null) {
                                    user.channel = ch
                                }
                                Log.d(TAG, "=handleMessage VideoCall UserState channel EventChannelPrepared new(" + it.channelId
                                        + ") != before(" + dynamicChannelId
                                        + ") session new(" + it.session
                                        + ") != before(" + user.session + ")")
                                sipManager.fire(EventChannelPrepared(calledUser))
                            }
                            // A party leaving the known dynamic channel, or a new session id, ends
                            // the call. While dynamicChannelId is -1 (callee side, or after
                            // cancelCall), only the session check applies.
                            if ((dynamicChannelId != -1 && it.channelId != dynamicChannelId)
                                    || it.hasSession() && it.session != user.session) {
                                Log.d(TAG, "=handleMessage VideoCall UserState channel changed new(" + it.channelId
                                        + ") != before(" + dynamicChannelId
                                        + ") session new(" + it.session
                                        + ") != before(" + user.session + ")")

                                sipManager.fire(EventStop(
                                        // параметр указывает кто закрыл сессию
                                        if (it.actor == calledUser?.id) calledUser else currentUser ));
                            }
                        }
            }
            MessageType.Notification -> {
                (msg as? NorvivexProto.Notification)
                        ?.takeIf { it.actor != currentUser?.id }
                        ?.let { notification ->
                            val currentCallUser = getActor(notification)
                            Log.d(TAG, "=handleMessage VideoCall Notification=${notification.type} user=${currentCallUser.id}")

                            // A null type ends handling. Unknown types are dropped.
                            when (notification.type ?: return) {
                                VIDEO_CALL_MISSED -> {
                                    // The refresh runs after a 3 second delay.
                                    updateMissedCallsNotifications()
                                }
                                VIDEO_CALL ->
                                    sipManager.fire(EventIncomingCall(currentCallUser))
                                VIDEO_CALL_START ->
                                    sipManager.fire(EventAccept(currentCallUser))
                                VIDEO_RINGING ->
                                    sipManager.fire(EventRinging(currentCallUser))
                                VIDEO_CALL_PING ->
                                    sipManager.fire(EventPing(currentCallUser))
                                VIDEO_CALL_STOP ->
                                    sipManager.fire(EventStop(currentCallUser))
                                VIDEO_CALL_STOP_BUSY ->
                                    sipManager.fire(EventStop(currentCallUser, true))
                                VIDEO_CALL_CAMERA_ON ->
                                    sipManager.fire(EventRecvCamera(currentCallUser, true))
                                VIDEO_CALL_CAMERA_OFF ->
                                    sipManager.fire(EventRecvCamera(currentCallUser, false))
                                VIDEO_CALL_MIC_ON ->
                                    sipManager.fire(EventRecvMic(currentCallUser, true))
                                VIDEO_CALL_MIC_OFF ->
                                    sipManager.fire(EventRecvMic(currentCallUser, false))
                                else -> {
                                }
                            }
                        }
            }
            else -> {
            }
        }
    }

    /**
     * Unknown actors fall back to an empty User(), so the event still fires.
     */
    private fun getActor(notification: NorvivexProto.Notification) =
            ServiceManagers.get(UserManager::class.java)?.getUser(notification.actor) ?: User()

    /**
     * Unknown users fall back to an empty User(). Such a user does not equal currentUser, so only
     * the stop check below applies.
     */
    private fun getUserByUserState(userState: NorvivexProto.UserState) =
            ServiceManagers.get(UserManager::class.java)?.getUser(userState.userId) ?: User()

    private val notificationManager: NorvivexNotificationManager?
        get() {
            return ServiceManagers.get(NorvivexNotificationManager::class.java)
        }

    /**
     * Logs a missed call, tells the peer with VIDEO_CALL_MISSED and an empty payload, and informs
     * TTVideoCallFeature.
     */
    private fun onGsmCall(userOther: User) {
        registerMissedCall(userOther)

        notificationManager?.sendNotification(userOther, VIDEO_CALL_MISSED, byteArrayOf())

        FeatureHelper(TTVideoCallFeature::class.java)
                .use { it.onGsmCall() }
    }

    /**
     * The callback is removed first, so finishing the session here does not run cancelCall through
     * it. A state not listed is left as is.
     */
    override fun stop() {
        super.stop()

        sipManager.removeSessionFinishedState(TAG)

        when (sipManager.currentState()) {
            is SessionOutgoingRinging ->
                sipManager.finishSession()
            is SessionStarted ->
                sipManager.finishSession()
            is SessionIncomingRinging ->
                sipManager.finishSession()
            is SessionOutgoingCall ->
                sipManager.finishSession()
        }
        // Cancels pending timers: the 25 s ringing timeout, the 20 s prepared timer and the 3 s
        // missed-call refresh.
        compositeDisposable.clear()
    }

    /**
     * Skipped when the journal feature is disabled or there is no current user.
     */
    private fun registerMissedCall(toUser: User) {
        mUserActionJournalFeature.use { uajF ->
            currentUser?.let { user ->
                uajF.registerVideoCallEvent(user, toUser, false, false)
            }
        }
    }

    /**
     * Resetting the name and id makes the ChannelState and UserState handlers stop matching this
     * call.
     */
    fun cancelCall() {
        // убрать CurrentUser в prevCurrentUserChannelId из мой динамический
        // убрать calledUser в prevCalledUserChannelId из его динамического
        removeUserFromDynamicChannel(currentUser, prevCurrentUserChannelId)
        removeUserFromDynamicChannel(calledUser, prevCalledUserChannelId)

        dynamicChannelName = "<-no-name->"
        dynamicChannelId = -1
        prevCurrentUserChannelId = -1
        prevCalledUserChannelId = -1
        Log.d(TAG, "<=cancelCall VIDEO_NORVIVEX")
    }

    /**
     * Does nothing without a current user. The millisecond suffix makes each channel name
     * distinct, for example "video call #" + 1234 gives "video call #1234".
     */
    fun sendCall(calledUser: User) {
        val currentUser = currentUser ?: return
        this.calledUser = calledUser

        dynamicChannelId = -1
        dynamicChannelName = DYNAMIC_CHANNEL_NAME + System.currentTimeMillis()
        val call = DynamicCall(
                listOf<Int>(currentUser.id, calledUser.id),
                System.currentTimeMillis().toString(),
                dynamicChannelName,
                0, 0,
                currentUser.id, 0)
        val callingJson = Gson().toJson(call)
        val configBuilder = NorvivexProto.KeyValue.newBuilder().setKey("dynamic_call_config").setValue(callingJson)
        val no_ptt_queue = NorvivexProto.KeyValue.newBuilder().setKey("no_ptt_queue").setValue("1")
        val channelBuilder = NorvivexProto.ChannelState.newBuilder()
        channelBuilder.setTemporary(true)
        channelBuilder.setParent(call.parentChannelId)
        channelBuilder.setName(call.channelName)
        channelBuilder.addConfig(configBuilder)
        channelBuilder.addConfig(no_ptt_queue)

        // Saved so cancelCall can return both users. -1 means the user had no channel.
        prevCurrentUserChannelId = currentUser.channel?.id ?: -1
        prevCalledUserChannelId = calledUser.channel?.id ?: -1
        Log.d(TAG, "=sendCall DynamicChannel dynamic_call_config=" + callingJson
                + " prevCurrentUserChannelId=" + prevCurrentUserChannelId
                + " prevCalledUserChannelId=" + prevCalledUserChannelId)
        // The server's ChannelState reply for this name is handled in handleMessage, which then
        // moves both users in.
        mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.ChannelState, channelBuilder)
    }

    /**
     * Callee side: only records the caller and both previous channels. The caller creates the
     * channel.
     */
    fun recvCall(calledUser: User) {
        prevCurrentUserChannelId = currentUser?.channel?.id ?: -1
        prevCalledUserChannelId = calledUser.channel?.id ?: -1
        this.calledUser = calledUser
    }

    fun addUserToDynamicChannel(user: User?, channelId: Int) {
        // A null user is ignored.
        user ?: return
        Log.d(TAG, "addUserToDynamicChannel user=${user.toString()} channelId=${channelId}")
        NorvivexProto.UserState.newBuilder()
                .setSession(user.session)
                .setUserId(user.id)
                .setChannelId(channelId)
                .let { mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.UserState, it) }
    }

    /**
     * Target is the saved channel. If that channel is unknown or dynamic, the user's "group"
     * config is used instead, default 0. No request is sent when the user already sits in the
     * target, or sits in an emergency or non-dynamic channel.
     */
    private fun removeUserFromDynamicChannel(user: User?, initialChannelId: Int) {
        user ?: return
        val manager = ServiceManagers.get(ChannelManager::class.java)
        val channel = if (manager != null) manager.getChannel(initialChannelId) else null
        val channelId: Int = if (channel == null || channel.isDynamic) {
            user.getIntConfig("group", 0)
        } else {
            initialChannelId
        }
        Log.d(TAG, "=>removeUserFromDynamicChannel user=${user.toString()}")
        user.channel?.let { channel ->
            if (channel.id == channelId) {
                return
            }
            if (channel.isEmergency || !channel.isDynamic) {
                return
            }
        }

        Log.d(TAG, "<=removeUserFromDynamicChannel user=${user.toString()} channelId=${channelId}")
        NorvivexProto.UserState.newBuilder()
                .setSession(user.session)
                .setUserId(user.id)
                .setChannelId(channelId)
                .let { mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.UserState, it) }
    }

    private fun updateMissedCallsNotifications() {
        // Kept in compositeDisposable so stop() can cancel it.
        compositeDisposable.add(
                Completable
                        .timer(3, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            mUserActionJournalFeature.use { uajF ->
                                currentUser?.let { user ->
                                    uajF.updateMissedVideoCallsNotifications(user)
                                }
                            }
                        }
        )
    }

    /**
     * While a call is active, any incoming video, PTV or individual call from a different user is
     * rejected as BUSY. A repeat from the same peer yields null and keeps the state.
     */
    open inner class BaseSessionState : SessionState() {
        init {
            event<EventIncomingCall> { event, _ ->
                if (calledUser != event.user) {
                    RejectSession(event.user, ITTVideoCallStateMachine.RejectReason.BUSY)
                } else null
            }

            event<ITTPtvStateMachine.EventIncomingCall> { event, featureConfig ->
                if (featureConfig.callingUser != event.user) {
                    RejectSession(event.user, ITTVideoCallStateMachine.RejectReason.BUSY)
                } else null
            }

            event<IIndividualCallStateMachine.ReceiveNewCall> { event, featureConfig ->
                if (featureConfig.callingUser != event.user) {
                    RejectSession(event.user, ITTVideoCallStateMachine.RejectReason.BUSY)
                } else null
            }
        }
    }

    inner class SessionStarted(roomName: String, user: User, isOutgoing: Boolean) : BaseSessionState() {
        init {
            // Points sipManager at the peer's current channel as the user manager knows it, or -1
            // if none.
            onSet {
                val userManager = ServiceManagers.get(UserManager::class.java)
                if (userManager != null) {
                    val u = userManager.getUser(user.id)
                    if (u != null) {
                        sipManager.setChannelId(u.channel?.id ?: -1)
                    }
                }
                presenter.initPeerConnectionClient(isOutgoing)

                null
            }

            event<EventRestoreCall> { _, _ ->
                RestoreCall(true)
            }

            event<EventStop> { event, _ ->
                if (event.usersByTimeout) {
                    sendStopByTimeoutMessage(user)
                    presenter.callStoppedByTimeout(user)
                } else {
                    sendStopMessage(event.user)
                    presenter.stopCall()
                }

                cancelCall()
                StopSession(event.user, WorkingChannelCallFeature.FinishReason.NORMAL)
            }

            // Ends the call when the 20 second timeout on EventPing from this peer fires.
            timeout(20, TimeUnit.SECONDS, EventPing::class,
                    { event -> event.user == user },
                    { _, _ -> presenter.stopCall(); cancelCall(); StopSession(user, WorkingChannelCallFeature.FinishReason.NORMAL) })

            event<EventSendCamera> { event, _ ->
                NorvivexProto.Notification.newBuilder().apply {
                    setType(if (event.cameraOn) VIDEO_CALL_CAMERA_ON else VIDEO_CALL_CAMERA_OFF)
                    addTarget(user.id)
                    mConnectionManager.sendTcpMessage(MessageType.Notification, this)

                    presenter.sendingCameraStateToServer(!event.cameraOn)
                }

                null
            }

            event<EventRecvCamera> { event, _ ->
                presenter.receiveCameraStateFromServer(event.cameraOn)

                null
            }

            event<EventSendMic> { event, _ ->
                NorvivexProto.Notification.newBuilder().apply {
                    setType(if (event.micOn) VIDEO_CALL_MIC_ON else VIDEO_CALL_MIC_OFF)
                    addTarget(user.id)
                    mConnectionManager.sendTcpMessage(MessageType.Notification, this)

                    presenter.sendingMicStateToServer(!event.micOn)
                }

                null
            }

            event<EventRecvMic> { event, _ ->
                presenter.receiveMicStateFromServer(event.micOn)

                null
            }

            event<EventGsmCall> { _, _ ->
                onGsmCall(user)
                presenter.callStoppedByGsmCall(user)
                cancelCall()

                StopSession(user, WorkingChannelCallFeature.FinishReason.NORMAL)
            }
        }

        override fun stop() {
            super.stop()

            // Leaving the started state always moves both users back.
            cancelCall()
        }
    }

    /**
     * Callee's ringing state. The 25 second timer is cleared only on accept.
     */
    inner class SessionIncomingRinging(val user: User) : BaseSessionState() {

        private fun incomingSessionName(user: User?): String {
            return "${user?.id} -> ${currentUser?.id}"
        }

        init {
            onSet {
                sipManager.playCallAccept

                presenter.stateIncomingRinging(user, false)

                compositeDisposable.add(Completable
                        .timer(25, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { sendStopByTimeoutMessage(user); cancelCall(); presenter.callStoppedByTimeout(user) })

                presenter.createLocalMediaStream()
                presenter.onAddOutgoingRemoteMediaStream()

                null
            }

            // Evaluated once, when the state object is built, not in onSet. Reports false when the
            // emergency feature is disabled.
            FeatureHelper(EmergencyCallFeature::class.java)
                    .use { information ->
                        presenter.onEmergency(information.isEmergency(user))
                    }
                    .ifDisabled {
                        presenter.onEmergency(false)
                    }

            event<EventStop> {
                if (it.usersByTimeout) {
                    sendStopByTimeoutMessage(it.user)
                    presenter.callStoppedByTimeout(it.user)
                } else {
                    if (it.busy) {
                        FeatureHelper(BusyUserCallFeature::class.java).use { busyUserCallFeature ->
                            busyUserCallFeature.onCallStopMessageReceived(it.user!!)
                        }

                        sendStopBusyMessage(it.user)
                        presenter.callStoppedByBusy(it.user)
                    } else {
                        sendStopMessage(it.user)
                        presenter.stopCall()
                    }
                }

                cancelCall()
                StopSession(it.user, WorkingChannelCallFeature.FinishReason.NORMAL)
            }

            event<EventAccept> {
                // Both users are moved out of the temporary channel before the call starts. It
                // only serves the ringing phase, and the reset id turns off the channel-leave
                // check.
                cancelCall()

                presenter.setConfiguredScoType(it.scoType)

                val callerName = FeatureHelper(IndividualCallFeature::class.java)
                        .use { it.firstAndLastNameWithPhone(user) }
                        .ifDisabled { "" }

                sipManager.playIncomingAudio(false, AppRTCAudioManager.SPEAKER_PHONE, TTVideoCallPresenter.CALL_NOTIFICATION)
                // Cancels the 25 second ringing timeout before the session starts.
                compositeDisposable.clear()

                presenter.restorePeersVideoState()
                presenter.restoreOwnVideoState()
                presenter.restoreMuteState()

                presenter.startCall(false, callerName)

                // Incoming name is "callerId -> myId" and outgoing is "myId -> calleeId", so both
                // ends build the same name. For caller 5 and callee 9, both build "5 -> 9".
                StartSession(incomingSessionName(user), user, false)
            }

            event<EventRecvCamera> {
                presenter.receiveCameraStateFromServer(it.cameraOn)

                null
            }

            event<EventRecvMic> {
                presenter.receiveMicStateFromServer(it.micOn)

                null
            }

            // The callee reports ringing once it has been placed in the temporary channel.
            event<EventChannelPrepared> {
                NorvivexProto.Notification.newBuilder()
                        .setType(VIDEO_RINGING)
                        .addTarget(user.id)
                        .let { mConnectionManager.sendTcpMessage(MessageType.Notification, it) }

                null
            }

            event<EventGsmCall> {
                onGsmCall(user)

                presenter.callStoppedByGsmCall(user)
                cancelCall()

                StopSession(user, WorkingChannelCallFeature.FinishReason.NORMAL)
            }
        }
    }

    /**
     * Shows outgoing ringing as soon as the state is built. It waits 30 seconds for EventRinging
     * from this user.
     */
    inner class SessionOutgoingCall(user: User) : BaseSessionState() {
        init {
            event<EventStop> {
                cancelCall()
                StopSession(user, WorkingChannelCallFeature.FinishReason.NORMAL)
            }

            presenter.stateOutgoingRinging(user)

            timeout(30, TimeUnit.SECONDS, EventRinging::class,
                    { event -> event.user == user })

            event<EventGsmCall> {
                cancelCall()
                presenter.callStoppedByGsmCall(user)

                StopSession(user, WorkingChannelCallFeature.FinishReason.NORMAL)
            }
        }
    }

    inner class SessionOutgoingRinging(val user: User) : BaseSessionState() {

        private fun roomName(user: User?): String {
            return "${currentUser?.id} -> ${user?.id}"
        }

        init {
            // A stop from the peer counts as a rejection. The session is restored rather than
            // stopped, and the users are not moved here.
            event<EventStop> {
                FeatureHelper(BusyUserCallFeature::class.java).use { busyUserCallFeature ->
                    busyUserCallFeature.onCallBusy(it.user ?: user)
                }

                presenter.callCancelledFromPeer(it.user ?: user, ITTVideoCallStateMachine.RejectReason.REJECTED)
                RestoreSession()
            }

            event<EventAccept> {
                cancelCall()
                presenter.setConfiguredScoType(it.scoType)

                val callerName = FeatureHelper(IndividualCallFeature::class.java)
                        .use { it.firstAndLastNameWithPhone(user) }
                        .ifDisabled { "" }

                sipManager.playIncomingAudio(true, AppRTCAudioManager.SPEAKER_PHONE, TTVideoCallPresenter.OUTGOING_CALL_NOTIFICATION)

                presenter.initPeerConnectionClient(true)
                presenter.startCall(true, callerName)

                StartSession(roomName(user), user, true)
            }

            event<EventChannelPrepared> {
                compositeDisposable.add(Completable
                        .timer(20, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { cancelCall(); RestoreSession() })

                // The invitation goes out only after the channel exists and the caller sits in it,
                // so the callee's move can follow.
                NorvivexProto.Notification.newBuilder()
                        .setType(VIDEO_CALL)
                        .addTarget(user.id)
                        .let { mConnectionManager.sendTcpMessage(MessageType.Notification, it) }

                FeatureHelper(ReResolveSessionFeature::class.java).use { it.sendCallMessage(user) }

                presenter.stateOutgoingRinging(user)

                null
            }

            // A null filter means EventRinging from any user counts. After 30 seconds without one,
            // the users are moved back and the session restored.
            timeout(30, TimeUnit.SECONDS, EventRinging::class,
                    null,
                    { _, _ -> cancelCall(); RestoreSession() })

            event<EventGsmCall> {
                cancelCall()
                presenter.callStoppedByGsmCall(user)

                StopSession(user, WorkingChannelCallFeature.FinishReason.NORMAL)
            }
        }
    }

    /**
     * Notification type strings sent over the wire and compared exactly on receipt. Changing one
     * breaks calls with peers that still use the old string.
     */
    companion object {
        const val VIDEO_CALL = "VIDEO_NORVIVEX_INCOMING_CALL"
        const val VIDEO_RINGING = "VIDEO_NORVIVEX__OUTGOING_RINGING"
        const val VIDEO_CALL_START = "VIDEO_NORVIVEX_CALL_START"
        const val VIDEO_CALL_PING = "VIDEO_NORVIVEX_CALL_PING"
        const val VIDEO_CALL_STOP = "VIDEO_NORVIVEX_CALL_STOP"
        const val VIDEO_CALL_STOP_BUSY = "VIDEO_NORVIVEX_CALL_STOP_BUSY"
        const val VIDEO_CALL_CAMERA_ON = "VIDEO_NORVIVEX_CALL_CAMERA_ON"
        const val VIDEO_CALL_CAMERA_OFF = "VIDEO_NORVIVEX_CALL_CAMERA_OFF"
        const val VIDEO_CALL_MIC_ON = "VIDEO_NORVIVEX_CALL_MIC_ON"
        const val VIDEO_CALL_MIC_OFF = "VIDEO_NORVIVEX_CALL_MIC_OFF"
        const val VIDEO_CALL_MISSED = "VIDEO_NORVIVEX_CALL_MISSED"
        /**
         * Used both to build channel names in sendCall and to recognise them in the UserState
         * handler.
         */
        const val DYNAMIC_CHANNEL_NAME = "video call #"
    }
}
