/*
 * Formats a message from the move flag given at construction, for example "endEmergency
 * move=true".
 */
package com.norvivex.flex.features.emergency

class EmergencyCallFeature_EndEmergency_3(private val move: Boolean) : Function0<String> {
    override fun invoke(): String = "endEmergency move=$move"
}
