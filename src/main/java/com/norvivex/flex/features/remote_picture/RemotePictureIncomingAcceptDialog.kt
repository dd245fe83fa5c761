/*
 * Asks the local user whether to accept an incoming remote-picture request from the user whose id
 * is in the arguments, with an optional auto-close timeout in milliseconds. The yes and no buttons
 * set result and call finishFragment; the timer calls finishFragment with result left at TIMEOUT.
 * finishFragment reports the user id, the checkbox state and the result to the feature's manager
 * only while the dialog manager still shows this dialog, and then removes the dialog.
 * onDestroyView disposes the timer so it cannot fire after the view is gone.
 */
package com.norvivex.flex.features.remote_picture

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

class RemotePictureIncomingAcceptDialog : YesNoEditDialogFragment() {
    companion object {
        const val USERID = "userid"
        const val TIMEOUT = "timeout"

        const val TAG = "RemotePictureIncomingD"
    }

    private val featureHelper = FeatureHelper(RemotePictureFeature::class.java)
    private var userId = 0
    private var disposable: Disposable? = null

    enum class Result{
        ACCEPT,
        REJECT,
        TIMEOUT
    }

    /**
     * Defaults to TIMEOUT, so the timer path reports TIMEOUT without setting it.
     */
    var result = Result.TIMEOUT

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back and outside touches cannot dismiss the dialog, so only a button or the timer ends
        // it and reports a result.
        isCancelable = false
        // Values come from the arguments; absent values give a userId and timeout of 0.
        val savedState = arguments
        userId = savedState?.getInt(USERID, 0) ?: 0
        val timeout = savedState?.getInt(TIMEOUT, 0)?.toLong() ?: 0

        var userName = ""
        // With id 0 there is no name prefix. A known user named X gives "X: " before the title. An
        // unknown id still adds ": ", because only the name lookup falls back to an empty string.
        if (userId != 0) {
            userName += ServiceManagers.get(UserManager::class.java)?.getUser(this.userId)?.name ?: ""
            userName += ": "
        }

        addTitle(userName + resources.getString(R.string.remote_control_incoming_dialog_title_video))
        enableEdit(false)
        enableCheckbox(true, false, resources.getString(R.string.remote_control_check))
        val btnPositiveListener = PositiveClickAction()

        val btnNegativeListener = NegativeClickAction()

        setBtnPositive(R.string.remote_control_yes, btnPositiveListener)
        setBtnNegative(R.string.remote_control_no, btnNegativeListener)

        // Closes the dialog on its own once the timeout elapses; the result then stays TIMEOUT
        if (timeout > 0) {
            // A timeout of 0 or less starts no timer. Timer errors are ignored.
            disposable = Observable.timer(timeout, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ finishFragment() }, {})
        }
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    private fun finishFragment() {
        ServiceManagers.get(IFlexDialogManager::class.java)?.apply {
            // Skips the report if the dialog is no longer showing, for example when the timer
            // fires after a button has already closed it.
            if (showingDialog(RemotePictureIncomingAcceptDialog::class.java)) {
                val checked = isChecked()
                featureHelper.use { feature ->
                    feature.manager.incomingRequestResult(userId, checked, result)
                }
            }
        }
        // Removal runs even when no report was sent.
        ServiceManagers.get(IFlexDialogManager::class.java)?.removeDialog(RemotePictureIncomingAcceptDialog::class.java)
    }

    inner class PositiveClickAction: View.OnClickListener {
        override fun onClick(v: View?) {
            result = Result.ACCEPT
            finishFragment()
        }
    }

    inner class NegativeClickAction: View.OnClickListener {
        override fun onClick(v: View?) {
            result = Result.REJECT
            finishFragment()
        }
    }
}
