package com.norvivex.flex.features.remote_audio

import android.os.Bundle
import android.view.View

import com.norvivex.flex.R
import com.norvivex.flex.app.YesNoEditDialogFragment
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.managers.user.UserManager

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class RemoteAudioIncomingAcceptDialog: YesNoEditDialogFragment()
{
    private var userId=0
    private var disposable: Disposable? = null

    /*  Result */
    private val featureHelper = FeatureHelper(RemoteAudioFeature::class.java)
    /**
     * Only the buttons change this, so a close caused by the timer reports TIMEOUT.
     */
    private var result: Result = Result.TIMEOUT


    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // Not cancelable, so the dialog ends only by a button or the timeout.
        setCancelable(false)

        // The arguments are kept across recreation, so they are read every time.
        val param = arguments
        // 0 means no user; the title then has no name. An unknown user gives an empty name before
        // the colon.
        userId = param?.getInt("userid", 0) ?: 0
        val timeout = param?.getInt("timeout", 0) ?: 0
        if (userId != 0) {
            var userName: String = ""
            ServiceManagers.get(UserManager::class.java)?.getUser(userId)?.let {
                userName = it.name ?: ""
            }
            addTitle("${userName}: ${resources.getString(R.string.remote_control_incoming_dialog_title_audio)}")
        } else {
            addTitle("${resources.getString(R.string.remote_control_incoming_dialog_title_audio)}")
        }

        enableEdit(false)
        enableCheckbox(true, false, resources.getString(R.string.remote_control_check))

        // set buttons, text and visibility
        val posListener = PositiveClickAction()
        val negListener = NegativeClickAction()
        setBtnPositive(R.string.remote_control_yes, posListener)
        setBtnNegative(R.string.remote_control_no, negListener)

        // A timeout of zero or less means the dialog never closes on its own.
        if (timeout > 0)
        {
            disposable = Observable
                .timer(timeout.toLong(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { finishFragment() },
                    { /* errors are ignored */ }
                )
        }
    }

    override fun onDestroyView() {
        // Disposing stops a pending timer from calling finishFragment after the view is gone.
        disposable?.dispose()
        super.onDestroyView()
    }

    enum class Result {ACCEPT, REJECT, TIMEOUT}

    /*  Callbacks   */
    private fun finishFragment()
    {
        // The result is reported only while this dialog is still shown, so it is not reported
        // twice when a button and the timer both fire. The dialog is removed either way.
        if (ServiceManagers.get(IFlexDialogManager::class.java)?.showingDialog(RemoteAudioIncomingAcceptDialog::class.java) == true) {
            val checked = isChecked()
            featureHelper.use { it.incomingRequestResult(userId, checked, result) }
        }

        ServiceManagers.get(IFlexDialogManager::class.java)?.removeDialog(RemoteAudioIncomingAcceptDialog::class.java)
    }

    /*  Button callbacks    */
    inner class PositiveClickAction : View.OnClickListener
    {
        override fun onClick(v: View?)
        {
            result = Result.ACCEPT
            finishFragment()
        }
    }

    inner class NegativeClickAction : View.OnClickListener
    {
        override fun onClick(v: View?)
        {
            result = Result.REJECT
            finishFragment()
        }
    }

    /*  Statics/globals */
    companion object {
        const val TAG = "RemoteAudioIncomingD"

        /**
         * Must match the literal keys read in onViewCreated.
         */
        const val USERID = "userid"     // integer
        const val TIMEOUT = "timeout"   // milliseconds
    }
}
