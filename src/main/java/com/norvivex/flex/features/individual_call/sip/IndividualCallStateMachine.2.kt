package com.norvivex.flex.features.individual_call.sip

import android.util.Log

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
import com.norvivex.flex.features.uaj.UserActionJournalFeature
import com.norvivex.flex.features.uaj.UserActionType
import com.norvivex.flex.features.video_call_norvivex.sip.ITTVideoCallStateMachine
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.connection.IConnectionObserver
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.notification.NorvivexNotificationManager
import com.norvivex.flex.service.managers.ptt.PttManagerImpl
import com.norvivex.flex.service.managers.sip.SipManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.state_mashine.SessionState

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

/**
 * Drives one individual SIP call through idle, outgoing, incoming and active states, all held by
 * the shared SipManager under TAG.
 */
class IndividualCallStateMachine(val interactor: IndividualCallManagerImpl) : LifeCycle() {

    /**
     * Throws at construction if no SipManager is registered yet.
     */
    private val sipManager: SipManager = ServiceManagers.get(SipManager::class.java)!!

    private val individualCallFeature: FeatureHelper<IndividualCallFeature> by lazy {
        createIndividualCallFeature()
    }

    private val mPttManager: PttManagerImpl by lazy { createPttManager() }

    private val mAudioManager: NorvivexAudioManager by lazy { createAudioManager() }

    private val mUserManager: UserManager by lazy { createUserManager() }

    private val notificationManager: NorvivexNotificationManager?
        get() = ServiceManagers.get(NorvivexNotificationManager::class.java)

    private var mUserActionJournalFeature = FeatureHelper(UserActionJournalFeature::class.java)

    private val compositeDisposable = CompositeDisposable()

    private val telephonyManagerWrapper: TelephonyManagerWrapper by lazy { createTelephonyManagerWrapper() }

    /**
     * Starts as ENDED so subscribers see ENDED before any call, and again each time the idle state
     * is entered.
     */
    val callState: BehaviorSubject<IndividualCallObject.CallState> = BehaviorSubject.createDefault(IndividualCallObject.CallState.ENDED)

    init {
        ServiceManagers.registerObserver(object : IConnectionObserver {
            override fun onConnectionStateChanged(state: IConnectionState) {
                // A lost connection sends CancelCall to whichever state is current, so each call
                // state decides how to wind down.
                if (state.state == IConnectionState.State.ConnectionLost) sipManager.fire(CancelCall())
            }
        })
        // Idle state: waits for outgoing requests or incoming calls
        sipManager.addSessionFinishedState(TAG) { sip ->
            sip.onSet {
                // Entering idle resets the call state, the dialog timer, forced PTT sending and
                // the recording flag, whichever call state led here.
                callState.onNext(IndividualCallObject.CallState.ENDED)
                interactor.stopDialogTimer()
                mPttManager.setForcePttSend(false)
                mAudioManager.setRecordingFlag(0)
            }
            sip.event(SendCallRequest::class) {
                // While a GSM call is active, the outgoing call is not placed. It is journaled and
                // notified as missed instead.
                if (telephonyManagerWrapper.isGsmCallActive()) {
                    onGsmCall(it.calledUser)
                } else {
                    // false marks a regular request; SendDirectRequest below passes true.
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
            sip.event(ReceiveNewCall::class) {
                Log.d(TAG, "init ReceiveNewCall event")
                // Incoming calls carry the direct flag from the event rather than fixing it,
                // unlike the two outgoing requests.
                sipManager.state(SessionIncomingCall(it.calledUser, it.direct))
            }
        }
    }

    /**
     * Records a call that could not go ahead because of GSM as missed: journal entry, notification
     * with an empty payload, then the feature action.
     */
    private fun onGsmCall(user: User) {
        registerInUAJ(UAIndividualCallMissed(), user)
        notificationManager?.sendNotification(user, "INDIVIDUAL_CALL_MISSED", ByteArray(0))
        individualCallFeature.use(onGsmCallAction())
    }

    private fun registerInUAJ(actionType: UserActionType, user: User) {
        mUserActionJournalFeature.use(registerInUajAction(user, actionType))
    }

    inner class SessionOutgoingCall(
            calledUser: User,
            direct: Boolean
    ) : BaseSessionState() {

        /**
         * Each outgoing session owns a fresh call object, so call data never carries over between
         * sessions.
         */
        val call = IndividualCallObject()

        init {
            onSet(outgoingOnSet(this, calledUser, direct))

            event(ReceiveCancelCall::class, outgoingReceiveCancelCall(this))

            event(CancelCall::class, outgoingCancelCall(this))

            event(ReceiveCallAnswer::class, outgoingReceiveCallAnswer(this, calledUser))

            event(ReceiveNewCall::class, outgoingReceiveNewCall(this, calledUser))

            event(GsmCall::class, outgoingGsmCall(this))
        }

        override fun stop() {
            super.stop()
            // Runs after the base stop, once the state's own teardown is done.
            individualCallFeature.use(outgoingStopAction())
        }

        private fun registerInUAJ(actionType: UserActionType) {
            mUserActionJournalFeature.use(outgoingRegisterInUajAction(this, actionType))
        }
    }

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

        override fun stop() {
            Log.d(TAG, "SessionIncomingCall onStop")
            super.stop()
            individualCallFeature.use(incomingStopAction())
        }
    }

    inner class SessionActiveCall(
            val call: IndividualCallObject,
            private val offlineCall: Boolean
    ) : BaseSessionState() {

        init {

            onSet(activeOnSet(this))

            event(EventRestoreCall::class, activeEventRestoreCall(this))

            event(ReceiveCancelCall::class, activeReceiveCancelCall(this))

            event(CancelCall::class, activeCancelCall(this))

            event(ReceiveNewCall::class, activeReceiveNewCall(this))

            event(GsmCall::class, activeGsmCall(this))
        }
    }

    /**
     * Only finishes the session if the current state belongs to this machine, so a session owned
     * by another feature is left alone.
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
        // Removed after finishSession, so the session ends while this machine's idle state is
        // still registered.
        sipManager.removeSessionFinishedState(TAG)
        individualCallFeature.pause()
    }

    /**
     * Shared by all three call states: an incoming PTV or video call during an individual call is
     * handled here in every state.
     */
    open inner class BaseSessionState : SessionState() {

        init {
            event(ITTPtvStateMachine.EventIncomingCall::class) {
                notificationManager?.sendNotification(it.user, "PTV_NORVIVEX_CALL_STOP", ByteArray(0))
            }

            event(ITTVideoCallStateMachine.EventIncomingCall::class, videoIncomingCallHandler(this))
        }
    }

    companion object {
        val TAG: String = IndividualCallStateMachine::class.java.simpleName

        const val MESSAGE_DELAY = 500L

    }

    private fun updateMissedCallsNotifications() {
        // Clears missed calls 3 seconds later on the main thread. The subscription is kept in
        // compositeDisposable.
        compositeDisposable.add(Completable.timer(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    mUserActionJournalFeature.use(clearMissedCallsAction())
                })
    }
}
