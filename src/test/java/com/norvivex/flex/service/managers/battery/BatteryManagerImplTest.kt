package com.norvivex.flex.service.managers.battery

import android.content.Intent
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BatteryManagerImplTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun battery(status: Int) =
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)

    @Test
    fun chargingFollowsTheBatteryBroadcasts() {
        // The system's last battery broadcast is sticky: start reads the state from it at once.
        context.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING))
        val manager = BatteryManagerImpl()
        val states = manager.charging.distinctUntilChanged().test()
        manager.start(context)

        context.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING))
        ShadowLooper.idleMainLooper()
        context.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_NOT_CHARGING))
        ShadowLooper.idleMainLooper()
        // a full battery on the charger counts as charging
        context.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_FULL))
        ShadowLooper.idleMainLooper()

        manager.stop()
        context.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING))
        ShadowLooper.idleMainLooper()

        // not charging (the sticky state), then each change until stop
        states.assertValues(false, true, false, true)
    }
}
