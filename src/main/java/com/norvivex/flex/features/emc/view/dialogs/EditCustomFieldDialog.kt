/*
 * Edits the value of one custom field of a work order. The order id comes from the "orderId" extra
 * and the field name from the "titleField" extra of the host activity's intent. When the view is
 * created, the order is loaded through the EMC feature manager and the field's current value is
 * prefilled. Save writes the typed text into that field and asks the manager to update the order
 * by id. Cancel only unregisters the dialog. Both buttons, and also onPause, remove this dialog
 * class from the dialog manager and hide the keyboard.
 */
package com.norvivex.flex.features.emc.view.dialogs

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.norvivex.flex.R
import com.norvivex.flex.app.YesNoEditDialogFragment
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emc.EmcFeature
import com.norvivex.flex.features.emc.entities.IOrder
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager

class EditCustomFieldDialog : YesNoEditDialogFragment() {

    /**
     * Set only when the manager finds the order. If it stays null, saving writes nothing and
     * updates nothing.
     */
    var issue: IOrder? = null
    private val emcFeature = FeatureHelper<EmcFeature>(EmcFeature::class.java)
    /**
     * Resolved on first use. If no manager is registered, the removeDialog calls are skipped.
     */
    private val dialogManager: IFlexDialogManager? by lazy {
        ServiceManagers[IFlexDialogManager::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing intent, missing extras or a missing key all become -1, which is treated as
        // invalid below.
        val workOrderId = activity?.intent?.extras?.getInt("orderId", -1) ?: -1
        val titleField = activity?.intent?.extras?.getString("titleField")

        emcFeature.use {
            it.manager.getIssueById(workOrderId)?.let { order ->
                issue = order
                // Takes the first field whose name matches titleField. TextUtils.equals treats two
                // nulls as equal, so a null titleField matches a field with a null name.
                val fieldValue = issue?.customFields?.firstOrNull { field -> TextUtils.equals(field.name, titleField) }?.value
                fieldValue?.let { value -> setContentTextAndSelect(value) }
            }
        }

        // If workOrderId invalid, we'll close this dialog
        if (workOrderId == -1) {
            // Dismissal comes after the lookup, so the manager is still queried with -1 first.
            dismissAllowingStateLoss()
        }

        val yesClickListener = View.OnClickListener {
            dialogManager?.removeDialog(EditCustomFieldDialog::class.java)
            // Empty text skips the whole update because the helper is null. Clearing the box and
            // pressing save leaves the old value in place.
            val helper = if (getContentText().isNotEmpty()) emcFeature else null
            helper?.use {

                // Uses the same matching rule as the prefill. If no field matches, nothing is
                // written, but updateOrder still runs for the loaded order.
                issue?.customFields?.firstOrNull { field -> TextUtils.equals(field.name, titleField) }?.value =
                        getContentText()

                issue?.let { order ->
                    it.manager.updateOrder(order.id)
                }
            }
            closeKeyboard(view)
        }

        val noClickListener = View.OnClickListener {
            dialogManager?.removeDialog(EditCustomFieldDialog::class.java)
            closeKeyboard(view)
        }

        titleField?.let { addTitle(it) }
        setBtnPositive(R.string.save, yesClickListener)
        setBtnNegative(android.R.string.cancel, noClickListener)

        isCancelable = true
    }

    private fun closeKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onPause() {
        super.onPause()
        // Also unregisters when the dialog leaves the foreground, so the manager does not keep
        // holding this class after a pause.
        dialogManager?.removeDialog(EditCustomFieldDialog::class.java)
    }
}
