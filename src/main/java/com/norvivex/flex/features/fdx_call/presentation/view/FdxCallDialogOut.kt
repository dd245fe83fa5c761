/*
 * Shows the outgoing ringing dialog, whose only control is a reject button forwarded to the call
 * feature's presenter. onResume wires that button and binds this fragment as the presenter's view,
 * and onDetach unbinds it. The presenter then fills the labels through setView and closes the
 * dialog through finishFragment.
 */
package com.norvivex.flex.features.fdx_call.presentation.view

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.norvivex.flex.R
import com.norvivex.flex.app.StateLossDialogFragment
import com.norvivex.flex.common.extension.toast
import com.norvivex.flex.common.extension.visible
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import com.norvivex.flex.service.ServiceManagers

class FdxCallDialogOut  : StateLossDialogFragment(), FdxCallDialogView {

    companion object {
        @JvmField
        val TAG = FdxCallDialogOut::class.java.simpleName
    }

    @JvmField
    val featureHelper = FeatureHelper(FdxCallFeature::class.java)

    /**
     * Works like the incoming dialog but also sets the title. Both TextView lookups tolerate a
     * missing view, while view!! requires the layout to exist. With userLabel "A7" the line reads
     * the ringing prefix, a space, then A7.
     */
    override fun setView(userLabel: String, userTitle: String, userPrefix: String) {
        val textview : TextView? = view!!.findViewById(R.id.tvUserOut)
        if (textview != null) {
            textview.text =
                    ServiceManagers.getRecources().getText(R.string.individual_call_ringing_userprefix).toString() + " " + userLabel
        }
        val titleview = view!!.findViewById<TextView?>(R.id.tvTitleOut)
        titleview?.text = userTitle
        val dialog = view!!.findViewById<ConstraintLayout>(R.id.dialogOut)
        dialog.visible()
    }


    override fun finishFragment() {
        // commitAllowingStateLoss lets the removal happen after state saving without an exception;
        // a null fragmentManager skips it.
        fragmentManager?.run {
            beginTransaction().run {
                remove(this@FdxCallDialogOut)
                commitAllowingStateLoss()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_individual_call_out, container, false)
    }

    override fun onResume() {
        Log.d(TAG, "onResume")
        super.onResume()
        // Only reject is wired here; this layout offers no accept action.
        view!!.findViewById<ImageButton>(R.id.btnRejectOut).setOnClickListener { featureHelper.use { it.presenter.onCancelCall() } }
        featureHelper.use { it.presenter.bindView(this@FdxCallDialogOut) }
    }

    override fun onDetach() {
        Log.d(TAG, "onDetach")
        super.onDetach()
        // Undoes the bind made in onResume.
        featureHelper.use { it.presenter.unbindView(this@FdxCallDialogOut) }
    }

    override fun showToast(stringRes: Int) {
        context?.run { toast(stringRes) }
    }

    /**
     * Marks this dialog as the outgoing side for the presenter.
     */
    override fun isCallIncoming(): Boolean {
        return false
    }
}
