/*
 * Dialog that shows who sent a shared encryption key and lets the user accept or ignore it.
 * onCreateDialog drops the title bar, onCreateView inflates the layout, and onViewCreated sets
 * fonts and reads the key and sender name stored in E2EFeature. Accept gives the key to the
 * encryption manager as the decryption key. Both buttons remove the dialog by class through the
 * dialog manager.
 */
package com.norvivex.flex.features.e2e

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.norvivex.flex.R
import com.norvivex.flex.app.StateLossDialogFragment
import com.norvivex.flex.app.NorvivexTypeface
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.managers.e2e.EncryptionManager

class SharedKeyDialog: StateLossDialogFragment() {
    /**
     * Looked up once when the fragment is constructed, and both buttons dereference it with !!.
     */
    private val mDialogManager = ServiceManagers.get(IFlexDialogManager::class.java)
    private val featureHelper = FeatureHelper(E2EFeature::class.java)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_e2e_shared_key, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = this.view!!.findViewById<TextView>(R.id.tvTitle)
        title.typeface = NorvivexTypeface.BOLD

        // The key is captured when the view is created, so a later notification that changes
        // encryptionKey does not change what Accept applies.
        featureHelper.use {
            setFieldsAndActions(view, it.encryptionKey, it.userFrom?.name)
        }
    }

    private fun setFieldsAndActions (view: View, key:String, user: String?) {

        val from: TextView = view.findViewById(com.norvivex.flex.airsys.R.id.tvUser)
        from.typeface = NorvivexTypeface.REGULAR
        // user is null when no sender or sender name is stored, and the TextView then shows empty
        // text.
        from.text = user


        val btnOk : Button = view.findViewById(com.norvivex.flex.airsys.R.id.btnAccept)
        btnOk.typeface = NorvivexTypeface.BOLD
        btnOk.setOnClickListener {
            val keyManager = ServiceManagers.get(EncryptionManager::class.java)
            // If no EncryptionManager is registered, the key is dropped but the dialog still
            // closes.
            keyManager?.setDecryptionKey(key)
            mDialogManager!!.removeDialog(SharedKeyDialog::class.java)
        }

        val btnCancel: Button = view.findViewById(R.id.btnIgnore)
        btnCancel.typeface = NorvivexTypeface.BOLD
        btnCancel.setOnClickListener {
            mDialogManager!!.removeDialog(SharedKeyDialog::class.java)
        }
    }

}
