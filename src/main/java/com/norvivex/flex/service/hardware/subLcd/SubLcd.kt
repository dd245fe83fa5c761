/*
 * Shows the current channel name on the device's secondary display through a platform
 * SublcdManager system service. Construction fetches the service, registers for its events and
 * draws a fixed startup label. It then subscribes to ChannelManager so each published channel
 * redraws the screen. Any failure during this is logged and stops the remaining setup.
 */
package com.norvivex.flex.service.hardware.subLcd

import android.annotation.SuppressLint
import android.content.Context
import android.os.SublcdManager
import android.util.Log

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.chanel.ChannelManager

/**
 * Manager for the device's sub LCD.
 */
@SuppressLint("WrongConstant")
class SubLcd(internal var context: Context) {
    private val SERVICE_SUBLCD = "sublcd"

    private var mSublcdManager: SublcdManager? = null

    init {
        Log.d("SubLcd", "SubLcd() called with: ctx = [$context]")

        try {
            // The cast to a non-null type throws if the service is missing, which lands in the
            // catch below rather than yielding null.
            mSublcdManager = context.getSystemService(SERVICE_SUBLCD) as SublcdManager
            if (mSublcdManager != null) {
                // register received event
                mSublcdManager!!.registerEvent(context)
                mSublcdManager!!.clearContentArea(context, true)
                mSublcdManager!!.drawText(context, 0, 20, 128, 20, 20, "NORVIVEX", 0xFFFFFF, 1, 0)

                // A missing ChannelManager throws here and is caught, after the startup label has
                // already been drawn.
                val manager = ServiceManagers.get(ChannelManager::class.java)!!
                manager.getChannelPublishSubject().subscribe(
                        { channel -> print(channel.name) }
                )
            }
        } catch (throwable: Throwable) {
            Log.e("SubLcd", "SublcdManager init error: " + throwable.message)
        }
    }

    private fun print(str: String?) {
        Log.e("SubLcd", "print: ${str!!}")

        // Clearing first keeps a shorter name from overlapping the previous one.
        mSublcdManager!!.clearContentArea(context, true)
        mSublcdManager!!.drawText(context, 5, 20, 128, 20, 20, str, 0xFFFFFF, 1, 0)
    }
}
