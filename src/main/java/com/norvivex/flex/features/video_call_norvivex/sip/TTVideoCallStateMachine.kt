/*
 * Runs one peer-to-peer video call as session states on the shared SipManager, fed by server
 * ChannelState, UserState and Notification messages that handleMessage turns into session events.
 * The caller's sendCall asks the server for a temporary channel under a unique name; when the
 * server echoes that channel back, both users are moved into it, and the current user's arrival
 * there fires EventChannelPrepared. The states move from SessionOutgoingCall or
 * SessionIncomingRinging toward SessionStarted. Each call shares mutable fields: calledUser, the
 * temporary channel's name and id, and both users' earlier channel ids. sendCall or recvCall must
 * set these before cancelCall moves the users back and resets them.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import android.util.Log
import com.google.gson.Gson
import com.google.protobuf.MessageLite
import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.individual_call.IndividualCallFeature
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
import com.norvivex.flex.features.video_call_norvivex.sip.ITTVideoCallStateMachine.*
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

class TTVideoCallStateMachine(val presenter: ITTVideoCallProvider)
    : LifeCycle(),
        ITTVideoCallStateMachine {

    /**
     * Looked up on first use, so the service managers must be registered before the machine
     * touches sipManager.
     */
    internal val sipManager: SipManager by lazy { SipManagerLookup() }
    /**
     * Only a temporary ChannelState with exactly this name is taken as this call's channel;
     * sendCall sets it and cancelCall puts the placeholder back.
     */
    private var dynamicChannelName: String = "<-no-name->"
    /**
     * Stays -1 until the server reports the temporary channel; while it is -1, UserState messages
     * can stop the call only through a session change.
     */
    private var dynamicChannelId: Int = -1
    internal val mConnectionManager: ConnectionManager by lazy { ConnectionManagerLookup() }
    private var mUserActionJournalFeature = FeatureHelper(UserActionJournalFeature::class.java)

    internal var calledUser: User? = null
    /**
     * Channels the two users were in before the call, where cancelCall sends them back; -1 when a
     * user had no channel.
     */
    private var prevCurrentUserChannelId = -1
    private var prevCalledUserChannelId = -1
    /**
     * Cleared by sendCall and recvCall and set by cancelCall, so the move back runs once per call.
     */
    private var callReverted = false
    private val compositeDisposable = CompositeDisposable()
    private val telephonyManagerWrapper: TelephonyManagerWrapper by lazy { TelephonyManagerWrapperLookup() }

    private val TAG = TTVideoCallStateMachine::class.java.simpleName

    /**
     * Read fresh from UserManager on every access; null when that manager is not registered or
     * there is no current user.
     */
    internal val currentUser: User?
        get() {
            val userManager = ServiceManagers.get(UserManager::class.java)
            return userManager?.currentUserNullable
        }

    init {
        // The callback is keyed by TAG so stop can remove it. On each finish it moves users back
        // and resets the UI. From the finished state, a new outgoing or incoming call event starts
        // the matching state.
        sipManager.addSessionFinishedState(TAG) { finished ->
            cancelCall()

            presenter.stateFinished()
            finished.event(EventOutgoingCall::class) { sipManager.state(SessionOutgoingCall(it.user)) }
            finished.event(EventIncomingCall::class) { sipManager.state(SessionIncomingRinging(it.user)) }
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

    /**
     * Turns server messages into session events; messages of any other type are ignored.
     */
    override fun handleMessage(type: MessageType?, msg: MessageLite?) {
        Log.d(TAG, "=handleMessage VideoCall")
        when (type) {
            MessageType.ChannelState -> {
                (msg as? NorvivexProto.ChannelState)
                        ?.takeIf { it.hasTemporary() && it.hasName() && it.name == dynamicChannelName }
                        ?.let {
                            // The filter accepts only the temporary channel that this side
                            // requested in sendCall.
                            Log.d(TAG, "=handleMessage ChannelState msg=" + msg.toString())

                            if (currentUser == null) {
                                // The return inside the inline let leaves handleMessage, so
                                // neither user is moved.
                                sipManager.fire(EventStop(null))
                                return
                            }

                            // Recording the id lets the UserState branch notice when a user later
                            // leaves this channel.
                            dynamicChannelId = it.channelId
                            addUserToDynamicChannel(currentUser, it.channelId)
                            addUserToDynamicChannel(calledUser, it.channelId)
                        }
            }
            MessageType.UserState -> {
                (msg as? NorvivexProto.UserState)
                        ?.takeIf { it.userId == currentUser?.id || it.userId == calledUser?.id }
                        ?.let {
                            // An unknown user id gives a blank User rather than null, so the
                            // checks below still run.
                            val user: User = getUserByUserState(it)
                            val manager = ServiceManagers.get(ChannelManager::class.java)
                            // A missing ChannelManager or an unknown channel gives an empty
                            // Channel, which then fails the name check.
                            val ch = manager?.getChannel(it.channelId) ?: Channel()
                            val channelName = ch?.name ?: ""
                            // The current user landing in a dynamic channel with the call prefix
                            // is what marks the channel as ready for the ringing states.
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
                            // Example: with dynamicChannelId 42, a UserState reporting channel 7
                            // stops the call. On the callee, dynamicChannelId stays -1, so only a
                            // session change stops the call there.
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
                            // Notifications whose actor is the current user are filtered out
                            // above, so this side's own sends are not handled again.
                            Log.d(TAG, "=handleMessage VideoCall Notification=${notification.type} user=${currentCallUser.id}")

                            // A null type leaves handleMessage through the return; unknown types
                            // fall into the empty else branch.
                            when (notification.type ?: return) {
                                VIDEO_CALL_MISSED -> {
                                    // A missed-call notice changes no state; it only schedules a
                                    // refresh of the missed-call notifications.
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
                                // Same stop event as VIDEO_CALL_STOP, with its second argument set
                                // to true.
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
     * Falls back to a blank User when UserManager is missing or the actor is unknown.
     */
    private fun getActor(notification: NorvivexProto.Notification) =
            ServiceManagers.get(UserManager::class.java)?.getUser(notification.actor) ?: User()

    private fun getUserByUserState(userState: NorvivexProto.UserState) =
            ServiceManagers.get(UserManager::class.java)?.getUser(userState.userId) ?: User()

    internal val notificationManager: NorvivexNotificationManager?
        get() {
            return ServiceManagers.get(NorvivexNotificationManager::class.java)
        }

    /**
     * Logs a missed call against the other user, sends them VIDEO_CALL_MISSED and has the video
     * call feature use OnGsmCallToast.
     */
    private fun onGsmCall(userOther: User) {
        registerMissedCall(userOther)

        notificationManager?.sendNotification(userOther, VIDEO_CALL_MISSED, byteArrayOf())

        FeatureHelper(TTVideoCallFeature::class.java)
                .use(OnGsmCallToast)
    }

    override fun stop() {
        super.stop()

        // The finished callback from init is unregistered before any session is finished below.
        sipManager.removeSessionFinishedState(TAG)

        // Only the four call states finish the session; any other state is left as it is.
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
        // Drops a pending missed-calls refresh timer.
        compositeDisposable.clear()
    }

    internal fun registerMissedCall(toUser: User) {
        // Hands the journal feature a RegisterMissedCallAction for this user.
        mUserActionJournalFeature.use(RegisterMissedCallAction(toUser))
    }

    fun cancelCall() {
        // Runs once per call; the started state and the finished callback may both call it.
        if (callReverted) return
        callReverted = true
        // убрать CurrentUser в prevCurrentUserChannelId из мой динамический
        // убрать calledUser в prevCalledUserChannelId из его динамического
        removeUserFromDynamicChannel(currentUser, prevCurrentUserChannelId)
        removeUserFromDynamicChannel(calledUser, prevCalledUserChannelId)

        // Resetting makes a later ChannelState for the old call name no longer match.
        dynamicChannelName = "<-no-name->"
        dynamicChannelId = -1
        prevCurrentUserChannelId = -1
        prevCalledUserChannelId = -1
        Log.d(TAG, "<=cancelCall VIDEO_NORVIVEX")
    }

    /**
     * Caller side. It does nothing when there is no current user; otherwise the server's echo of
     * this channel drives handleMessage.
     */
    fun sendCall(calledUser: User) {
        val currentUser = currentUser ?: return
        this.calledUser = calledUser
        callReverted = false

        dynamicChannelId = -1
        // The millisecond suffix makes each call's name unique, e.g. "video call #123456"; the
        // incoming ChannelState is matched against it.
        dynamicChannelName = DYNAMIC_CHANNEL_NAME + System.currentTimeMillis()
        val call = DynamicCall(
                mutableListOf<Int>(currentUser.id, calledUser.id),
                System.currentTimeMillis().toString(),
                dynamicChannelName,
                0, 0,
                currentUser.id, 0)
        // The call description goes to the server as JSON in the channel's dynamic_call_config
        // entry.
        val callingJson = Gson().toJson(call)
        val configBuilder = NorvivexProto.KeyValue.newBuilder().setKey("dynamic_call_config").setValue(callingJson)
        val no_ptt_queue = NorvivexProto.KeyValue.newBuilder().setKey("no_ptt_queue").setValue("1")
        val channelBuilder = NorvivexProto.ChannelState.newBuilder()
        channelBuilder.setTemporary(true)
        channelBuilder.setParent(call.parentChannelId)
        channelBuilder.setName(call.channelName)
        channelBuilder.addConfig(configBuilder)
        channelBuilder.addConfig(no_ptt_queue)

        // Saved before the request goes out, while both users are still in their own channels.
        prevCurrentUserChannelId = currentUser.channel?.id ?: -1
        prevCalledUserChannelId = calledUser.channel?.id ?: -1
        Log.d(TAG, "=sendCall DynamicChannel dynamic_call_config=" + callingJson
                + " prevCurrentUserChannelId=" + prevCurrentUserChannelId
                + " prevCalledUserChannelId=" + prevCalledUserChannelId)
        mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.ChannelState, channelBuilder)
    }

    /**
     * Callee side. It saves where both users are now so cancelCall can return them, and leaves the
     * temporary channel name and id unchanged.
     */
    fun recvCall(calledUser: User) {
        prevCurrentUserChannelId = currentUser?.channel?.id ?: -1
        prevCalledUserChannelId = calledUser.channel?.id ?: -1
        this.calledUser = calledUser
        callReverted = false
    }

    /**
     * A null user is skipped; otherwise it sends the server a UserState carrying the user's
     * session and id with the target channel.
     */
    fun addUserToDynamicChannel(user: User?, channelId: Int) {
        user ?: return
        Log.d(TAG, "addUserToDynamicChannel user=${user.toString()} channelId=${channelId}")
        NorvivexProto.UserState.newBuilder()
                .setSession(user.session)
                .setUserId(user.id)
                .setChannelId(channelId)
                .let { mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.UserState, it) }
    }

    /**
     * Target rule: the saved channel, unless the lookup finds none or it is dynamic. Then it is
     * the user's "group" config, default 0. Example: a saved -1 with no channel found sends the
     * user to their group.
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
        // No message is sent when the user is already at the target, or sits in an emergency or
        // non-dynamic channel. A user with no channel is always sent.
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

    /**
     * Waits 3 seconds, then shows the missed-calls notifications on the main thread; stop cancels
     * a pending wait through compositeDisposable.
     */
    internal fun updateMissedCallsNotifications() {
        compositeDisposable.add(
                Completable
                        .timer(3, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            mUserActionJournalFeature.use(ShowMissedCallsNotifications)
                        }
        )
    }

    /**
     * While a call is active, any incoming video, PTV or individual call from a different user is
     * rejected as busy. A repeat from the same peer keeps the state.
     */
    open inner class BaseSessionState : SessionState() {
        /**
         * Two names for the same outer machine.
         */
        val machine get() = this@TTVideoCallStateMachine
        val stateMachine get() = this@TTVideoCallStateMachine

        init {
            event(EventIncomingCall::class) {
                // A repeat from the peer already in the call sends nothing; anyone else gets
                // VIDEO_CALL_STOP_BUSY.
                if (calledUser != it.user) {
                    notificationManager?.sendNotification(it.user, VIDEO_CALL_STOP_BUSY, ByteArray(0))
                }
            }

            event(ITTPtvStateMachine.EventIncomingCall::class) {
                if (calledUser != it.user) {
                    notificationManager?.sendNotification(it.user, "PTV_NORVIVEX_CALL_STOP", ByteArray(0))
                }
            }

            event(IIndividualCallStateMachine.ReceiveNewCall::class) {
                if (calledUser != it.calledUser) {
                    // A different user's individual call is rejected through the individual call
                    // feature's protocol handler.
                    FeatureHelper(IndividualCallFeature::class.java).use { it.callProtocolHandler.rejectCall() }
                }
            }

            // In any active state, a new outgoing request does not change state; it only has the
            // video call feature use OnGsmCallToast.
            event(EventOutgoingCall::class) {
                FeatureHelper(TTVideoCallFeature::class.java).use(OnGsmCallToast)
            }
        }
    }

    inner class SessionStarted(roomName: String, user: User, isOutgoing: Boolean) : BaseSessionState() {
        init {
            // Runs the ping action each time the state is entered.
            onSet(SessionStartedPingAction(this, user))

            event(EventRestoreCall::class, SessionStartedRestoreHandler(this))

            // Stop handling gets the peer so it can tell who ended the call.
            event(EventStop::class, SessionStartedStopHandler(this, user))

            // Ends the call when no EventPing has come for 20 seconds.
            timeout(20, TimeUnit.SECONDS, EventPing::class,
                    SessionStartedPingHandler,
                    SessionStartedFinishAction(this, user))

            event(EventSendCamera::class, SessionStartedCameraSendHandler(this, user))

            event(EventRecvCamera::class, SessionStartedRecvCameraHandler(this))

            event(EventSendMic::class, SessionStartedMicSendHandler(this, user))

            event(EventRecvMic::class, SessionStartedRecvMicHandler(this))

            event(EventGsmCall::class, SessionStartedGsmCallHandler(this, user))
        }

        /**
         * Leaving the state moves both users back. Since the finished callback also calls
         * cancelCall, the callReverted guard makes the second call do nothing.
         */
        override fun stop() {
            super.stop()

            cancelCall()
        }
    }

    /**
     * Callee's ringing state: the caller is told it rings and the dialog shows. Without an accept
     * within 25 seconds the caller is told the call stopped.
     */
    inner class SessionIncomingRinging(val user: User) : BaseSessionState() {

        /**
         * Gives "callerId -> currentId", a missing id showing as "null"; it mirrors
         * SessionOutgoingRinging.roomName, so both sides build the same string.
         */
        internal fun incomingSessionName(user: User?): String {
            return "${user?.id} -> ${currentUser?.id}"
        }

        init {
            onSet {
                // The caller's SessionOutgoingCall waits for this VIDEO_RINGING, which
                // handleMessage turns into EventRinging there.
                notificationManager?.sendNotification(user, VIDEO_RINGING, ByteArray(0))
                presenter.stateIncomingRinging(user)
            }

            // A stop without a user is this side's decline; one from the caller ends the ringing.
            event(EventStop::class) {
                if (it.user == null) {
                    notificationManager?.sendNotification(user, VIDEO_CALL_STOP, ByteArray(0))
                }
                // A stop from some third user is ignored, and the ringing goes on.
                if (it.user == null || it.user == user) {
                    sipManager.finishSession()
                }
            }

            // On expiry, EventStop(null) reaches the stop handler above as a local decline: the
            // caller gets VIDEO_CALL_STOP and the session finishes.
            timeout(25, TimeUnit.SECONDS, EventAccept::class,
                    SessionIncomingRingingAcceptListener(this),
                    { sipManager.fire(EventStop(null)) })

            event(EventRecvCamera::class, SessionIncomingRingingRecvCameraListener(this))

            event(EventRecvMic::class, SessionIncomingRingingRecvMicListener(this))

            // The caller moves both users into the temporary channel after the accept.
            event(EventChannelPrepared::class, SessionIncomingRingingChannelPreparedListener(this))

            event(EventGsmCall::class, SessionIncomingRingingGsmCallListener(this))
        }
    }

    /**
     * Rings the called user (VIDEO_CALL) and shows the outgoing ringing. It waits 30 seconds for
     * EventRinging from this user.
     */
    inner class SessionOutgoingCall(val user: User) : BaseSessionState() {
        init {
            // Registered before onSet, so a stop during entry is already handled.
            event(EventStop::class, SessionOutgoingCallStopListener(this, user))

            // The local ringing UI is shown before the VIDEO_CALL notice goes out.
            onSet {
                presenter.stateOutgoingRinging(user)
                notificationManager?.sendNotification(user, VIDEO_CALL, ByteArray(0))
            }

            // On expiry, EventStop(null) goes to SessionOutgoingCallStopListener as a local stop.
            timeout(30, TimeUnit.SECONDS, EventRinging::class,
                    SessionOutgoingCallRingingListener(this, user),
                    { sipManager.fire(EventStop(null)) })

            event(EventGsmCall::class, SessionOutgoingCallGsmCallListener(this, user))
        }
    }

    inner class SessionOutgoingRinging(val user: User) : BaseSessionState() {

        /**
         * Example: caller 5 calling 9 gives "5 -> 9", the same as the callee's
         * incomingSessionName.
         */
        internal fun roomName(user: User?): String {
            return "${currentUser?.id} -> ${user?.id}"
        }

        init {
            event(EventStop::class, SessionOutgoingRingingStopListener(this))

            // Without an accept within 30 seconds the call counts as not answered.
            timeout(30, TimeUnit.SECONDS, EventAccept::class,
                    SessionOutgoingRingingAcceptListener(this),
                    SessionOutgoingRingingRejectAction(this))

            // The invitation to the channel follows the accept: both users are moved, then the
            // call starts.
            event(EventChannelPrepared::class, SessionOutgoingRingingChannelPreparedListener(this))

            event(EventGsmCall::class, SessionOutgoingRingingGsmCallListener(this))
        }
    }

    companion object {
        /**
         * Notification type strings: sendNotification sends them to the peer, and handleMessage
         * maps the peer's ones back to events.
         */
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
         * Prefix of every temporary call channel name; the UserState check matches it with
         * startsWith.
         */
        const val DYNAMIC_CHANNEL_NAME = "video call #"
    }
}
