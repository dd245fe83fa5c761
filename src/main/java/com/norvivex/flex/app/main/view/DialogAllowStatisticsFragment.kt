/*
 * Yes/no dialog asking whether logging and statistics are allowed. A button press writes the
 * answer to "prefs_allow_log" and sets "prefs_allow_log_ask" to false. It then reads
 * Settings.isAllowLog back into Utils.USE_CRASHLYTICS. When the dialog appears, focus moves to the
 * positive button. isShown is a companion flag shared across instances and set as soon as the
 * dialog is built.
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

class DialogAllowStatisticsFragment : DialogFragment(), OnClickListener, OnShowListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = AlertDialog.Builder(activity!!)
                .setTitle(R.string.statistics_allow_log_title)
                .setPositiveButton(R.string.yes, this)
                .setNegativeButton(R.string.answer_no, this)
                .setMessage(R.string.statistics_allow_log_summary)
                .create()
        this.dialog = dialog
        dialog.setOnShowListener(this)

        // Becomes true at creation, not on display, and this class never clears it.
        isShown = true

        return dialog
    }

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // Only the positive and negative buttons change preferences. A cancel through back or an
        // outside tap leaves both keys as they were.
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
        // Depends on dialog having been assigned in onCreateDialog, which always happens before
        // the show listener can fire.
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Making the button focusable in touch mode lets requestFocus succeed on touch devices
        // too, so Yes starts selected.
        button.isFocusable = true
        button.isFocusableInTouchMode = true
        button.requestFocus()
    }

    private fun onResult(res : Boolean){
        PreferenceManager.getDefaultSharedPreferences(activity!!).edit()
                .putBoolean("prefs_allow_log_ask", false)
                .putBoolean("prefs_allow_log", res)
                .apply()
        Utils.USE_CRASHLYTICS = Settings(activity!!).isAllowLog
    }

    companion object {
        var isShown = false
    }

    internal lateinit var dialog : AlertDialog
}
