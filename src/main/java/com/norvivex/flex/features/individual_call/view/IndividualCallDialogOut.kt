/*
 * Shows the dialog for an outgoing individual call while it waits for an answer. In onResume it
 * wires the reject button and binds itself to the feature's call dialog presenter. The presenter
 * then fills in the texts through setView, reports state through onCallStateChanged and sends
 * messages through notifyUser. The dialog removes itself on reject or once the state leaves
 * REQUESTED, and unbinds on detach. setView dereferences view with !!, so it throws if called
 * before onCreateView or after the view is destroyed.
 */
package com.norvivex.flex.features.individual_call.view

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.norvivex.flex.R
import com.norvivex.flex.app.StateLossDialogFragment
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.individual_call.model.IndividualCallObject
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.kirisun.KirisunHardwareReceiver

internal class IndividualCallDialogOut : StateLossDialogFragment(), IIndividualCallDialogView {
    private val featureHelper = FeatureHelper(IndividualCallFeature::class.java)

    override fun setView(userLabel: String, userTitle: String, userPrefix: String) {
        // The user line is the ringing prefix, a space, then the label, so "Anna" becomes
        // "<prefix> Anna".
        view!!.findViewById<TextView>(R.id.tvUserOut)?.text =
            ServiceManagers.getRecources().getText(R.string.individual_call_ringing_userprefix).toString() +
                    " " + userLabel
        view!!.findViewById<TextView>(R.id.tvTitleOut)?.text = userTitle
        view!!.findViewById<ConstraintLayout>(R.id.dialogOut).visibility = View.VISIBLE
    }

    private fun finishFragment() {
        // Returns quietly when the fragment is no longer attached to a fragment manager.
        val fm = fragmentManager ?: return
        val transaction = fm.beginTransaction()
        transaction.remove(this)
        // Allowing state loss keeps the removal from throwing when it runs after the activity has
        // saved its state.
        transaction.commitAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_individual_call_out, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The listener is set again on every resume, and the dialog is removed before the
        // presenter hears about the rejection.
        view!!.findViewById<ImageButton>(R.id.btnRejectOut).setOnClickListener {
            finishFragment()
            featureHelper.use {
                it.callDialogPresenter.onRejectCall()
            }
        }

        featureHelper.use {
            it.callDialogPresenter.bindView(this)
        }
    }

    override fun onCallStateChanged(state: IndividualCallObject.CallState) {
        // Any state other than REQUESTED closes the dialog, for example when the call is answered
        // or ends.
        if (state != IndividualCallObject.CallState.REQUESTED) finishFragment()
    }

    override fun onDetach() {
        super.onDetach()
        featureHelper.use {
            it.callDialogPresenter.unbindView(this)
        }
    }

    override fun notifyUser(stringRes: Int) {
        // Resource ids of zero or below are ignored, and nothing is shown once the fragment has
        // lost its context.
        if (stringRes > 0 && context != null) {
            Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show()
        }
    }

    override fun handleKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // additional bind of event source for Kirisun mod
        event.setSource(201)
        // Returns whatever the Kirisun receiver's onKeyUp reports for the retagged event.
        return KirisunHardwareReceiver.getInstance().onKeyUp(keyCode, event)
    }

    /**
     * False marks this dialog as the outgoing side of the call.
     */
    override fun isCallIncoming(): Boolean = false

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
