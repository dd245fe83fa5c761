/*
 * Turns call events from the feature's interactor into dialogs, sounds, vibration and navigation,
 * and passes the user's accept and cancel taps back to the interactor. The init block subscribes
 * once to each event stream. Outgoing events start or stop event sound 14 and add the outgoing
 * dialog. Incoming events ring, vibrate and add the incoming dialog, and either acceptance opens
 * the call screen. Work that needs the dialog is queued as lambdas on the view subject, so it runs
 * only while bindView has a view subscribed. userLabel, title and userPrefix are set by showCallIn
 * or showCallOut and then read by bindView.
 */
package com.norvivex.flex.features.fdx_call.presentation.presenter

import android.util.Log
import com.norvivex.flex.R
import com.norvivex.flex.common.BaseSchedulerProvider
import com.norvivex.flex.common.extension.toast
import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.fdx_call.domain.interactor.OnActiveCallCanceled
import com.norvivex.flex.features.fdx_call.domain.interactor.OnIncomingCallRejected
import com.norvivex.flex.features.fdx_call.domain.interactor.UseCase
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import com.norvivex.flex.features.fdx_call.presentation.manager.VibratorManager
import com.norvivex.flex.features.fdx_call.presentation.navigation.FdxCallNavigation
import com.norvivex.flex.features.fdx_call.presentation.view.FdxCallDialogIn
import com.norvivex.flex.features.fdx_call.presentation.view.FdxCallDialogOut
import com.norvivex.flex.features.fdx_call.presentation.view.FdxCallDialogView
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.service.managers.ptt.PttManagerImpl
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Presenter
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import org.koin.core.component.KoinComponent

/**
 * schedulerProvider gives the UI scheduler that the interactor streams and view actions are
 * observed on; fdxCallFeature can be passed in, or else a helper for FdxCallFeature is created.
 */
class FdxCallDialogPresenter constructor(val schedulerProvider: BaseSchedulerProvider, val fdxCallFeature: FeatureHelper<FdxCallFeature> = FeatureHelper(FdxCallFeature::class.java)) : KoinComponent, Presenter() {
    companion object {
        private val TAG = FdxCallDialogPresenter::class.java.simpleName
    }

    /**
     * Resolved lazily on first use: the !! throws if no manager is registered, and the cast throws
     * if the registered PttManager is not a PttManagerImpl.
     */
    private val pttManager: PttManagerImpl by lazy { ServiceManagers.get(PttManager::class.java)!! as PttManagerImpl }
    private val audioManager: NorvivexAudioManager by lazy { ServiceManagers.get(NorvivexAudioManager::class.java)!! }
    private val userManager: UserManager by lazy { ServiceManagers.get(UserManager::class.java)!! }

    /**
     * Resolved once at construction and may be null; it is only used through ?., so a missing
     * wrapper just skips GSM call watching.
     */
    private val telephonyManagerWrapper: TelephonyManagerWrapper? = ServiceManagers.get(TelephonyManagerWrapper::class.java)

    /**
     * PublishSubject keeps no history, so a lambda emitted while no view is bound is dropped and
     * never runs.
     */
    val view: PublishSubject<(FdxCallDialogView) -> Unit> = PublishSubject.create()

    var userLabel = ""
    var title = ""
    var userPrefix = ""
    /**
     * Carries string resource ids that the bound view shows as toasts; ids emitted with no view
     * bound are lost.
     */
    val notifySubject = PublishSubject.create<Int>()

    val dialogManager: IFlexDialogManager? = ServiceManagers.get(IFlexDialogManager::class.java)

    init {
        Log.d(TAG, "init")

        fdxCallFeature.use {
            val interactor = it.interactor
            it.interactor.onOutgoingCallInitiated()
                    .observeOn(schedulerProvider.ui())
                    .subscribe {
                        Log.d(TAG, "init onOutgoingCallInitiated")
                        // The sound starts before showCallOut checks direct, so direct calls play
                        // it too, and every outgoing end event below stops it.
                        playOutCallSound()
                        // Only the first user of the event's list is used for the dialog label.
                        showCallOut(it.users[0], it.direct)
                    }

            interactor.onOutgoingCallNoAnswer()
                    .observeOn(schedulerProvider.ui())
                    .subscribe {
                        Log.d(TAG, "init onOutgoingCallNoAnswer")
                        stopOutCallSound()
                        hideDialog()

                        // Sent through notifySubject rather than a direct toast, so the timeout
                        // message appears only if a dialog view is bound.
                        notifySubject.onNext(R.string.individual_call_request_timeout)

                    }

            interactor.onOutgoingCallCanceled()
                    .observeOn(schedulerProvider.ui())
                    .subscribe {
                        Log.d(TAG, "init onOutgoingCallCanceled")
                        stopOutCallSound()
                        hideDialog()
                    }

            interactor.onOutgoingCallAccepted()
                    .observeOn(schedulerProvider.ui())
                    .subscribe {
                        Log.d(TAG, "init onOutgoingCallAccepted")
                        stopOutCallSound()
                        setupRecordingAudio()
                        navigateToCallActivity()
                    }

            interactor.onIncomingCall()
                    .observeOn(schedulerProvider.ui())
                    .subscribe {
                        Log.d(TAG, "init onIncomingCall")
                        showCallIn(it)
                        playInCallSound()
                        vibrate()
                    }

            // Built here with the scheduler provider; UseCase.None() passes no parameters.
            OnIncomingCallRejected(schedulerProvider).run(UseCase.None())
                    .subscribe {
                        Log.d(TAG, "init OnRejectIncomingCall")
                        hideDialog()
                        stopInCallSound()
                    }

            OnActiveCallCanceled(schedulerProvider).run(UseCase.None())
                    .subscribe {
                        Log.d(TAG, "init OnActiveCallCanceled")
                        hideDialog()

                        // Releases PTT with the same false, -1 arguments that setupRecordingAudio
                        // uses.
                        pttManager.refreshPtt(false)
                        pttManager.requestPtt(false, -1)
                    }

            interactor.onIncomingCallAccepted()
                    .observeOn(schedulerProvider.ui())
                    .subscribe {
                        Log.d(TAG, "init onIncomingCallAccepted")
                        stopInCallSound()
                        setupRecordingAudio()
                        navigateToCallActivity()
                    }

            interactor.onConnectionLost()
                    .observeOn(schedulerProvider.ui())
                    .subscribe {
                        Log.d(TAG, "init onConnectionLost")
                        stopOutCallSound()

                        hideDialog()
                    }

            interactor.onUserIsNotAvailable()
                    .observeOn(schedulerProvider.ui())
                    .subscribe {
                        Log.d(TAG, "init onUserIsNotAvailable")
                        hideDialog()

                        // Uses the application context, so this toast appears even when no dialog
                        // view is bound, unlike notifySubject messages.
                        ServiceManagers.getApplicationContext().toast(R.string.individual_call_target_not_available)
                    }
        }

    }

    private fun playOutCallSound() {
        // Id 14 is also stopped in stopOutCallSound and unbindView, so those three places must use
        // the same id.
        audioManager.playEventSound(14, true, true)
    }

    private fun stopOutCallSound() {
        audioManager.stopEventSound(14)
    }

    private fun playInCallSound() {
        audioManager.playDefaultRingtone(true)
    }

    private fun stopInCallSound() {
        // Ringing stops through the same call with false, not through a separate stop method.
        audioManager.playDefaultRingtone(false)
    }

    /**
     * Runs before the call screen opens. With toggle PTT on and PTT requested, it first releases
     * PTT and then stops playback. With toggle PTT off, it only calls stopPlayingAudio.
     */
    private fun setupRecordingAudio() {
        if (this.userManager.currentUser.isTogglePTT() && this.pttManager.isPttRequested()) {
            this.pttManager.requestPtt(false, -1)
        }

        this.audioManager.stopPlayingAudio()
    }

    private fun vibrate() {
        VibratorManager.vibrate()
    }

    private fun navigateToCallActivity() {
        // startCall may return null, and then no activity is started.
        val intent = FdxCallNavigation.startCall()
        if (intent != null) {
            val context = ServiceManagers.getApplicationContext()
            context.startActivity(intent)
        }
    }

    fun bindView(view: FdxCallDialogView) {
        Log.d(TAG, "bindView")
        // From here on, lambdas queued by hideDialog and cancelCall run against this view on the
        // UI scheduler, until the view's lifecycle ends.
        val subscription = this.view.compose(bindToViewLifecycle(view)).observeOn(this.schedulerProvider.ui()).subscribe { it(view) }
        disposer = subscription

        notifySubject.compose(bindToViewLifecycle(view)).observeOn(schedulerProvider.ui()).subscribe {
            view.showToast(it)
        }.let {
            disposer = it
        }

        // listen to gsm call status
        telephonyManagerWrapper?.let { telephonyManagerWrapper ->
            telephonyManagerWrapper.isCallActive()
                    .compose(bindToViewLifecycle(view))
                    .subscribeOn(Schedulers.io()).subscribe({
                        // Only a true value (a GSM call is active) cancels the call; false is
                        // ignored, and stream errors go to CrashSilentHandler.
                        if (it) {
                            Logger.d { "bindView onGsmCall" }
                            fdxCallFeature.use { it.interactor.cancelByGsmCall() }
                        }
                    }) { CrashSilentHandler(it) }
        }

        // The incoming dialog shows only the caller's name, e.g. setView(label, null, null), while
        // the outgoing dialog also gets the ringing title and prefix.
        if (view.isCallIncoming()) {
            view.setView(userLabel, null, null)
        } else {
            view.setView(this.userLabel, this.title, this.userPrefix)
        }
    }

    override fun unbindView(view: Any) {
        Log.d(TAG, "unbindView")
        super.unbindView(view)

        // Stops only the outgoing event sound; the incoming ringtone is not stopped here.
        audioManager.stopEventSound(14)
    }

    private fun showCallIn(calledUser: User) {
        fdxCallFeature.use {
            // Set before addDialog, so the dialog reads the name when it binds; a null name
            // becomes an empty label.
            userLabel = calledUser.name ?: ""

            dialogManager?.addDialog(FdxCallDialogIn::class.java)
        }
    }

    private fun showCallOut(calledUser: User, direct: Boolean) {
        Log.d(TAG, "showCallOut direct=$direct")
        // Direct calls get no ringing dialog, but the outgoing sound has already started and is
        // stopped on acceptance, no answer, cancellation, connection loss or unbind. The title,
        // prefix and label keep their previous
        // values.
        if (direct) {
            return
        }

        // Loaded from resources on every non-direct outgoing call, then read by bindView.
        title = ServiceManagers.getRecources().getText(R.string.individual_call_ringing_title).toString()
        userPrefix = ServiceManagers.getRecources().getText(R.string.individual_call_ringing_userprefix).toString()
        fdxCallFeature.use {
            userLabel = calledUser.name ?: ""

            dialogManager?.addDialog(FdxCallDialogOut::class.java)
        }
    }

    fun onCancelCall() {
        // Both steps queue lambdas on the view subject. With a bound outgoing view,
        // FdxCallDialogOut is removed once in cancelCall and again in hideDialog.
        cancelCall()
        hideDialog()
    }

    private fun cancelCall() {
        // Chooses the direction from the bound view. Incoming calls are cancelled at the
        // interactor. Outgoing calls are cancelled and their dialog removed. With no view bound,
        // nothing is cancelled.
        view.onNext { dialogView ->
            fdxCallFeature.use { feature ->

                if (dialogView.isCallIncoming()) {
                    feature.interactor.cancelIncomingCall()
                } else {
                    feature.interactor.cancelOutgoingCall()

                    removeCallDialogOut()
                }
            }
        }
    }

    fun onAcceptCall() {
        fdxCallFeature.use {
            // Screen changes do not happen here; navigateToCallActivity runs only when
            // onIncomingCallAccepted or onOutgoingCallAccepted emits.
            it.interactor.acceptCall()
        }
    }

    private fun hideDialog() {
        // Which dialog is removed depends on the bound view's direction; with no view bound, no
        // dialog is removed.
        view.onNext { dialogView ->
            fdxCallFeature.use {
                if (dialogView.isCallIncoming()) {
                    removeCallDialogIn()
                } else {
                    removeCallDialogOut()
                }
            }
        }
    }

    /**
     * If dialogManager is null, removal is skipped and null is returned.
     */
    private fun removeCallDialogIn() = dialogManager?.removeDialog(FdxCallDialogIn::class.java)

    private fun removeCallDialogOut() = dialogManager?.removeDialog(FdxCallDialogOut::class.java)

}
