/*
 * Returns the same constant message text each time it is invoked.
 */
package com.norvivex.flex.features.emergency

object EmergencyCallFeature_EndEmergency_1 : Function0<String> {
    override fun invoke(): String = "endEmergency"
}
