/*
 * Drives one-to-one calls through a SIP session manager as a set of states: an idle state
 * registered under TAG, plus outgoing, incoming and active call states built as inner classes. The
 * session manager dispatches events such as call requests, answers, cancellations and GSM
 * interruptions to the handlers each state registers in its init. Those handlers move the manager
 * to the next state or finish the session. Each state's handlers come from small private factory
 * functions at the bottom, which wrap handler classes or lambdas acting on the call feature or the
 * user action journal. callState publishes the call status, and stop() ends any running call
 * before it unregisters the idle state.
 */
package com.norvivex.flex.features.individual_call.sip

import android.util.Log

import com.norvivex.flex.R
import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.individual_call.model.IndividualCallObject
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine.AcceptCall
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine.CancelCall
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine.EventRestoreCall
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine.GsmCall
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine.ReceiveCallAnswer
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine.ReceiveCancelCall
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine.ReceiveNewCall
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine.SendCallRequest
import com.norvivex.flex.features.individual_call.sip.IIndividualCallStateMachine.SendDirectRequest
import com.norvivex.flex.features.ptv_norvivex.sip.ITTPtvStateMachine
import com.norvivex.flex.features.uaj.UAIndividualCallMissed
import com.norvivex.flex.features.uaj.UAIndividualCallOffline
import com.norvivex.flex.features.uaj.UserActionJournalFeature
import com.norvivex.flex.features.uaj.UserActionType
import com.norvivex.flex.features.video_call_norvivex.sip.ITTVideoCallStateMachine
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.connection.IConnectionObserver
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.notification.NorvivexNotificationManager
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.service.managers.ptt.PttManagerImpl
import com.norvivex.flex.service.managers.sip.SipManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.state_mashine.SessionState

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

/**
 * The interactor is the call manager that owns this machine; the idle state calls its
 * stopDialogTimer whenever a session ends.
 */
class IndividualCallStateMachine(val interactor: IndividualCallManagerImpl) : LifeCycle() {

    /**
     * Resolved eagerly at construction, so the !! throws if no SipManager is registered by then,
     * whereas the managers below are looked up only on first use.
     */
    internal val sipManager: SipManager = ServiceManagers.get(SipManager::class.java)!!

    internal val individualCallFeature: FeatureHelper<IndividualCallFeature> by lazy {
        createIndividualCallFeature()
    }

    /**
     * Like the other lazy managers, this one is first touched when the idle state is entered; the
     * factory casts to PttManagerImpl, so a different PttManager implementation would throw
     * ClassCastException.
     */
    internal val mPttManager: PttManagerImpl by lazy { createPttManager() }

    internal val mAudioManager: NorvivexAudioManager by lazy { createAudioManager() }

    internal val mUserManager: UserManager by lazy { createUserManager() }

    /**
     * Looked up on every access and may be null, so the notification calls below are silently
     * skipped when no notification manager is registered.
     */
    internal val notificationManager: NorvivexNotificationManager?
        get() = ServiceManagers.get(NorvivexNotificationManager::class.java)

    /**
     * Feature of the user action journal, where missed and offline calls are recorded.
     */
    private var mUserActionJournalFeature = FeatureHelper(UserActionJournalFeature::class.java)

    /**
     * Holds only the delayed timers started by updateMissedCallsNotifications.
     */
    private val compositeDisposable = CompositeDisposable()

    private val telephonyManagerWrapper: TelephonyManagerWrapper by lazy { createTelephonyManagerWrapper() }

    /**
     * Starts as ENDED, and as a BehaviorSubject hands the latest status to each new subscriber;
     * code in this class only pushes ENDED, when the idle state is entered.
     */
    val callState: BehaviorSubject<IndividualCallObject.CallState> = BehaviorSubject.createDefault(IndividualCallObject.CallState.ENDED)

    init {
        // On connection loss a CancelCall is fired into whatever session state is current, and the
        // outgoing, incoming and active states each handle it with their own CancelCall handler.
        ServiceManagers.registerObserver(object : IConnectionObserver {
            override fun onConnectionStateChanged(state: IConnectionState) {
                if (state.state == IConnectionState.State.ConnectionLost) sipManager.fire(CancelCall())
            }
        })
        // Idle state: waits for outgoing requests or incoming calls
        sipManager.addSessionFinishedState(TAG) { sip ->
            sip.onSet {
                // Entering idle resets what a call may have changed: status back to ENDED, the
                // dialog timer stopped, forced PTT sending turned off and the audio recording flag
                // zeroed.
                callState.onNext(IndividualCallObject.CallState.ENDED)
                interactor.stopDialogTimer()
                mPttManager.setForcePttSend(false)
                mAudioManager.recordingFlag = 0
            }
            sip.event(SendCallRequest::class) {
                // A call request during an active GSM call never leaves idle: the attempt is
                // journalled as missed and the user is told they are already on a call.
                if (telephonyManagerWrapper.isGsmCallActive()) {
                    onGsmCall(it.calledUser)
                } else {
                    // The second argument is false for a plain request and true for the direct
                    // request handled next.
                    sipManager.state(SessionOutgoingCall(it.calledUser, false))
                }
            }
            sip.event(SendDirectRequest::class) {
                if (telephonyManagerWrapper.isGsmCallActive()) {
                    onGsmCall(it.calledUser)
                } else {
                    sipManager.state(SessionOutgoingCall(it.calledUser, true))
                }
            }
            // Incoming calls are not checked against an active GSM call here; the new state takes
            // the caller and the direct flag from the event.
            sip.event(ReceiveNewCall::class) {
                Log.d(TAG, "init ReceiveNewCall event")
                sipManager.state(SessionIncomingCall(it.calledUser, it.direct))
            }
        }
    }

    /**
     * Used for both kinds of outgoing request; sends INDIVIDUAL_CALL_MISSED with an empty payload
     * for the user who was being called.
     */
    private fun onGsmCall(user: User) {
        registerInUAJ(UAIndividualCallMissed(), user)
        notificationManager?.sendNotification(user, "INDIVIDUAL_CALL_MISSED", ByteArray(0))
        individualCallFeature.use(onGsmCallAction())
    }

    /**
     * Journals against the given user; the outgoing state has its own variant that uses its call
     * object's user instead.
     */
    private fun registerInUAJ(actionType: UserActionType, user: User) {
        mUserActionJournalFeature.use(registerInUajAction(user, actionType))
    }

    /**
     * A new instance is built for each request, so call starts as a fresh IndividualCallObject,
     * and the answer handler passes this same object on to SessionActiveCall.
     */
    inner class SessionOutgoingCall(
            calledUser: User,
            direct: Boolean
    ) : BaseSessionState() {

        val call = IndividualCallObject()

        init {
            // The onSet action receives calledUser and direct, and every handler below receives
            // this state so it can reach call and the state's helper methods.
            onSet(outgoingOnSet(this, calledUser, direct))

            event(ReceiveCancelCall::class, outgoingReceiveCancelCall(this))

            event(CancelCall::class, outgoingCancelCall(this))

            // Only the answer and new-call handlers need calledUser: the first reads its online
            // flag, the second compares it with the new caller.
            event(ReceiveCallAnswer::class, outgoingReceiveCallAnswer(this, calledUser))

            event(ReceiveNewCall::class, outgoingReceiveNewCall(this, calledUser))

            event(GsmCall::class, outgoingGsmCall(this))
        }

        /**
         * super.stop runs first, then the outgoing call dialog is removed.
         */
        override fun stop() {
            super.stop()
            individualCallFeature.use(outgoingStopAction())
        }

        /**
         * Journal entries from this state name the call object's user, not the calledUser the
         * state was built with.
         */
        fun registerInUAJ(actionType: UserActionType) {
            mUserActionJournalFeature.use(outgoingRegisterInUajAction(this, actionType))
        }

        /**
         * Обработчик ответа вызываемой стороны
         */
        internal fun answerHandler(calledUser: User): (IIndividualCallStateMachine.ReceiveCallAnswer) -> Unit {
            return {
                // The answer is acted on MESSAGE_DELAY (500 ms) later on the main thread, and the
                // timer subscription is stored in disposer.
                disposer = Observable.timer(MESSAGE_DELAY, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe { _ ->
                    when (it.answer) {
                        1 -> {
                            // An offline target still gets an active call, flagged offline: with
                            // calledUser.isOnline false this builds SessionActiveCall(call, true)
                            // and journals UAIndividualCallOffline.
                            sipManager.state(SessionActiveCall(call, !calledUser.isOnline))
                            if(!calledUser.isOnline) {
                                registerInUAJ(UAIndividualCallOffline())
                            }
                        }

                        2 -> {
                        }

                        3 -> {
                            individualCallFeature.use(declinedCallAction(it))
                        }

                        4 -> {
                            individualCallFeature.use {
                                it.notifyUser(R.string.individual_call_target_busy)
                                it.callDialogPresenter.onRejectCall()
                            }
                        }
                    }
                }
            }
        }

        internal fun newCallHandler(calledUser: User): (IIndividualCallStateMachine.ReceiveNewCall) -> Unit {
            return {
                // A call from a different user while calling out is rejected; a ReceiveNewCall
                // from the very user being called is ignored.
                if (calledUser != it.calledUser) {
                    individualCallFeature.use {
                        it.callProtocolHandler.rejectCall()
                    }
                }
            }
        }

        internal fun gsmCallHandler(): (IIndividualCallStateMachine.GsmCall) -> Unit {
            return {
                // As in answerHandler, the delayed body is delivered on the main thread.
                disposer = Observable.timer(MESSAGE_DELAY, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe { _ ->
                    Log.d(TAG, "SessionOutgoingCall GsmCall event")
                    // After the delay the request is cancelled at protocol level, the session
                    // finished, and only then is the missed call journalled.
                    individualCallFeature.use {
                        it.callProtocolHandler.cancelCall()
                    }
                    sipManager.finishSession()
                    registerInUAJ(UAIndividualCallMissed())
                }
            }
        }

        /**
         * Writes nothing when the current user, the call object's user or the journal interactor
         * is null.
         */
        internal fun registerInUAJAction(actionType: UserActionType): (UserActionJournalFeature) -> Unit = {
            val uajInteractor = it.userActionJournalInteractor
            val currentUser = ServiceManagers.get(UserManager::class.java)?.currentUser
            val targetUser = call.user

            if (currentUser != null && targetUser != null && uajInteractor != null) {
                uajInteractor.registerUserAction(actionType, currentUser, targetUser, null, false)
            }
        }
    }

    /**
     * Mirrors the outgoing state for a call from calledUser, with its own call object created for
     * each incoming call.
     */
    inner class SessionIncomingCall(
            calledUser: User,
            direct: Boolean
    ) : BaseSessionState() {

        val call = IndividualCallObject()

        init {
            onSet(incomingOnSet(this, calledUser, direct))

            event(ReceiveCancelCall::class, incomingReceiveCancelCall(this))

            event(CancelCall::class, incomingCancelCall(this))

            event(AcceptCall::class, incomingAcceptCall(this))

            event(ReceiveNewCall::class, incomingReceiveNewCall(this, calledUser))

            event(GsmCall::class, incomingGsmCall(this))
        }

        /**
         * The incoming dialog is removed only after super.stop has run.
         */
        override fun stop() {
            Log.d(TAG, "SessionIncomingCall onStop")
            super.stop()
            individualCallFeature.use(incomingStopAction())
        }
    }

    /**
     * In this file only the outgoing answer handler builds this state, passing its call object, so
     * the call's data carries over; offlineCall is true when the target was offline at answer
     * time.
     */
    inner class SessionActiveCall(
            val call: IndividualCallObject,
            val offlineCall: Boolean
    ) : BaseSessionState() {

        init {

            onSet(activeOnSet(this))

            // Of the three call states, only this one reacts to EventRestoreCall.
            event(EventRestoreCall::class, activeEventRestoreCall(this))

            event(ReceiveCancelCall::class, activeReceiveCancelCall(this))

            event(CancelCall::class, activeCancelCall(this))

            event(ReceiveNewCall::class, activeReceiveNewCall(this))

            event(GsmCall::class, activeGsmCall(this))
        }
    }

    /**
     * Any of the three call states is finished first, while the idle state under TAG is still
     * registered; only then is the idle state removed and the call feature paused. When already
     * idle, nothing is finished.
     */
    override fun stop() {
        val state = sipManager.currentState()
        if (state is SessionIncomingCall) {
            sipManager.finishSession()
        } else if (state is SessionOutgoingCall) {
            sipManager.finishSession()
        } else if (state is SessionActiveCall) {
            sipManager.finishSession()
        }
        super.stop()
        sipManager.removeSessionFinishedState(TAG)
        individualCallFeature.pause()
    }

    open inner class BaseSessionState : SessionState() {
        /**
         * Gives handler classes that receive a state a way back to the enclosing machine.
         */
        val machine: IndividualCallStateMachine
            get() = this@IndividualCallStateMachine

        init {
            // A push-to-video call that arrives during an individual call is answered by sending
            // PTV_NORVIVEX_CALL_STOP, with an empty payload, for its user.
            event(ITTPtvStateMachine.EventIncomingCall::class) {
                notificationManager?.sendNotification(it.user, "PTV_NORVIVEX_CALL_STOP", ByteArray(0))
            }

            // Because this init runs for every call state, an incoming video call is passed to the
            // busy handler in the outgoing, incoming and active states alike.
            event(ITTVideoCallStateMachine.EventIncomingCall::class, videoIncomingCallHandler(this))
        }
    }

    /**
     * Pushes the already-on-call message through the dialog presenter's global subject.
     */
    private val onGsmCallAction: (IndividualCallFeature) -> Unit = {
        it.callDialogPresenter.notifyGlobalSubject.onNext(R.string.already_on_call)
    }

    private val updateMissedCallsNotificationsAction: (UserActionJournalFeature) -> Unit = {
        it.userActionJournalInteractor?.showUnreadNotifications()
    }

    /**
     * Backs onGsmCall and registerInUAJ; the entry is written only when the current user, the
     * target and the journal interactor all exist, with null and false as the last two arguments.
     */
    private fun registerInUAJAction(user: User?, actionType: UserActionType): (UserActionJournalFeature) -> Unit = {
        val uajInteractor = it.userActionJournalInteractor
        val currentUser = ServiceManagers.get(UserManager::class.java)?.currentUser
        val targetUser = user

        if (currentUser != null && targetUser != null && uajInteractor != null) {
            uajInteractor.registerUserAction(actionType, currentUser, targetUser, null, false)
        }
    }

    /**
     * The called user declined: the decline is shown and the outgoing dialog closed.
     */
    private fun declinedCallAction(answer: IIndividualCallStateMachine.ReceiveCallAnswer): (IndividualCallFeature) -> Unit = {
        OutgoingCallDeclineFeature(it)
        it.callDialogPresenter.onRejectCall()
    }

    // Handlers of the call states: each state's init registers the one its name gives.
    private fun outgoingOnSet(session: SessionOutgoingCall, calledUser: User, direct: Boolean) =
            OutgoingCallRequestAction(session, calledUser, direct)
    /**
     * Each factory runs once per state construction, so every new state gets handlers bound to
     * itself.
     */
    private fun outgoingReceiveCancelCall(session: SessionOutgoingCall) = OutgoingCallReceiveCancelHandler(session)
    private fun outgoingCancelCall(session: SessionOutgoingCall) = OutgoingCallCancelHandler(session)
    private fun outgoingReceiveCallAnswer(session: SessionOutgoingCall, calledUser: User) = session.answerHandler(calledUser)
    private fun outgoingReceiveNewCall(session: SessionOutgoingCall, calledUser: User) = session.newCallHandler(calledUser)
    private fun outgoingGsmCall(session: SessionOutgoingCall) = session.gsmCallHandler()
    private fun outgoingRegisterInUajAction(session: SessionOutgoingCall, actionType: UserActionType) =
            session.registerInUAJAction(actionType)
    private fun outgoingStopAction(): (IndividualCallFeature) -> Unit = {
        it.callDialogPresenter.removeCallDialogOut()
    }

    private fun incomingOnSet(session: SessionIncomingCall, calledUser: User, direct: Boolean) =
            IncomingCallSetup(session, calledUser, direct)
    private fun incomingReceiveCancelCall(session: SessionIncomingCall) = IncomingCallReceiveCancelHandler(session)
    private fun incomingCancelCall(session: SessionIncomingCall) = IncomingCallCancelHandler(session)
    private fun incomingAcceptCall(session: SessionIncomingCall) = IncomingCallAcceptHandler(session)
    private fun incomingReceiveNewCall(session: SessionIncomingCall, calledUser: User) =
            IncomingCallNewCallHandler(session, calledUser)
    private fun incomingGsmCall(session: SessionIncomingCall) = IncomingCallGsmCallHandler(session)
    /**
     * Returns the shared action object itself, not a new instance per state.
     */
    private fun incomingStopAction() = IncomingCallRemoveDialogFeature

    private fun activeOnSet(session: SessionActiveCall) = ActiveCallSetup(session)
    private fun activeEventRestoreCall(session: SessionActiveCall) = RestoreCallHandler(session)
    private fun activeReceiveCancelCall(session: SessionActiveCall) = ReceiveCancelCallHandler(session)
    private fun activeCancelCall(session: SessionActiveCall) = CancelCallHandler(session)
    private fun activeReceiveNewCall(session: SessionActiveCall) = ReceiveNewCallHandler(session)
    private fun activeGsmCall(session: SessionActiveCall) = GsmCallHandler(session)
    /**
     * Called from BaseSessionState's init, so one busy handler is built for each call state
     * instance.
     */
    private fun videoIncomingCallHandler(state: BaseSessionState) = IncomingCallBusyHandler(state)

    /**
     * These return the stored lambda, or a new closure over the given user and action type.
     */
    private fun onGsmCallAction() = onGsmCallAction
    private fun registerInUajAction(user: User, actionType: UserActionType) = registerInUAJAction(user, actionType)
    private fun clearMissedCallsAction() = updateMissedCallsNotificationsAction

    /**
     * Factories behind the lazy fields; those ending in !! throw if the manager is not registered
     * at first access.
     */
    private fun createIndividualCallFeature() = FeatureHelper(IndividualCallFeature::class.java)
    private fun createAudioManager() = ServiceManagers.get(NorvivexAudioManager::class.java)!!
    private fun createPttManager() = ServiceManagers.get(PttManager::class.java)!! as PttManagerImpl
    private fun createUserManager() = ServiceManagers.get(UserManager::class.java)!!
    private fun createTelephonyManagerWrapper() = ServiceManagers.get(TelephonyManagerWrapper::class.java)!!

    companion object {
        val TAG: String = IndividualCallStateMachine::class.java.simpleName

        /**
         * Delay in milliseconds before the outgoing state handles answer and GSM events.
         */
        const val MESSAGE_DELAY = 500L

    }

    /**
     * Waits three seconds, then on the main thread asks the journal interactor to show unread
     * notifications; each call adds another timer to compositeDisposable.
     */
    internal fun updateMissedCallsNotifications() {
        compositeDisposable.add(Completable.timer(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    mUserActionJournalFeature.use(clearMissedCallsAction())
                })
    }
}
