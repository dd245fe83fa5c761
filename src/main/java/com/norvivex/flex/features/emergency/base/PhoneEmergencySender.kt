/*
 * Places a phone call for an emergency through an ACTION_CALL intent and emits the event type when
 * the call ends. sendEmergency first checks the device. Without the telephony and GSM features, or
 * without a SIM, it shows a toast and emits the type at once. Otherwise it starts the call only if
 * CALL_PHONE is granted, then watches the wrapper's isCallActive stream to learn when the call is
 * over.
 */
package com.norvivex.flex.features.emergency.base

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.flex.R
import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.service.ServiceManagers

import io.reactivex.Observable

class PhoneEmergencySender(
        private val context: Context,
        private val number: String?) : EmergencySender {

    /**
     * Fetched at construction; the !! throws if ServiceManagers has no TelephonyManagerWrapper
     * registered.
     */
    private val telephonyManagerWrapper: TelephonyManagerWrapper = ServiceManagers.get<TelephonyManagerWrapper>()!!

    enum class TelephonyCallError {
        NONE, GSM_ABSENT, SIM_ABSENT
    }

    override fun sendEmergency(type: EmergencyEventType): Observable<EmergencyEventType> {
        when (gsmSupport()) {
            TelephonyCallError.GSM_ABSENT -> {
                Toast.makeText(context, R.string.panic_call_gsm_not_supported, Toast.LENGTH_LONG).show()
                return Observable.just(type)
            }
            TelephonyCallError.SIM_ABSENT -> {
                Toast.makeText(context, R.string.panic_call_sim_is_absent, Toast.LENGTH_LONG).show()
                return Observable.just(type)
            }
            else -> {
                return if (startGsmCall()) {
                    // skipWhile drops values until the call first becomes active, then filter
                    // passes each later inactive value. So false, true, false emits the type once,
                    // at the last false.
                    telephonyManagerWrapper.isCallActive.skipWhile { !it }.filter { !it }.map { type }
                } else {
                    // Permission was not granted, so no call was placed and the type is emitted
                    // right away.
                    Observable.just(type)
                }
            }
        }
    }

    private fun gsmSupport(): TelephonyCallError {
        val packageManager = context.packageManager
        val isTelephony = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        val isGsm = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM)
        val isSim = telephonyManagerWrapper.isSimSupported

        Logger.d { "gsmSupport isTelephony=$isTelephony isGsm=$isGsm isSim=$isSim" }

        // Both features are required, so a device with telephony but no GSM reports GSM_ABSENT
        // even when a SIM is present.
        return when (isTelephony && isGsm) {
            true -> when (isSim) {
                true -> TelephonyCallError.NONE
                false -> TelephonyCallError.SIM_ABSENT
            }
            else -> TelephonyCallError.GSM_ABSENT
        }
    }

    private fun startGsmCall(): Boolean {
        val uri = Uri.parse("tel:%s".format(number))
        val callIntent = Intent(Intent.ACTION_CALL, uri)
        // Android requires this flag to start an activity from a Context that may not be an
        // Activity.
        callIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        val hasPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

        if (hasPermission)
            context.startActivity(callIntent)
        else
            Logger.w { "startGsmCall permission CALL_PHONE is not granted" }
        // The result tells sendEmergency whether to wait for the call to end.
        return hasPermission
    }
}
