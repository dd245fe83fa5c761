/*
 * Contract for the dialog stack: changes by class and tag, checks for emptiness and membership,
 * bindView to attach the view that renders the top entry, and hideTopDialog to unmark that entry.
 */
package com.norvivex.flex.service.managers.dialog_manager.presenter

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.norvivex.flex.service.managers.dialog_manager.view.IFlexDialogView
import com.norvivex.flex.utils.IPresenter

interface IFlexDialogPresenter: IPresenter{
    fun getHasDialogs(): Boolean
    fun addDialog( dialogClass:Class<out Fragment>, dialogTag: String, bundle: Bundle?): Boolean
    fun removeDialog(dialogClass:Class<out Fragment>, dialogTag:String)
    fun removeAll()
    fun isDialogShowing(dialogClass: Class<out Fragment>, dialogTag:String): Boolean
    fun bindView(view: IFlexDialogView)
    fun hideTopDialog()
}
