/*
 * Yes/no dialog asking whether the user phrase may be saved. Either button stores the answer under
 * "userphrase_save" and sets "userphrase_save_ask" to false in default preferences. It then
 * recomputes Utils.USE_CRASHLYTICS from Settings.isAllowLog. The companion flag isShown is shared
 * by all instances and set when the dialog is built.
 */
package com.norvivex.flex.app.main.view

import android.app.Dialog
import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener
import android.content.DialogInterface.OnShowListener
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.utils.Utils

class DialogAllowSavePasswordFragment: DialogFragment(), OnClickListener, OnShowListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = AlertDialog.Builder(activity!!)
                .setTitle(R.string.settings_title_password_ask)
                .setPositiveButton(R.string.yes, this)
                .setNegativeButton(R.string.answer_no, this)
                .setMessage(R.string.settings_summary_password_ask)
                .create()
        this.dialog = dialog
        dialog.setOnShowListener(this)

        // Set when the dialog is created, not when it is shown. Nothing in this class sets it back
        // to false.
        isShown = true

        return dialog
    }

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // Dismissing with back or by tapping outside never reaches onClick, so the preferences
        // stay unchanged and the question can be asked again.
        when (i) {
            DialogInterface.BUTTON_POSITIVE -> {
                onResult(true)
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                onResult(false)
            }
        }
    }

    override fun onShow(d: DialogInterface?) {
    }

    private fun onResult(res : Boolean){
        PreferenceManager.getDefaultSharedPreferences(activity!!).edit()
                .putBoolean("userphrase_save_ask", false)
                .putBoolean("userphrase_save", res)
                .apply()
        // activity!! throws if the fragment has already been detached when the button is handled.
        Utils.USE_CRASHLYTICS = Settings(activity!!).isAllowLog
    }

    companion object {
        var isShown = false
    }

    /**
     * Assigned only in onCreateDialog. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog : AlertDialog
}
