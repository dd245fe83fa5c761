/*
 * Vibrates the device for a given duration, but only when the vibrate-on-call setting is enabled;
 * otherwise it does nothing and returns Unit.
 */
package com.norvivex.flex.features.fdx_call.presentation.manager

import android.content.Context
import android.os.Vibrator

import com.norvivex.flex.Settings
import com.norvivex.flex.service.ServiceManagers

object VibratorManager {

    fun vibrate(
        context: Context = ServiceManagers.getApplicationContext(),
        duration: Long = DURATION_VIBRATION,
    ) = when {
        // The setting is read through the passed context, while the vibrator always comes from the
        // application context.
        Settings(context).isUseVibrateOnCall() -> {
            (ServiceManagers.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
                .vibrate(duration)
        }

        else -> Unit
    }

    /**
     * Milliseconds, as Vibrator.vibrate expects, so 2000 is two seconds.
     */
    const val DURATION_VIBRATION = 2000L
}
