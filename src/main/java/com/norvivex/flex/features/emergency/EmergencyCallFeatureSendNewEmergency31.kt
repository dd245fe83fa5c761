/*
 * Formats a failure message from the held throwable's message, for example "sendNewEmergency
 * failed: null" when it has none.
 */
package com.norvivex.flex.features.emergency

class EmergencyCallFeature_SendNewEmergency_3_1(private val throwable: Throwable) : Function0<String> {
    override fun invoke(): String = "sendNewEmergency failed: ${throwable.message}"
}
