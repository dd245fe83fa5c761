/*
 * Returns a constant message text, with a fixed prevent value, on every call.
 */
package com.norvivex.flex.features.emergency

object EmergencyCallFeature_EndEmergency_2 : Function0<String> {
    override fun invoke(): String = "endEmergency prevent=naemstop"
}
