/*
 * Formats a message from the event type and GSM-call flag given at construction, for example
 * ending in "isGsmCall=true" when the flag is set.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType

class EmergencyCallFeature_SendEmergency_2(private val type: EmergencyEventType, private val isLwpEmergencyGsmCall: Boolean) : Function0<String> {
    override fun invoke(): String = "sendEmergency type=$type isGsmCall=$isLwpEmergencyGsmCall"
}
