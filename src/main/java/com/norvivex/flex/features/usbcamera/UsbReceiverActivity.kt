/*
 * Shows the login screen when the service managers have not started, then finishes itself on every
 * resume, so this activity never stays on screen.
 */
package com.norvivex.flex.features.usbcamera

import android.util.Log
import com.norvivex.flex.app.main.view.BaseActivity
import com.norvivex.flex.app.main.view.LoginActivity
import com.norvivex.flex.service.ServiceManagers

class UsbReceiverActivity : BaseActivity() {
    companion object {
        const val TAG = "UsbReceiverActivity"
    }

    override fun onResume() {
        Log.d(TAG, "=>onResume")
        super.onResume()
        if (ServiceManagers.isStarted().not()) LoginActivity.show(this)
        Log.d(TAG, "<=onResume")
        finish()
    }
}
