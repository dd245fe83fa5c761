/*
 * Formats a message that reports whether panic calls are enabled for the given type, and with null
 * userProperties the ?. call yields null, so the text reads "isGsm=null".
 */
package com.norvivex.flex.features.emergency

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties

class EmergencyCallFeature_SendEmergencyGivenConnectionState_2(private val userProperties: LwpUserProperties?, private val type: EmergencyEventType) : Function0<String> {
    override fun invoke(): String = "sendEmergencyGivenConnectionState " + "isGsm=${userProperties?.isPanicCallEnabled(type)}"
}
