/*
 * Dialog that explains a permission need and offers to open the system app-details settings
 * screen. Only the positive button acts, by starting that settings activity. The negative button
 * does nothing beyond the dialog's own dismissal.
 */
package com.norvivex.flex.app.main.view

import android.app.Dialog
import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.norvivex.flex.R

class DialogPermissionFragment : DialogFragment(), OnClickListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        return AlertDialog.Builder(activity!!)
                .setTitle(R.string.title_dialog_permission)
                .setPositiveButton(R.string.ind_ok, this)
                .setNegativeButton(R.string.cancel, this)
                .setMessage(R.string.message_dialog_permission)
                .create()
    }

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        when (i) {
            DialogInterface.BUTTON_POSITIVE -> {
                // The URI names a fixed package string rather than the running app's own package,
                // so the settings screen opened is the one for that literal package.
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.norvivex.flex.airsys")))
            }
        }
    }

}
