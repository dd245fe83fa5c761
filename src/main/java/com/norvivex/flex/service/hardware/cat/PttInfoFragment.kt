/*
 * Dialog fragment that CatHardwarePTT queues on Cat devices. Its button writes false to
 * CatHardwarePTT.PREFERENCE_KEY, which stops CatHardwarePTT.onCreate from queuing it again, and
 * then closes the dialog. Cancelling closes it without writing the preference, so it will be
 * queued again. Both paths go through internalDismiss, which tells the dialog manager before
 * dismissing.
 */
package com.norvivex.flex.service.hardware.cat

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.preference.PreferenceManager

import com.norvivex.flex.R
import com.norvivex.flex.app.StateLossDialogFragment
import com.norvivex.flex.app.NorvivexTypeface
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager

class PttInfoFragment : StateLossDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_cat_ptt_info, container, false)

        (rootView.findViewById<View>(com.norvivex.flex.airsys.R.id.tv_title) as TextView).typeface = NorvivexTypeface.BOLD
        (rootView.findViewById<View>(R.id.tv_text) as TextView).typeface = NorvivexTypeface.BOLD
        val button = rootView.findViewById<View>(R.id.btn_do_not_show_again) as Button
        button.typeface = NorvivexTypeface.BOLD
        button.setOnClickListener { view ->
            when (view.id) {
                R.id.btn_do_not_show_again -> {
                    val context = activity
                    // With no attached activity the preference is not written, but the dialog is
                    // still closed, so it will be queued again next time.
                    if (context != null) {
                        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                        editor.putBoolean(CatHardwarePTT.PREFERENCE_KEY, false)
                        editor.apply()
                    }
                    internalDismiss()
                }
            }
        }

        // Lets a back press or an outside touch cancel the dialog, which leads to onCancel.
        isCancelable = true

        return rootView
    }

    private fun internalDismiss() {
        val manager = ServiceManagers.get(IFlexDialogManager::class.java)
        // Removes the entry keyed by CatHardwarePTT's class and then dismisses; !! throws if no
        // dialog manager is registered.
        manager!!.removeDialog(CatHardwarePTT::class.java)
        dismiss()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        internalDismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {


        fun newInstance(): PttInfoFragment {
            return PttInfoFragment()
        }
    }
}
