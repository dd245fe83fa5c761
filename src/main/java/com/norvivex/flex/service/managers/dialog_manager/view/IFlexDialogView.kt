package com.norvivex.flex.service.managers.dialog_manager.view

import android.os.Bundle

import androidx.fragment.app.Fragment

/**
 * The screen that shows the top dialog of the FlexDialogPresenter queue.
 */
interface IFlexDialogView {

    /**
     * Shows the dialog of dialogClass under dialogTag, with bundle as its arguments, in place of
     * any other dialog shown.
     */
    fun showDialog(dialogClass: Class<out Fragment>, dialogTag: String, bundle: Bundle?)

    /**
     * The queue is empty: every dialog goes and the screen closes.
     */
    fun removeAll()
}
