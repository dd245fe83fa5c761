/*
 * Hands an emergency event type to EmergencyCallFeature and echoes that type back.
 */
package com.norvivex.flex.features.emergency.base

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import io.reactivex.Observable

class NorvivexEmergencySender : EmergencySender
{
    override fun sendEmergency(type: EmergencyEventType): Observable<EmergencyEventType>
    {
        // use closes the helper after the call, even when sendEmergency throws.
        FeatureHelper(EmergencyCallFeature::class.java).use {
            it.sendEmergency(type)
        }

        // Emitted right away, whatever the send did.
        return Observable.just(type)
    }
}
