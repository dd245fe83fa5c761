/*
 * Formats a message from the move flag given at construction, for example false gives
 * "endEmergencyInner move=false".
 */
package com.norvivex.flex.features.emergency

class EmergencyCallFeature_EndEmergencyInner_1(private val move: Boolean) : Function0<String> {
    override fun invoke(): String = "endEmergencyInner move=$move"
}
