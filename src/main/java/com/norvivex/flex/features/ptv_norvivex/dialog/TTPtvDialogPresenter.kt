/*
 * Drives the call dialog. An incoming or outgoing ring pushes a new container into a subject that
 * replays the latest value, then asks the dialog manager to show the dialog. The bound view
 * renders each container on the main thread. Cancel and accept remove the dialog, and only the
 * user-triggered variants also notify the interactor. Binding also watches the telephony wrapper
 * and forwards an active GSM call to the interactor.
 */
package com.norvivex.flex.features.ptv_norvivex.dialog

import android.util.Log

import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.features.ptv_norvivex.ITTPtvProvider
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Presenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class TTPtvDialogPresenter(val interactor: ITTPtvProvider)
    : Presenter() {
    companion object {
        val TAG: String = TTPtvDialogPresenter::class.java.simpleName
    }

    /**
     * The subject starts with a default container and replays the latest one, so a view bound
     * after a ring call still receives that state.
     */
    private val videoContainer: BehaviorSubject<TTPtvDialogContainer> = BehaviorSubject.createDefault(TTPtvDialogContainer())
    private val mDialogManager = ServiceManagers.get(IFlexDialogManager::class.java)
    private val telephonyManagerWrapper = ServiceManagers.get(TelephonyManagerWrapper::class.java)

    fun bindView(view: ITTPtvCallDialog) {
        Log.i(TAG, "bindView")

        videoContainer
            .compose(bindToViewLifecycle<TTPtvDialogContainer>(view))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { container -> view.setState(container) }


        // If no telephony wrapper is registered, the GSM-call check is skipped entirely.
        telephonyManagerWrapper?.apply {
            isCallActive().compose(bindToViewLifecycle<Boolean>(view))
                    .subscribeOn(Schedulers.io())
                    .subscribe({ callActive ->
                        Log.d(TAG, "bindView isCallActive=$callActive")
                        // Only true values reach the interactor. A false value is logged and
                        // otherwise ignored.
                        if (callActive) interactor.onGsmCall()
                    }, { ex -> CrashSilentHandler(ex) })
        }

    }

    fun incomingRinging(user: User) {
        videoContainer.onNext(
            TTPtvDialogContainer(
                TTPtvDialogContainer.VideoState.INCOMING,
                user.name
            )
        )
        mDialogManager?.addDialog(TTPtvCallDialog::class.java)
    }

    fun outgoingRinging(users: List<User>) {
        videoContainer.onNext(
            TTPtvDialogContainer(
                TTPtvDialogContainer.VideoState.OUTGOING,
                if (users.isNotEmpty()) users[0].name else ""
            )
        )
        mDialogManager?.addDialog(TTPtvCallDialog::class.java)
    }

    /**
     * Closes the dialog without telling the interactor, unlike userCancel and userOk.
     */
    fun cancel() {
        mDialogManager?.removeDialog(TTPtvCallDialog::class.java)
    }

    fun userCancel() {
        mDialogManager?.removeDialog(TTPtvCallDialog::class.java)
        interactor.cancelClick()
    }

    fun userOk() {
        mDialogManager?.removeDialog(TTPtvCallDialog::class.java)
        interactor.acceptClick()
    }
}
