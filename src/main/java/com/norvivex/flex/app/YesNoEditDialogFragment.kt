/*
 * Drives a yes/no dialog layout with an editable text field, an optional icon, a title and a
 * checkbox. It exposes chainable setters that configure these views after inflation. Every setter
 * reaches its views through requireView, so it may only be called once onCreateView has returned a
 * view, otherwise an IllegalStateException is thrown. Results are read back through getContentText
 * and isChecked.
 */
package com.norvivex.flex.app

import android.content.Context
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.norvivex.flex.R
import com.norvivex.flex.utils.ShakeAnimation

open class YesNoEditDialogFragment : StateLossDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_yes_no_dialog, container, false)
    }

    fun addIcon(res: Int): YesNoEditDialogFragment {

        // A positive res shows that drawable, while zero or negative hides the icon with GONE so
        // it takes no space.
        if (res > 0) {
            requireView().findViewById<ImageView>(R.id.iv_icon)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.iv_icon)?.setImageResource(res)
        } else {
            requireView().findViewById<ImageView>(R.id.iv_icon)?.visibility = View.GONE
        }
        return this
    }

    fun addTitle(res: Int): YesNoEditDialogFragment {

        if (res > 0) {
            // getText keeps styled text. A non-positive res leaves the current title, and a
            // missing context gives an empty one.
            requireView().findViewById<TextView>(R.id.tv_title)?.text = context?.getText(res) ?: ""
        }
        return this
    }

    fun addTitle(text: String): YesNoEditDialogFragment {

        requireView().findViewById<TextView>(R.id.tv_title)?.text = text
        return this
    }

    fun addHint(res: Int): YesNoEditDialogFragment {

        if (res > 0) {
            // A non-positive res leaves the current hint in place.
            requireView().findViewById<EditText>(R.id.et_text)?.hint = context?.getString(res)
        }
        return this
    }

    fun addHint(text: String): YesNoEditDialogFragment {

        requireView().findViewById<EditText>(R.id.et_text)?.hint = text
        return this
    }

    fun enableEdit(enabledState: Boolean): YesNoEditDialogFragment {

        requireView().findViewById<EditText>(R.id.et_text)?.isEnabled = enabledState
        return this
    }

    fun enableCheckbox(isVisible: Boolean, isChecked: Boolean, text: String): YesNoEditDialogFragment {

        // Checked state, label and visibility are set together. A hidden checkbox still keeps the
        // state that isChecked reports.
        requireView().findViewById<CheckBox>(R.id.checkbox)?.isChecked = isChecked
        requireView().findViewById<CheckBox>(R.id.checkbox)?.text = text
        requireView().findViewById<CheckBox>(R.id.checkbox)?.visibility = if (isVisible) View.VISIBLE else View.GONE
        return this
    }

    fun isChecked(): Boolean {

        // Falls back to false when the checkbox view is absent.
        return requireView().findViewById<CheckBox>(R.id.checkbox)?.isChecked ?: false

    }

    fun setBtnPositive(labelRes: Int, listener: View.OnClickListener): YesNoEditDialogFragment {

        // The label is only replaced for a positive labelRes. The listener is always attached,
        // replacing any earlier one on this button.
        if (labelRes > 0) {
            requireView().findViewById<Button>(R.id.btn_yes)?.text = context?.getText(labelRes) ?: ""
        }
        requireView().findViewById<Button>(R.id.btn_yes)?.setOnClickListener(listener)
        return this
    }

    fun setBtnNegative(labelRes: Int, listener: View.OnClickListener): YesNoEditDialogFragment {

        // Same rule as setBtnPositive, applied to btn_no.
        if (labelRes > 0) {
            requireView().findViewById<Button>(R.id.btn_no)?.text = context?.getText(labelRes) ?: ""
        }
        requireView().findViewById<Button>(R.id.btn_no)?.setOnClickListener(listener)
        return this
    }

    fun getContentText(): String {

        // Returns an empty string when the field is absent.
        return requireView().findViewById<EditText>(R.id.et_text)?.text?.toString() ?: ""
    }

    fun setContentTextAndSelect(text: String) {

        requireView().findViewById<EditText>(R.id.et_text)?.setText(text)
        // Selecting all before focusing highlights the preset text, so typing replaces it.
        requireView().findViewById<EditText>(R.id.et_text)?.selectAll()
        requireView().findViewById<EditText>(R.id.et_text)?.requestFocus()
        (requireView().findViewById<EditText>(R.id.et_text).context.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    fun clearInput() {

        requireView().findViewById<EditText>(R.id.et_text)?.setText("")
    }

    fun setTextInputHide(hide: Boolean) {

        // The password method masks the displayed characters, while null restores plain display.
        // getContentText returns the real text either way.
        val transformationMethod = if (hide) PasswordTransformationMethod.getInstance() else null
        requireView().findViewById<EditText>(R.id.et_text)?.transformationMethod = transformationMethod
    }

    fun shakeAnimation() {

        val layout = requireView().findViewById<ConstraintLayout>(R.id.cl_root_view)
        // The whole root layout is passed in, so the complete dialog shakes.
        val ssa = ShakeAnimation(layout)
        ssa.shake()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
