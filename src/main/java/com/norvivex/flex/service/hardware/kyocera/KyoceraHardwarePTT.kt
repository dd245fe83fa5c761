/*
 * Drives push-to-talk from a side key, but only on devices whose model name contains "kyocera"; on
 * other models both handlers return false. Key-down starts PTT at once and cancels any pending
 * release. Key-up does not stop PTT directly: it schedules the stop on an RxJava timer. The
 * pending timer's Disposable sits in the companion, so every instance shares it, and a key-down on
 * any instance cancels a release scheduled by another.
 */
package com.norvivex.flex.service.hardware.kyocera

import android.content.Context
import android.os.Build
import android.util.Log
import android.view.KeyEvent

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.IHardwarePTT
import com.norvivex.flex.service.managers.ptt.PttManager

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class KyoceraHardwarePTT : IHardwarePTT
{
    companion object
    {
        const val TAG = "KyoceraHardwarePTT"

        private var disposable: Disposable? = null

        internal var PREFERENCE_KEY = "Kyocera.preference.show"
        internal var DIALOG_TAG = "KyoceraHardwarePTTTag"

        private const val KYOCERA_BRAND_NAME = "Kyocera"

        internal var KEY_CODE = 261

        // Set once when the companion loads: 600 ms for models whose name contains KYOCERA-E6560
        // and 100 ms for all other models.
        val TIMEOUT_KEY_MS: Long =
                if (Build.MODEL.contains("KYOCERA-E6560")) 600 else 100

        // The model name is lower-cased before matching, so "KYOCERA" and "Kyocera" both match.
        private val isKyocera = Build.MODEL.toLowerCase().contains("kyocera")

        fun osBuildСorresponds() = isKyocera
    }

    override fun onCreate(ctx: Context) = Unit

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    {
        // On other models, return false so the event goes on to other key handlers.
        if (!osBuildСorresponds()) return false

        Log.i(TAG, "=>onKeyDown ${Build.MODEL} $keyCode $event")

        if (keyCode == KEY_CODE)
        {
            disposable?.let { if (!it.isDisposed) it.dispose() }

            ServiceManagers.get<PttManager>()
                    ?.requestPtt(true, PttManager.PTT_FROM_HW_PTT)

            return true
        }
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean
    {
        if (!osBuildСorresponds()) return false

        Log.i(TAG, "=>onKeyUp ${Build.MODEL} $keyCode $event")

        if (keyCode == KEY_CODE)
        {
            // Release is delayed; a key down within the timeout cancels it,
            // so down->up->down->up is handled as one press
            disposable = Observable.timer(TIMEOUT_KEY_MS, TimeUnit.MILLISECONDS)
                    .subscribe(
                            {
                                // This runs on the timer's thread, RxJava's computation scheduler
                                // by default, not the main thread. Any error goes to the empty
                                // handler below and is dropped.
                                ServiceManagers.get<PttManager>()
                                        ?.requestPtt(false, PttManager.PTT_FROM_HW_PTT)
                            },
                            {
                            })

            return true
        }
        return false
    }
}
