/*
 * Tracks whether the device is charging and publishes the result through a BehaviorSubject that
 * starts at false, so new subscribers get the latest value at once. start registers a receiver for
 * battery-change broadcasts. It also reads the sticky intent that registerReceiver returns, which
 * gives the current state before any new broadcast arrives. stop unregisters the receiver only
 * after start has set the context.
 */
package com.norvivex.flex.service.managers.battery

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import io.reactivex.subjects.BehaviorSubject

class BatteryManagerImpl : IBatteryManager
{
    lateinit var context: Context

    override var charging: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    private val receiver: PowerConnectionReceiver = PowerConnectionReceiver(this)

    override fun start(context: Context)
    {
        this.context = context

        val batteryStatus = context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        // A missing intent or status gives -1, which is neither charging nor full, so false is
        // published.
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        charging.onNext(status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL)
    }

    override fun stop()
    {
        // The receiver is only registered once start() has set the context
        if (this::context.isInitialized)
        {
            context.unregisterReceiver(receiver)
        }
    }
}
