/*
 * Formats a message from the connected flag and event type given at construction, for example one
 * containing "connected=false".
 */
package com.norvivex.flex.features.emergency

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType

class EmergencyCallFeature_SendEmergencyGivenConnectionState_1(private val connected: Boolean, private val type: EmergencyEventType) : Function0<String> {
    override fun invoke(): String = "sendEmergencyGivenConnectionState connected=$connected type=$type"
}
