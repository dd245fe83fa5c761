/*
 * Shows a yes/no confirmation and reports the choice to the hosting activity, which must implement
 * OnDialogClickListener. The listener is picked up in onAttach, and each button goes through
 * closeWithResult, which notifies it and then closes the dialog.
 */
package com.norvivex.flex.features.emc.view.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.norvivex.flex.R

class ConfirmResolveTaskDialog : DialogFragment() {

    interface OnDialogClickListener {
        fun onDialogClick(needToResolve: Boolean)
    }

    /**
     * Assigned from the host activity in onAttach. It is public, so other code can replace it
     * later.
     */
    var listenerDialog: OnDialogClickListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // The cast fails when the activity does not implement the interface. The failure is
            // rethrown with a message, so attaching to such a host stops here.
            listenerDialog = activity as OnDialogClickListener
        } catch (e: ClassCastException) {
            throw ClassCastException("Calling fragment must implement Callback interface")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.confirm_capure_emc_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        view.findViewById<Button>(R.id.btn_yes).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                closeWithResult(true)
            }
        })

        view.findViewById<Button>(R.id.btn_no).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                closeWithResult(false)
            }
        })
    }

    /**
     * The listener is told before dismiss, while the fragment is still attached. If the listener
     * is null, the choice is dropped but the dialog still closes.
     */
    private fun closeWithResult(needResolve: Boolean) {
        listenerDialog?.onDialogClick(needResolve)
        this.dismiss()
    }
}
