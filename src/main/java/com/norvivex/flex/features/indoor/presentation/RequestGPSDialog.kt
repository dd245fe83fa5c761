package com.norvivex.flex.features.indoor.presentation

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings

import androidx.fragment.app.DialogFragment

import com.norvivex.flex.R

/**
 * Asks to turn location (GPS) on: the positive button opens the location settings, cancelling tells
 * the listener.
 */
class RequestGPSDialog(private val listener: OnRequestDialogClickListener? = null) : DialogFragment() {

    interface OnRequestDialogClickListener {
        fun onCancelClick()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                    .setTitle(R.string.indoor_grs_disabled_warning)
                    .setMessage(R.string.indoor_grs_disabled_warning_ext)
                    .setPositiveButton(R.string.indoor_grs_enable_label) { _, _ ->
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                    .setNegativeButton(R.string.cancel) { _, _ -> listener?.onCancelClick() }
                    .create()

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancelClick()
    }
}
