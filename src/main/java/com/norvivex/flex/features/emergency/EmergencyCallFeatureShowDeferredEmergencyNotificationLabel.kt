/*
 * Builds a label naming showDeferredEmergencyNotification, with the string form of the emergency
 * event type passed in.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType

class EmergencyCallFeatureShowDeferredEmergencyNotificationLabel(private val type: EmergencyEventType) : () -> String {
    override fun invoke(): String = "showDeferredEmergencyNotification type=$type"
}
