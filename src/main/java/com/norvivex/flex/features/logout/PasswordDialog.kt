/*
 * Prompts for the user's logout phrase and performs the logout. The positive button checks the
 * typed text against the current user's phrase. A mismatch shakes the dialog, shows an error hint
 * and clears the input, while a match disconnects, closes the dialog and logs out. The static
 * logout can also be called without the dialog.
 */
package com.norvivex.flex.features.logout

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View

import com.norvivex.flex.Globals
import com.norvivex.flex.R
import com.norvivex.flex.app.YesNoEditDialogFragment
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexService
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Utils
import com.norvivex.flex.utils.setAdd

import io.reactivex.disposables.CompositeDisposable

class PasswordDialog : YesNoEditDialogFragment() {
    /**
     * Looked up lazily on first use; if it is null, closing the dialog does nothing.
     */
    private val dialogManager: IFlexDialogManager? by lazy { ServiceManagers.get(IFlexDialogManager::class.java) }
    val disposables = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val positiveClickListener = View.OnClickListener {
            // Restores the normal hint in case a previous attempt left the error hint showing.
            addHint(R.string.dialog_password_hint)
            // A missing phrase counts as empty, so an empty input matches it. Wrong results run
            // the error path and are then filtered out, so only a match reaches doWhenPassCorrect.
            disposables.setAdd(
                ServiceManagers.get(UserManager::class.java)?.currentUserObservable()!!
                    .map { user -> getContentText() == (user.getConfig(Globals.U_LOGOUT_PHRASE) ?: "") }
                    .doOnNext { result ->
                        if (!result) {
                            doWhenPassWrong()
                        }
                    }
                    .filter { it }
                    .subscribe({ doWhenPassCorrect() }) {
                        CrashSilentHandler(it)
                    })
        }
        val negativeClickListener = View.OnClickListener {
            // Cancel only removes the dialog; no logout happens.
            dialogManager?.removeDialog(PasswordDialog::class.java)
        }
        addTitle(R.string.dialog_password_title)
        addHint(R.string.dialog_password_hint)
        setBtnPositive(R.string.dialog_password_ok, positiveClickListener)
        setBtnNegative(R.string.dialog_password_cancel, negativeClickListener)
        setTextInputHide(true)
    }

    private fun doWhenPassWrong() {
        shakeAnimation()
        addHint(R.string.dialog_password_hint_error)
        clearInput()
    }

    private fun doWhenPassCorrect() {
        ServiceManagers.get(ConnectionManager::class.java)?.disconnect()
        dialogManager?.removeDialog(PasswordDialog::class.java)
        logout(context!!)
    }

    override fun onDestroy() {
        // Disposes the pending user subscriptions so that no result arrives after the fragment is
        // gone.
        disposables.dispose()
        super.onDestroy()
    }

    companion object {

        val TAG = "PDialog"

        @JvmStatic
        fun logout(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // apply updates the preferences in memory at once, before the service is started
            // below, and writes them to disk in the background.
            prefs.edit()
                    .putBoolean("isLogout", true)
                    .putBoolean("deferred_emergency", false)
                    .putString("lwp_deferred_emergency", null)
                    .putBoolean("SensorCheckLaterFlag", false)
                    .apply()
            val intent = Intent(context, NorvivexService::class.java)
            intent.action = "tasstaclient.action.LOGOUT"
            Utils.startService(context, intent)
        }
    }
}
