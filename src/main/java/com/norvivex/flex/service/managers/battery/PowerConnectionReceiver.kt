package com.norvivex.flex.service.managers.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager

/**
 * Passes each battery broadcast on to the manager's charging state; a full battery counts as
 * charging, as in BatteryManagerImpl.start.
 */
class PowerConnectionReceiver(private val manager: BatteryManagerImpl) : BroadcastReceiver()
{
    override fun onReceive(context: Context, intent: Intent)
    {
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        manager.charging.onNext(status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                status == BatteryManager.BATTERY_STATUS_FULL)
    }
}
