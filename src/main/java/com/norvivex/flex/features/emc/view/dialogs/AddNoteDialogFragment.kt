/*
 * Shows a non-cancelable dialog that collects a note for one order. The order id is set before
 * showing, or restored from saved state. The confirm button checks that the text has characters
 * other than spaces. It then prefixes the text with the current user's name, stores it on the
 * order fetched from the EMC manager and asks the manager to update that order. Finally it hides
 * the keyboard and dismisses. Blank input shakes the dialog and clears the field instead, and
 * cancel just hides the keyboard and dismisses.
 */
package com.norvivex.flex.features.emc.view.dialogs

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.norvivex.flex.R
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emc.EmcFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.utils.ShakeAnimation

class AddNoteDialogFragment : DialogFragment() {

    private var et_text: EditText? = null
    private var btn_yes: Button? = null
    private var btn_no: Button? = null
    private var cl_root_view: ConstraintLayout? = null

    private val emcFeature = FeatureHelper(EmcFeature::class.java)

    /**
     * -1 means no order id is known; setIdOrder must be called before showing, or the id comes
     * back from saved state after recreation.
     */
    private var mOrderId = -1
    fun setIdOrder(idOrder: Int) {
        mOrderId = idOrder
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isCancelable = false
        return inflater.inflate(R.layout.fragment_yes_no_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The saved value is read only when no id was set, so an id set on the new instance is not
        // overwritten.
        if (mOrderId == -1) {
            mOrderId = savedInstanceState?.getInt("mOrderId") ?: -1
        }

        cl_root_view = view.findViewById(R.id.cl_root_view) as ConstraintLayout?
        et_text = view.findViewById(R.id.et_text) as EditText?
        btn_yes = view.findViewById(R.id.btn_yes) as Button?

        btn_yes?.setOnClickListener {
            val text = et_text?.text?.toString()

            // Only spaces are stripped, so "   " is rejected while "a b" is accepted, and text
            // made only of tabs or newlines still passes.
            if (!TextUtils.isEmpty(text) && text?.replace(" ", "")?.isNotEmpty() == true) {
                emcFeature.use { emcFeature ->
                    emcFeature.manager.getIssueById(mOrderId)?.also {
                        // The note is only stored when the current user's name is known
                        ServiceManagers.get(UserManager::class.java)?.currentUser?.name?.let { name ->
                            it.notes = name + ": " + text
                            emcFeature.manager.updateOrder(it.id)
                        }
                    }
                }
                // The dialog closes even when the order is not found or no user name is available,
                // in which case nothing is stored.
                closeKeyboard(view)
                dismiss()
            } else {
                doWhenWrong()
            }
        }

        btn_no = view.findViewById(R.id.btn_no) as Button?
        btn_no?.setOnClickListener {
            closeKeyboard(view)
            dismiss()
        }

        view.findViewById<TextView>(R.id.tv_title)?.apply {
            // The title resource is used as a format string, with the order id as its only
            // argument.
            text = getString(R.string.feature_emc_add_note_title).format(mOrderId)
        }

        et_text?.setHint(R.string.feature_emc_add_note_hint)
        view.findViewById<ImageView>(R.id.iv_icon)?.apply {
            setImageResource(R.drawable.ic_add_note_inactive)
        }
        btn_yes?.setText(R.string.add_note)
        btn_no?.setText(android.R.string.cancel)
    }

    private fun doWhenWrong() {
        ShakeAnimation(cl_root_view).shake()
        et_text?.setText("")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("mOrderId", mOrderId)
    }

    private fun closeKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
