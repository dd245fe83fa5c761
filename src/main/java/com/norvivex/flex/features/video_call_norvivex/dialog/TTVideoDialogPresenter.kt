/*
 * Keeps the video-call dialog's current state in a BehaviorSubject and pushes it to the bound view
 * on the main thread, while showing or hiding the dialog through the dialog manager. The ringing
 * methods publish a new state and then add the dialog. The cancel methods remove the dialog, and
 * the two user-choice variants also report the choice to the interactor. For as long as the view
 * is bound, an active GSM call reported by the telephony wrapper is forwarded to the interactor.
 */
package com.norvivex.flex.features.video_call_norvivex.dialog

import android.util.Log

import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.features.video_call_norvivex.ITTVideoCallProvider
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Presenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class TTVideoDialogPresenter(private val interactor: ITTVideoCallProvider) : Presenter() {
    companion object {
        private val TAG = TTVideoDialogPresenter::class.java.simpleName
    }

    /**
     * A BehaviorSubject replays its latest value, so a view bound after a ringing call still
     * receives that state; before any call it gets the default container.
     */
    private val videoContainer: BehaviorSubject<TTVideoDialogContainer> = BehaviorSubject.createDefault(
        TTVideoDialogContainer()
    )

    private val mDialogManager: IFlexDialogManager? = ServiceManagers.get(IFlexDialogManager::class.java)

    private val telephonyManagerWrapper = ServiceManagers.get(TelephonyManagerWrapper::class.java)

    fun bindView(view: ITTVideoCallDialog) {
        videoContainer.compose(bindToViewLifecycle(view))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(view::setState)

        telephonyManagerWrapper?.isCallActive()
            ?.compose(bindToViewLifecycle(view))
            ?.subscribeOn(Schedulers.io())
            ?.subscribe({
                Log.d(TAG, "bindView isCallActive=${it}")
                // Only an active call triggers onGsmCall; a false emission is just logged.
                if (it == true)
                    interactor.onGsmCall()
            }, { ex -> CrashSilentHandler(ex) })
    }

    fun incomingRinging(user: User) {
        // The state is published before the dialog is added, so the dialog sees the caller's name
        // as soon as it binds.
        videoContainer.onNext(TTVideoDialogContainer(TTVideoDialogContainer.VideoState.INCOMING, user.name))
        mDialogManager?.addDialog(TTVideoCallDialog::class.java)
    }

    fun outgoingRinging(user: User) {
        videoContainer.onNext(TTVideoDialogContainer(TTVideoDialogContainer.VideoState.OUTGOING, user.name))
        mDialogManager?.addDialog(TTVideoCallDialog::class.java)
    }

    fun cancel() {
        mDialogManager?.removeDialog(TTVideoCallDialog::class.java)
    }

    fun userCancel() {
        mDialogManager?.removeDialog(TTVideoCallDialog::class.java)
        // Unlike cancel, this reports the user's decision to the interactor after hiding the
        // dialog.
        interactor.cancelClick()
    }

    fun userOk() {
        mDialogManager?.removeDialog(TTVideoCallDialog::class.java)
        interactor.acceptClick()
    }
}
