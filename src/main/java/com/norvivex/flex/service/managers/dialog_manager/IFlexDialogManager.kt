/*
 * Declares the app-facing contract for queuing, removing and checking dialogs by fragment class,
 * and for switching to the dialog activity or MainDrawerActivity.
 */
package com.norvivex.flex.service.managers.dialog_manager

import android.os.Bundle

import com.norvivex.flex.app.StateLossDialogFragment
import com.norvivex.flex.service.managers.IServiceManager

interface IFlexDialogManager: IServiceManager{

    fun addDialog(dialog: Class<out StateLossDialogFragment>): Boolean
    fun addDialog(dialog: Class<out StateLossDialogFragment>, bundle: Bundle?): Boolean
    fun removeDialog(dialog: Class<out StateLossDialogFragment>)

    fun bringToFront()
    fun bringToMainActivity()
    fun removeAllDialogs()
    fun showingDialog(dialog: Class<out StateLossDialogFragment>): Boolean
}
