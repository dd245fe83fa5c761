/*
 * Shows the incoming-call dialog and passes accept and reject taps to the call feature's
 * presenter. onCreateView inflates the layout, onResume wires both buttons and binds this fragment
 * as the presenter's view, and onDetach unbinds it. In between, the presenter drives setView,
 * showToast and finishFragment.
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

class FdxCallDialogIn : StateLossDialogFragment(), FdxCallDialogView {

    companion object {
        @JvmField
        val TAG = FdxCallDialogIn::class.java.simpleName
    }

    @JvmField
    val featureHelper = FeatureHelper(FdxCallFeature::class.java)

    /**
     * Needs the fragment's view to exist, as it does once onResume has bound this fragment. The
     * text becomes the localized prefix, a space and userLabel, for example prefix + " " + "A7",
     * and the container is then shown.
     */
    override fun setView(userLabel: String?, userTitle: String?, userPrefix: String?) {
        val textview : TextView? = view!!.findViewById(R.id.tvUser)
        if (textview != null) {
            textview.text =
                    ServiceManagers.getRecources().getText(R.string.individual_call_incoming_userprefix).toString() + " " + userLabel
        }
        val dialog = view!!.findViewById<ConstraintLayout>(R.id.dialogIn)
        dialog.visible()
    }


    override fun finishFragment() {
        Log.d(TAG, "finishFragment")
        // The removal still commits after state has been saved, instead of throwing; with no
        // fragmentManager nothing happens.
        fragmentManager?.run {
            beginTransaction().run {
                remove(this@FdxCallDialogIn)
                commitAllowingStateLoss()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_individual_call_in, container, false)
    }

    override fun onResume() {
        Log.d(TAG, "onResume")
        super.onResume()
        // setOnClickListener replaces any earlier listener, so repeated resumes keep one handler
        // per button.
        view!!.findViewById<ImageButton>(R.id.btnAccept).setOnClickListener { featureHelper.use { it.presenter.onAcceptCall() } }
        view!!.findViewById<ImageButton>(R.id.btnReject).setOnClickListener { featureHelper.use { it.presenter.onCancelCall() } }
        featureHelper.use { it.presenter.bindView(this@FdxCallDialogIn) }
    }

    override fun onDetach() {
        Log.d(TAG, "onDetach")
        super.onDetach()
        // Pairs with the bindView call in onResume.
        featureHelper.use { it.presenter.unbindView(this@FdxCallDialogIn) }
    }

    override fun showToast(stringRes: Int) {
        context?.run { toast(stringRes) }
    }

    /**
     * FdxCallDialogOut answers false to the same check.
     */
    override fun isCallIncoming(): Boolean {
        return true
    }
}
