/*
 * Shows the incoming one-to-one call prompt as a dialog fragment with accept and reject buttons.
 * On each resume it wires the buttons and binds itself to the feature's call dialog presenter. The
 * presenter then calls back through setView, onCallStateChanged and notifyUser, and the fragment
 * unbinds on detach. The fragment removes itself when the user rejects the call or when the call
 * leaves the REQUESTED state.
 */
package com.norvivex.flex.features.individual_call.view

import android.os.Bundle
import android.util.Log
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

class IndividualCallDialogIn : StateLossDialogFragment(), IIndividualCallDialogView {
    companion object {
        private val TAG = IndividualCallDialogIn::class.java.simpleName
    }

    private val featureHelper = FeatureHelper(IndividualCallFeature::class.java)

    /**
     * Only userLabel is shown, after the incoming-call prefix string and a space; the dialog
     * layout becomes visible once this is called.
     */
    override fun setView(userLabel: String?, userTitle: String?, userPrefix: String?) {
        view!!.findViewById<TextView>(R.id.tvUser)?.let {
            it.text = ServiceManagers.getRecources().getText(R.string.individual_call_incoming_userprefix).toString() + " " + userLabel

        }
        view!!.findViewById<ConstraintLayout>(R.id.dialogIn)!!.visibility = View.VISIBLE
    }

    private fun finishFragment() {
        // Committing with state loss allowed lets removal work even after the host has saved its
        // state; with no fragment manager, nothing happens.
        val fm = fragmentManager
        if (fm != null) {
            val trans = fm.beginTransaction()
            trans.remove(this)
            trans.commitAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_individual_call_in, container, false)
    }

    override fun onResume() {
        super.onResume()

        view!!.findViewById<ImageButton>(R.id.btnAccept)!!.setOnClickListener {
            featureHelper.use {
                it.callDialogPresenter.onAcceptCall()
            }
        }
        view!!.findViewById<ImageButton>(R.id.btnReject)!!.setOnClickListener {
            // The dialog is removed before the presenter hears of the rejection.
            finishFragment()
            featureHelper.use {
                it.callDialogPresenter.onRejectCall()
            }
        }

        featureHelper.use {
            // Binding repeats on every resume, while unbinding waits for onDetach.
            it.callDialogPresenter.bindView(this@IndividualCallDialogIn)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCallStateChanged(state: IndividualCallObject.CallState) {
        Log.d(TAG, "onCallStateChanged state=$state")
        // Any state other than REQUESTED removes the prompt.
        if (state != IndividualCallObject.CallState.REQUESTED) {
            finishFragment()
        }
    }

    override fun onDetach() {
        super.onDetach()
        featureHelper.use {
            it.callDialogPresenter.unbindView(this@IndividualCallDialogIn)
        }
    }

    override fun notifyUser(stringRes: Int) {
        // Non-positive values mean no message, so no toast is shown.
        if (stringRes > 0) {
            Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show()

        }
    }

    override fun handleKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        event.source = 202
        // The hardware receiver's result tells the caller whether the key was consumed.
        return KirisunHardwareReceiver.getInstance().onKeyUp(keyCode, event)
    }

    override fun isCallIncoming(): Boolean {
        // Always true for this view, marking it as the incoming-call dialog.
        return true
    }

}
