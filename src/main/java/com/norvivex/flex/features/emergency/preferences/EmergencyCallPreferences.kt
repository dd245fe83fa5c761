/*
 * Contract for one boolean setting and the key that implementations store it under.
 */
package com.norvivex.flex.features.emergency.preferences

interface EmergencyCallPreferences {
    companion object {
        const val EMERGENCY_CALL_REPEAT = "emergencyCallRepeat"
    }
    var emergencyCallRepeat: Boolean
}
