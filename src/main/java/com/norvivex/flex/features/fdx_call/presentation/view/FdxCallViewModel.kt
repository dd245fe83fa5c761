/*
 * Keeps a full-duplex call screen's state in LiveData and turns push-to-talk state changes into
 * recording and talk requests. The init block subscribes to the use-case streams and telephony,
 * and passes each subscription to setDisposer. A registered PTT observer feeds taps into a
 * subject. The taps are grouped into 400 ms windows, and only windows with an odd count pass,
 * carrying their last tap. onPttOn or onPttOff then toggles recording and notifies the feature
 * interactor. pttOffOnCancel rebuilds that pipeline before cancelling the call.
 */
package com.norvivex.flex.features.fdx_call.presentation.view

import androidx.lifecycle.MutableLiveData
import com.norvivex.flex.R
import com.norvivex.flex.common.DisposableViewModel
import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.fdx_call.domain.interactor.GetCallActiveUsers
import com.norvivex.flex.features.fdx_call.domain.interactor.GetCallTalkingUsers
import com.norvivex.flex.features.fdx_call.domain.interactor.NotifyAboutRejectedCall
import com.norvivex.flex.features.fdx_call.domain.interactor.OnUserIsNotAvailable
import com.norvivex.flex.features.fdx_call.domain.interactor.UseCase
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import com.norvivex.flex.features.fdx_call.presentation.mapper.UserModelMapper
import com.norvivex.flex.features.fdx_call.presentation.model.CallUserModel
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.ptt.IPttObserver
import com.norvivex.flex.service.managers.ptt.PttState
import com.norvivex.flex.utils.CrashSilentHandler
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class FdxCallViewModel(
        getCallUsers: GetCallActiveUsers,
        getTalkingUsers: GetCallTalkingUsers,
        onUserIsNotAvailable: OnUserIsNotAvailable,
        notifyAboutRejectedCall: NotifyAboutRejectedCall,
        userModelMapper: UserModelMapper,
        private val audioManager: NorvivexAudioManager? = ServiceManagers.get(NorvivexAudioManager::class.java),
        telephonyManagerWrapper: TelephonyManagerWrapper
        = ServiceManagers.get(TelephonyManagerWrapper::class.java)!!,
        private val fdxCallFeature: FeatureHelper<FdxCallFeature>
        = FeatureHelper(FdxCallFeature::class.java)
) : DisposableViewModel() {

    val callActiveUsers = MutableLiveData<List<CallUserModel>>()
    val talkingUsers = MutableLiveData<List<CallUserModel>>()
    /**
     * Holds the name of the final entry in the talking list, or empty text when nobody is talking.
     */
    val lastTalkingUser = MutableLiveData<String>()
    /**
     * Receives either the target-not-available or the call-declined string resource.
     */
    val messageResId = MutableLiveData<Int>()

    /**
     * As a PublishSubject, it drops taps sent while nothing is subscribed.
     */
    private val pttSubject = PublishSubject.create<PttTap>()
    /**
     * Holds only the current throttle subscription, so pttOffOnCancel can replace it without
     * touching the other subscriptions.
     */
    private var pttTapDisposer: Disposable? = null

    private val mPttObserver = object : IPttObserver {
        override fun onPttStateChanged(state: PttState) {
            // Only a requested and granted state (granted == 1) counts as on; every other
            // combination sends off.
            if (state.requested && state.granted == 1) {
                pttOn()
            } else {
                pttOff()
            }
        }
    }

    interface PttTap
    class PttOn : PttTap
    class PttOff : PttTap

    init {
        Logger.d { "init" }
        setDisposer(onUserIsNotAvailable
                .run(UseCase.None())
                .subscribe({
                    Logger.d { "LISTENING onUserIsNotAvailable" }
                    messageResId.value = R.string.individual_call_target_not_available
                }, { ex -> CrashSilentHandler(ex) }))

        setDisposer(getCallUsers
                .run(UseCase.None())
                .map { userModelMapper.transform(it) }
                .subscribe({
                    Logger.d { "init callActiveUsers=${it.map { it.id }}" }
                    callActiveUsers.value = it
                }, { ex -> CrashSilentHandler(ex) }))

        setDisposer(getTalkingUsers
                .run(UseCase.None())
                .map { userModelMapper.transform(it) }
                .subscribe({
                    Logger.d { "init talkingUsers=${it.map { it.id }}" }
                    talkingUsers.value = it
                    lastTalkingUser.value = if (it.isEmpty()) "" else it.last().name
                }, { ex -> CrashSilentHandler(ex) }))

        setDisposer(telephonyManagerWrapper
                .isCallActive()
                .subscribeOn(Schedulers.io())
                .subscribe({ isCallActive ->
                    if (isCallActive) {
                        // An active GSM call cancels the call through the feature interactor.
                        fdxCallFeature.use { it.interactor.cancelByGsmCall() }
                    }
                }, { ex -> CrashSilentHandler(ex) }))

        setDisposer(notifyAboutRejectedCall
                .run(UseCase.None())
                .subscribe({
                    Logger.d { "init notifyAboutRejectedCall" }
                    messageResId.value = R.string.individual_call_target_decline
                }, { ex -> CrashSilentHandler(ex) }))

        // Subscribes to the subject before the observer is registered, so early state changes are
        // not dropped.
        onPttTap()
        ServiceManagers.registerObserver(mPttObserver)
    }

    override fun onCleared() {
        Logger.d { "onCleared" }
        super.onCleared()
        // Stops state changes from reaching this cleared view model.
        ServiceManagers.unregisterObserver(mPttObserver)
    }

    fun pttOn() {
        Logger.d { "pttOn" }
        pttSubject.onNext(PttOn())
    }

    fun pttOff() {
        Logger.d { "pttOf" }
        pttSubject.onNext(PttOff())
    }

    private fun onPttTap() {
        val scheduler = Schedulers.computation()
        val disposer = throttlePtt(scheduler)
                .subscribe({
                    // The buffer emits on the computation scheduler, so these handlers run on that
                    // thread.
                    when (it) {
                        is PttOn -> onPttOn()
                        is PttOff-> onPttOff()
                    }
                }, { ex -> CrashSilentHandler(ex) })
        pttTapDisposer = disposer
        setDisposer(disposer)
    }

    private fun onPttOn() {
        // Recording starts before PTT-on is sent; on release it stops before PTT-off is sent.
        startAudioRecording()
        fdxCallFeature.use { it.interactor.sendPttOn() }
    }

    private fun onPttOff() {
        stopAudioRecording()
        fdxCallFeature.use { it.interactor.sendPttOff() }
    }

    /**
     * For example, On, Off, On in one window has size 3, passes and emits On, while On, Off has
     * size 2 and is dropped as a net no-op.
     */
    private fun throttlePtt(scheduler: Scheduler): Observable<PttTap> {
        return pttSubject
                .buffer(PTT_THROTTLE_DURATION_IN_MS, TimeUnit.MILLISECONDS, scheduler)
                .filter { throttleFilter(it.size) }
                .map { it.last() }
    }

    // Lets through only windows with an odd number of taps
    private fun throttleFilter(size: Int): Boolean {
        return when (size) {
            // Sizes 1 and 2 give the same result as the else branch. An empty window has size 0
            // and is rejected, so last() is never called on an empty list.
            1 -> true
            2 -> false
            else -> size % 2 != 0
        }
    }

    private fun startAudioRecording() {
        Logger.d { "startAudioRecording" }
        audioManager?.setRecording(true)
    }

    private fun stopAudioRecording() {
        Logger.d { "stopAudioRecording" }
        audioManager?.setRecording(false)
    }

    /**
     * Disposing the subscription discards any taps still buffered in the open window, so a pending
     * On cannot restart recording after the cancel. A fresh subscription then takes later taps.
     * The off and cancel steps bypass the throttle and run at once, with PTT-off sent before
     * cancelCall.
     */
    fun pttOffOnCancel() {
        Logger.d { "pttOffOnCancel" }
        pttTapDisposer?.dispose()
        onPttTap()
        stopAudioRecording()
        fdxCallFeature.use {
            it.interactor.sendPttOff()
            it.interactor.cancelCall()
        }
    }

    companion object {
        /**
         * Length of each tap window; a quick press and release inside one window cancel out.
         */
        const val PTT_THROTTLE_DURATION_IN_MS = 400L
    }
}
