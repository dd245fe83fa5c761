/*
 * Passes dialog requests from the rest of the app to its presenter, using the fragment class's
 * simple name as the tag. When the manager is in front mode, it also launches FlexDialogActivity
 * to display the stack. setContext must run first because every intent is built from ctx.
 * bringToFront turns front mode on and removeAllDialogs turns it off. Dialogs added between those
 * calls are queued without a launch.
 */
package com.norvivex.flex.service.managers.dialog_manager

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.norvivex.flex.app.StateLossDialogFragment
import com.norvivex.flex.app.main.view.MainDrawerActivity
import com.norvivex.flex.service.managers.dialog_manager.presenter.FlexDialogPresenter
import com.norvivex.flex.service.managers.dialog_manager.presenter.IFlexDialogPresenter
import com.norvivex.flex.service.managers.dialog_manager.view.FlexDialogActivity

class FlexDialogManagerImpl: IFlexDialogManager {

    internal val flexDialogPresenter: IFlexDialogPresenter = FlexDialogPresenter()
    var ctx: Context? = null
    /**
     * Set by bringToFront and cleared by removeAllDialogs; it decides whether addDialog starts the
     * activity.
     */
    var isFront = false

    fun setContext(context: Context){
        ctx = context
    }

    override fun addDialog(dialog: Class<out StateLossDialogFragment>): Boolean {
        return addDialog(dialog, null)
    }

    override fun addDialog(dialog: Class<out StateLossDialogFragment>, bundle: Bundle?): Boolean {

        Log.d(TAG, "addDialog name=" + dialog.simpleName + " isFront=" + isFront + " ")

        val dialogIntent = Intent(ctx, FlexDialogActivity::class.java)
        dialogIntent.apply {
            // NEW_TASK is required when starting an activity from a non-activity context such as a
            // service.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        bundle?.also {
            dialogIntent.putExtras(it)
        }

        // The dialog is queued before the launch, so the stack already holds it when the activity
        // starts. A duplicate tag yields false, yet the launch below still happens when in front
        // mode.
        val ret = flexDialogPresenter.addDialog(dialog, dialog.simpleName, bundle)

        if (isFront) {
            ctx?.startActivity(dialogIntent)
        }

        return ret
    }

    override fun removeDialog(dialog: Class<out StateLossDialogFragment>) {

        Log.d(TAG, "removeDialog name=" + dialog.simpleName + " isFront=" + isFront + " ")

        flexDialogPresenter.removeDialog(dialog, dialog.simpleName)
    }

    override fun bringToFront() {
        isFront = true
        // Nothing is launched when the stack is empty, though front mode stays on.
        if (flexDialogPresenter.getHasDialogs()) {
            Log.d(TAG, "=>bringToFront " + true)

            val intent = Intent(ctx, FlexDialogActivity::class.java)
            intent.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                putExtra("BRING_TO_FRONT", true)
            }

            ctx?.startActivity(intent)
        } else {
            Log.d(TAG, "=>bringToFront " + false)
        }
    }

    override fun bringToMainActivity() {
        // MainDrawerActivity is relaunched only when its own static flag reports it destroyed.
        if(MainDrawerActivity.isMainDestroyed){
            ctx?.let {
                val intent = Intent(it, MainDrawerActivity::class.java)
                        .apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                ctx?.startActivity(intent)
            }
        }
    }

    override fun removeAllDialogs() {
        isFront = false
        flexDialogPresenter.removeAll()

        Log.d(TAG, "<=removeAllDialogs")
    }

    override fun showingDialog(dialog: Class<out StateLossDialogFragment>): Boolean {
        return flexDialogPresenter.isDialogShowing(dialog, dialog.simpleName)
    }

    companion object {
        const val TAG = "FlexDialogManagerImpl"
    }
}
