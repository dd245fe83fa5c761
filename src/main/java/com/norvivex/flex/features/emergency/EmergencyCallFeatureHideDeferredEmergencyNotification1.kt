/*
 * Formats a message from the emergency event type held since construction, using that type's
 * string form inside the template.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType

class EmergencyCallFeature_HideDeferredEmergencyNotification_1(private val type: EmergencyEventType) : Function0<String> {
    override fun invoke(): String = "hideDeferredEmergencyNotification type=$type"
}
