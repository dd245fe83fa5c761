/*
 * Device admin receiver whose enable and disable callbacks only log the intent. When
 * SamsungHardwareReceiver.DEBUG is on, they also show a long toast on the main thread. DEBUG is
 * declared as a constant false, so in this code only the logging happens.
 */
package com.norvivex.flex.service.hardware.samsung

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.norvivex.flex.R
import com.norvivex.flex.utils.Utils
import com.norvivex.flex.utils.runOnMainThread

class SamsungDeviceAdminReceiver : DeviceAdminReceiver()
{
    companion object
    {
        const val TAG = "SamsungDeviceAReceiver"
    }

    override fun onEnabled(context: Context?, intent: Intent?)
    {
        Log.i(TAG, "=>onEnabled intent=${Utils.logIntent(intent)}")
        if (SamsungHardwareReceiver.DEBUG)
        {
            // Toast is posted through runOnMainThread because it needs a Looper thread, and the
            // callback may arrive on a different thread.
            runOnMainThread {
                Toast.makeText(context, R.string.samsung_device_admin_enabled,
                        Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onDisabled(context: Context?, intent: Intent?)
    {
        Log.i(TAG, "=>onDisabled intent=${Utils.logIntent(intent)}")
        if (SamsungHardwareReceiver.DEBUG)
        {
            runOnMainThread {
                Toast.makeText(context, R.string.samsung_device_admin_disabled,
                        Toast.LENGTH_LONG).show()
            }
        }
    }
}
