/*
 * Formats a failure message from the held exception's message, which prints as "null" when the
 * exception has none.
 */
package com.norvivex.flex.features.emergency

class EmergencyCallFeature_SendCallRequestMessage_2(private val ex: Exception) : Function0<String> {
    override fun invoke(): String = "sendCallRequestMessage failed: ${ex.message}"
}
