/*
 * Passes hardware key events and lifecycle calls to a fixed, ordered list of device-specific PTT
 * handlers. Every entry point first checks the "use_hw_intents" preference. Devices that
 * WiredHeadsetReceiver reports as Telo or Bittium are skipped, and key events are also dropped for
 * five listed models. Key events go to the handlers in list order and stop at the first one that
 * consumes them. onCreate must run first, because it initialises every handler and stores the
 * preferences and context that the other calls read.
 */
package com.norvivex.flex.service.hardware

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import android.view.KeyEvent

import com.norvivex.flex.service.hardware.blackview.BlackviewHardwareKeys
import com.norvivex.flex.service.hardware.cat.CatHardwarePTT
import com.norvivex.flex.service.hardware.common.CommonHardwareKeys
import com.norvivex.flex.service.hardware.fwk.FwkDevice
import com.norvivex.flex.service.hardware.hytera.HyteraHardwareReceiver
import com.norvivex.flex.service.hardware.kirisun.KirisunHardwareReceiver
import com.norvivex.flex.service.hardware.kmobile.KmobileHardwarePTT
import com.norvivex.flex.service.hardware.kyocera.KyoceraHardwarePTT
import com.norvivex.flex.service.hardware.xcover.XcoverHardwarePtt
import com.norvivex.flex.service.intents.WiredHeadsetReceiver

class HardwarePtt : IHardwarePTT {
    val TAG = HardwarePtt::class.java.simpleName

    override fun onCreate(ctx: Context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Every handler is initialised here even if the preference or device checks will later
        // block all of its events.
        for (`object` in hardwarePtt) {
            `object`.onCreate(ctx)
        }
        context = ctx
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Log.d(TAG, "onKeyDown() called $keyCode, $event")
        // A missing preference counts as enabled (default true). A null field means onCreate has
        // not run yet, which also lets events through.
        if (preferences == null || preferences!!.getBoolean("use_hw_intents", true)) {
            // On API level 21 and below, these three key codes are rebroadcast as
            // ACTION_MEDIA_BUTTON with the original event attached and reported as consumed, so no
            // handler sees them. This happens before the Telo and Bittium checks, and onKeyUp has
            // no such branch.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                Log.d("CheckIntents", "wiredHeadset receiver keycode $keyCode, $event")
                if (keyCode == 190 || keyCode == 189 || keyCode == 79) {
                    val buttonIntent = Intent()
                    buttonIntent.action = Intent.ACTION_MEDIA_BUTTON
                    buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT, event)
                    context?.sendBroadcast(buttonIntent)
                    return true
                }
            }
            // For these five models key events are never forwarded and the method returns false,
            // but onPause and onResume do not check this list.
            if (Build.MODEL != "S700A"
                && Build.MODEL != "S700B"
                && Build.MODEL != "S900_Plus"
                && Build.MODEL != "S900A_Plus"
                && Build.MODEL != "S900B_Plus") {
                // telo devices
                if (WiredHeadsetReceiver.isTeloDevice()) {
                    return false
                }
                // bittium devices
                if (WiredHeadsetReceiver.isBittiumDevice()) {
                    return false
                }
                // any stops at the first handler that returns true, so the order of the companion
                // list decides which handler wins when two accept the same key code.
                return hardwarePtt.any { it.onKeyDown(keyCode, event) }
            } else {
                return false
            }
        }
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (preferences == null || preferences!!.getBoolean("use_hw_intents", true)) {
            Log.d(TAG, "onKeyUp() called $keyCode, $event")
            return if (Build.MODEL != "S700A"
                && Build.MODEL != "S700B"
                && Build.MODEL != "S900_Plus"
                && Build.MODEL != "S900A_Plus"
                && Build.MODEL != "S900B_Plus") {
                // telo devices
                if (WiredHeadsetReceiver.isTeloDevice()) {
                    return false
                }
                // bittium devices
                if (WiredHeadsetReceiver.isBittiumDevice()) {
                    return false
                } else hardwarePtt.any { it.onKeyUp(keyCode, event) }
            } else {
                false
            }
        }
        return false
    }

    override fun onPause() {
        if (preferences == null || preferences!!.getBoolean("use_hw_intents", true)) {
            // telo devices
            if (WiredHeadsetReceiver.isTeloDevice()) return
            // bittium devices
            if (WiredHeadsetReceiver.isBittiumDevice()) return
            for (`object` in hardwarePtt) {
                `object`.onPause()
            }
        }
    }

    override fun onResume() {
        if (preferences == null || preferences!!.getBoolean("use_hw_intents", true)) {
            // telo devices
            if (WiredHeadsetReceiver.isTeloDevice()) return
            // bittium devices
            if (WiredHeadsetReceiver.isBittiumDevice()) return
            for (`object` in hardwarePtt) {
                `object`.onResume()
            }
        }
    }

    companion object {
        /**
         * Held in the companion object, so these handler instances are created once and shared by
         * every HardwarePtt. The order here is the order in which key events are tried.
         */
        val hardwarePtt: List<IHardwarePTT> = listOf(
            KirisunHardwareReceiver(),
            HyteraHardwareReceiver(),
            CatHardwarePTT(),
            FwkDevice.instance,
            BlackviewHardwareKeys(),
            XcoverHardwarePtt(),
            KyoceraHardwarePTT(),
            KmobileHardwarePTT(),
            CommonHardwareKeys
        )
    }

    var preferences: SharedPreferences? = null
    var context: Context? = null
}
