package com.norvivex.flex.features.call_request

import android.os.Bundle
import android.view.View

import com.norvivex.flex.R
import com.norvivex.flex.app.YesNoEditDialogFragment
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager

class ChangePriorityConfirmDialog : YesNoEditDialogFragment() {

    // p r o p e r t i e s   f o r    d i a l o g _ m a n a g e r
    private val dialogManager by lazy { ServiceManagers.get(IFlexDialogManager::class.java) }

    // p r o p e r t i e s   f o r    c a l l _ r e q u e s t
    var priority = CallRequestInteractor.NORMAL_PRIORITY

    // ******************************************************************************************
    // *******  L I F E   C Y C L E  ************************************************************
    // ******************************************************************************************
    override fun onViewCreated(
            view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // on YES button
        val okClickListener = View.OnClickListener {
            // Removed first, so the dialog closes even if changePriority throws.
            removeDialog()

            // `use` closes the helper after the call, also when the call throws.
            FeatureHelper(
                    CallRequestFeature::class.java).use {
                it.callRequestPresenter.changePriority()
            }
        }

        // on NO button
        val cancelClickListener = View.OnClickListener { removeDialog() }

        addTitle(R.string.call_request_priority_dialog)

        // Arguments win over saved state. If both are null or the key is missing, priority falls
        // back to 0.
        priority = when {
            arguments != null -> arguments
            savedInstanceState != null -> savedInstanceState
            else -> null
        }?.getInt("ARGS_PRIORITY") ?: CallRequestInteractor.NORMAL_PRIORITY

        // 0 shows the normal-priority message; any other value shows the high-priority one.
        if (priority == CallRequestInteractor.NORMAL_PRIORITY)
            addHint(R.string.call_request_priority_message_normal_dialog)
        else
            addHint(R.string.call_request_priority_message_high_dialog)
        setBtnPositive(
                R.string.call_request_priority_yes_dialog,
                okClickListener)
        setBtnNegative(
                R.string.call_request_priority_cancel_dialog,
                cancelClickListener)
        setTextInputHide(true)

        enableEdit(false)
    }

    /**
     * Same key that onViewCreated and onViewStateRestored read.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // saves the priority between activity restarts
        outState.putInt("ARGS_PRIORITY", priority)
    }

    /**
     * Runs after onViewCreated, so the saved value replaces priority, but the hint already chosen
     * is not redone.
     */
    override fun onViewStateRestored(
            savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // restore the saved priority
        savedInstanceState?.let {
            priority = savedInstanceState.getInt(
                    "ARGS_PRIORITY")
        }
    }

    // ******************************************************************************************
    // ************ U T I L I T I E S *****************************************************************
    // ******************************************************************************************
    private fun removeDialog() {
        // Removal goes by class, not instance; nothing happens if no dialog manager is registered.
        dialogManager?.removeDialog(
                ChangePriorityConfirmDialog::class.java)
    }
}
