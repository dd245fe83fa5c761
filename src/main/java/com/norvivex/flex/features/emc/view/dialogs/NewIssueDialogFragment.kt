/*
 * Collects a subject for a new order and creates it through the EMC feature. The dialog cannot be
 * cancelled and uses a transparent window without a title. Its views are looked up in
 * onViewCreated and kept in nullable fields. The create button accepts only text that is not empty
 * and not made only of spaces. Accepted text becomes the subject of an Order with status 1. When a
 * last known location exists, its coordinates go into the notes and a "GPS" field before the order
 * is created and the dialog closes. Rejected text shakes the dialog and clears the input. The
 * registered listener hears onClose when the view is destroyed.
 */
package com.norvivex.flex.features.emc.view.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.norvivex.flex.R
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emc.EmcFeature
import com.norvivex.flex.features.emc.Order
import com.norvivex.flex.features.share_location.ShareLocationFeature
import com.norvivex.flex.utils.ShakeAnimation

class NewIssueDialogFragment : DialogFragment() {

    interface OnDialogListener {
        fun onClose()
    }

    private val emcFeature = FeatureHelper<EmcFeature>(EmcFeature::class.java)
    /**
     * Consulted only while building a new order, to attach coordinates.
     */
    private val mShareLocationFeature: FeatureHelper<ShareLocationFeature> = FeatureHelper(ShareLocationFeature::class.java)

    /**
     * Null until onViewCreated, which is why the shake and reset code reaches these views through
     * safe calls.
     */
    var cl_root_view: ConstraintLayout? = null
    var et_text: EditText? = null
    var btn_yes: Button? = null
    var btn_no: Button? = null
    var mIcon: ImageView? = null

    /**
     * Set through setDialogListener and cleared in onDestroyView, so it fires at most once per
     * registration.
     */
    private var callback: OnDialogListener? = null

    fun setDialogListener(listener: OnDialogListener) {
        callback = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Back presses and outside taps cannot close it, so only the two buttons dismiss it.
        isCancelable = false

        val v = inflater.inflate(R.layout.create_new_issue_dialog, container, false)

        // Done here because window features must be requested before the dialog's content view is
        // set.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        cl_root_view = view.findViewById(R.id.cl_root_view)
        et_text = view.findViewById(R.id.et_text)
        btn_yes = view.findViewById(R.id.btn_yes)
        btn_no = view.findViewById(R.id.btn_no)
        mIcon = view.findViewById(R.id.iv_icon)
        context?.let {
            mIcon?.setImageDrawable(ContextCompat.getDrawable(it, R.drawable.ic_task_create))
        }

        btn_yes?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Text is kept only if it is non-empty and still non-empty after removing spaces.
                // "   " fails the second check. " a " passes and is stored with its spaces. Only
                // spaces are removed, so tabs or newlines alone pass.
                et_text?.text?.toString()?.takeIf { text ->
                    !TextUtils.isEmpty(text)
                }?.takeIf {text ->
                    text.replace(" ", "") .length > 0
                }?.let { text ->
                    emcFeature.use {
                        // Every new order starts with status 1 and a fixed note. The note is
                        // overwritten below when a location is known.
                        val order = Order().apply {
                            subject = text
                            statusId = 1
                            notes = "created from tflex"
                        }
                        mShareLocationFeature.use { sharelocation ->
                            sharelocation.lastKnownLocation?.let {
                                // For example, latitude 52.5 and longitude 13.4 give the notes
                                // "52.5,13.4".
                                order.notes = it.latitude.toString() + "," + it.longitude.toString()
                                // Only a field already named "GPS" in the new order's list
                                // receives the coordinates. No such field is added here.
                                order.customFields.firstOrNull{ field -> TextUtils.equals(field.name, "GPS")}?.let() { field ->
                                    field.value = order.notes
                                }
                            }
                        }
                        // Runs whether or not a location was found.
                        it.manager.createOrder(order)
                    }
                    // Follows the use block for any accepted text, so the dialog closes after the
                    // create attempt.
                    closeKeyboard(view)
                    this@NewIssueDialogFragment.dismiss()
                }
                        ?: run {
                            // Reached for empty or space-only text. The dialog stays open for
                            // another try.
                            doWhenPassWrong()
                        }
            }
        })

        btn_no?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                closeKeyboard(view)
                this@NewIssueDialogFragment.dismiss()
            }
        })

        val title =  view.findViewById<TextView>(R.id.tv_title)
        title?.text =getString(R.string.feature_emc_new_issue_title)

        et_text?.setHint(R.string.feature_emc_new_issue_hint)

        btn_yes?.setText(R.string.btn_create)
        btn_no?.setText(R.string.btn_cancel)

    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Fires whenever the view is torn down, after create and cancel alike, and the reference
        // is then dropped.
        callback?.onClose()
        callback = null
    }


    /**
     * Shakes the root layout, empties the input and replaces the hint with a prompt for a task
     * name.
     */
    private fun doWhenPassWrong() {
        ShakeAnimation(cl_root_view).shake()
        et_text?.setText("")
        et_text?.setHint(R.string.empty_newtask_name)
    }


    private fun closeKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
