/*
 * Common contract for emergency senders: deliver the event and emit its type when finished.
 */
package com.norvivex.flex.features.emergency.base

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType

import io.reactivex.Observable

interface EmergencySender {

    fun sendEmergency(type: EmergencyEventType): Observable<EmergencyEventType>
}
