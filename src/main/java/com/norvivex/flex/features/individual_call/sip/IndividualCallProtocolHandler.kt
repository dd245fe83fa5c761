package com.norvivex.flex.features.individual_call.sip

import com.google.protobuf.MessageLite
import com.norvivex.flex.NorvivexProto.CallEnd
import com.norvivex.flex.NorvivexProto.CallReq
import com.norvivex.flex.NorvivexProto.CallRes
import com.norvivex.flex.NorvivexProto.Notification
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine.EventPing
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine.ReceiveCallAnswer
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine.ReceiveCancelCall
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine.ReceiveNewCall
import com.norvivex.flex.features.uaj.UserActionJournalFeature
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexProtocol
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.sip.SipManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import java.util.concurrent.TimeUnit

/**
 * Turns incoming call protocol messages into state machine events on the SIP manager, and builds
 * the outgoing CallReq, CallRes and CallEnd messages.
 */
class IndividualCallProtocolHandler : IProtocolHandler {
    val mUserManager: UserManager by lazy {
        ServiceManagers.get(UserManager::class.java)!!
    }

    /**
     * Resolved when the handler is built, so SipManager must already be registered; the other
     * managers are looked up lazily on first use.
     */
    private val sipManager: SipManager = ServiceManagers.get(SipManager::class.java)!!

    private val mConnectionManager: ConnectionManager by lazy {
        ServiceManagers.get(ConnectionManager::class.java)!!
    }

    private var userActionJournalFeature: FeatureHelper<UserActionJournalFeature> =
        FeatureHelper(UserActionJournalFeature::class.java)

    private fun getCurrentUser(): User? {
        return ServiceManagers.get(UserManager::class.java)?.currentUser
    }

    override fun getHandledMessageTypes(): Set<NorvivexProtocol.MessageType> {
        return setOf(
                NorvivexProtocol.MessageType.Notification,
                NorvivexProtocol.MessageType.CallReq,
                NorvivexProtocol.MessageType.CallRes,
                NorvivexProtocol.MessageType.CallEnd
        )
    }

    override fun handleMessage(type: NorvivexProtocol.MessageType, msg: MessageLite) {
        when (type) {
            NorvivexProtocol.MessageType.CallReq -> {
                msg as CallReq

                val onlineUser = mUserManager.getOnlineUser(msg.callingSession)

                FeatureHelper(EmergencyCallFeature::class.java)
                    .use {
                        // first(false) turns an empty emergency stream into "no emergency", and
                        // zipWith decides only once both answers are in. An active emergency or a
                        // caller with no online session gets a decline.
                        it.isEmergencyStarted
                            .first(false)
                            .zipWith(it.isIncomingEmergencyStarted.first(false),
                                BiFunction<Boolean, Boolean, Unit> { isEmergencyStarted, isIncomingEmergencyStarted ->
                                    if (isEmergencyStarted || isIncomingEmergencyStarted || onlineUser == null) {
                                        rejectCall()
                                    } else {
                                        sipManager.fire(
                                            ReceiveNewCall(onlineUser, msg.directThrough)
                                        )
                                    }
                                })
                            .subscribe({}, { it.printStackTrace() })
                    }
                    .ifDisabled {
                        // With the emergency feature disabled, a caller with no online user is
                        // ignored instead of declined.
                        onlineUser?.let {
                            sipManager.fire(
                                ReceiveNewCall(
                                    it,
                                    msg.directThrough
                                )
                            )
                        }
                    }
            }

            NorvivexProtocol.MessageType.CallRes -> {
                // The answer is passed on as the result enum's wire number.
                msg as CallRes
                sipManager.fire(
                    ReceiveCallAnswer(
                        msg.result.number
                    )
                )
            }

            NorvivexProtocol.MessageType.CallEnd -> {
                // The CallEnd content is not read; any CallEnd cancels the call.
                sipManager.fire(ReceiveCancelCall())
            }

            NorvivexProtocol.MessageType.Notification -> {
                val notification = msg as? Notification ?: return

                // Skips notifications caused by this user. With no current user the ids never
                // match, so every notification is handled.
                if (notification.actor == getCurrentUser()?.id)
                    return

                // Notification types other than these two are ignored.
                when (notification.type) {
                    INDIVIDUAL_CALL_MISSED -> {
                        updateMissedCallsNotifications()
                    }

                    INDIVIDUAL_CALL_PING -> {
                        sipManager.fire(EventPing())
                    }
                }
            }

            else -> {}
        }
    }

    private fun updateMissedCallsNotifications() {
        // Shows unread notifications once, 3 seconds later, on the main thread. Each missed-call
        // notification starts its own timer.
        Completable
            .timer(3, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Action {
                    userActionJournalFeature.use {
                        it.userActionJournalInteractor?.showUnreadNotifications()
                    }
                }
            )
    }

    fun rejectCall() {
        val builder = CallRes.newBuilder()
        builder.result = CallRes.Result.decline
        mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.CallRes, builder)
    }

    fun acceptCall() {
        val builder = CallRes.newBuilder()
        builder.result = CallRes.Result.accept
        mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.CallRes, builder)
    }

    fun cancelCall() {
        val builder = CallEnd.newBuilder()
        mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.CallEnd, builder)
    }

    fun sendCall(direct: Boolean, calledUser: User) {
        val builder = CallReq.newBuilder()
        builder.setDirectThrough(direct)

        // Online users are called by session. Offline users get session 0 and are named by user id
        // instead.
        if (calledUser.isOnline()) {
            builder.calledSession = calledUser.session
        } else {
            builder.calledSession = 0
            builder.userId = calledUser.id
        }

        mConnectionManager.sendTcpMessage(NorvivexProtocol.MessageType.CallReq, builder)
    }

    companion object {
        const val INDIVIDUAL_CALL_MISSED = "INDIVIDUAL_CALL_MISSED"

        const val INDIVIDUAL_CALL_PING = "INDIVIDUAL_CALL_PING"
    }
}
