package com.norvivex.flex.features.individual_call.sip

import android.util.Log
import com.norvivex.flex.R
import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.uaj.UAIndividualCallMissed
import com.norvivex.flex.features.uaj.UAIndividualCallOffline
import com.norvivex.flex.features.uaj.UserActionJournalFeature
import com.norvivex.flex.features.uaj.UserActionType
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.service.managers.ptt.PttManagerImpl
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class IndividualCallStateMachine {
    companion object {
        private val TAG = IndividualCallStateMachine::class.java.simpleName
    }

    val individualCallFeature: FeatureHelper<IndividualCallFeature> by lazy {
        FeatureHelper(IndividualCallFeature::class.java)
    }

    private val mAudioManager: NorvivexAudioManager by lazy {
        // Resolved on first use; `!!` throws there if this manager is not registered.
        ServiceManagers[NorvivexAudioManager::class.java]!!
    }

    private val mPttManager: PttManagerImpl by lazy {
        ServiceManagers[PttManager::class.java]!! as PttManagerImpl
    }

    private val mUserManager: UserManager by lazy {
        ServiceManagers[UserManager::class.java]!!
    }

    private val telephonyManagerWrapper: TelephonyManagerWrapper by lazy {
        ServiceManagers[TelephonyManagerWrapper::class.java]!!
    }

    /**
     * Shown to the user when a GSM call blocks an individual call.
     */
    private val onGsmCallAction: (IndividualCallFeature) -> Unit = {
        it.callDialogPresenter.notifyGlobalSubject.onNext(R.string.already_on_call)
    }

    private val updateMissedCallsNotificationsAction: (UserActionJournalFeature) -> Unit = {
        it.userActionJournalInteractor?.showUnreadNotifications()
    }

    /**
     * Logs nothing when the current user, the target user or the journal interactor is null.
     */
    private fun registerInUAJAction(user: User?, actionType: UserActionType): (UserActionJournalFeature) -> Unit = {
        val uajInteractor = it.userActionJournalInteractor
        val currentUser = ServiceManagers[UserManager::class.java]?.currentUser
        val targetUser = user

        if (currentUser != null && targetUser != null && uajInteractor != null) {
            uajInteractor.registerUserAction(actionType, currentUser, targetUser, null, false)
        }
    }

    inner class SessionOutgoingCall {
        private val stopAction: (IndividualCallFeature) -> Unit = {
            it.callDialogPresenter.removeCallDialogOut()
        }

        /**
         * Обработчик ответа вызываемой стороны
         */
        private fun answerHandler(calledUser: User): (IIndividualCallStateMachine.ReceiveCallAnswer) -> Unit {
            return {
                // Delay the reaction by 500 ms and deliver it on the main thread, since every
                // branch below ends in call dialog or presenter calls.
                setDisposer(Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe { _ ->
                    when (it.answer) {
                        1 -> {
                            // The callee's offline state goes into the active session, and an
                            // offline callee is also logged in the user action journal.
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
                })
            }
        }

        private fun newCallHandler(calledUser: User): (IIndividualCallStateMachine.ReceiveNewCall) -> Unit {
            return {
                // A new call from anyone but the dialled user is rejected; a new call from the
                // same user is ignored.
                if (calledUser != it.calledUser) {
                    individualCallFeature.use {
                        it.callProtocolHandler.rejectCall()
                    }
                }
            }
        }

        private fun gsmCallHandler(): (IIndividualCallStateMachine.GsmCall) -> Unit {
            return {
                // This timer has no observeOn, so the body runs on RxJava's timer scheduler, not
                // the main thread as in answerHandler.
                Observable.timer(500, TimeUnit.MILLISECONDS).subscribe { _ ->
                    Log.d(TAG, "SessionOutgoingCall GsmCall event")
                    individualCallFeature.use {
                        // Cancel the outgoing call before finishing the SIP session, then record
                        // it as missed.
                        it.callProtocolHandler.cancelCall()
                    }
                    sipManager.finishSession()
                    registerInUAJ(UAIndividualCallMissed())
                }
            }
        }

        /**
         * Same as the outer registerInUAJAction, but the target comes from call.user.
         */
        private fun registerInUAJAction(actionType: UserActionType): (UserActionJournalFeature) -> Unit = {
            val uajInteractor = it.userActionJournalInteractor
            val currentUser = ServiceManagers[UserManager::class.java]?.currentUser
            val targetUser = call.user

            if (currentUser != null && targetUser != null && uajInteractor != null) {
                uajInteractor.registerUserAction(actionType, currentUser, targetUser, null, false)
            }
        }
    }
}
