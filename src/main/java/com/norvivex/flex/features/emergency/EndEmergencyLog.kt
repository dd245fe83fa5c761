/*
 * Constant log message recording endEmergency(true) and emergencyChannelWait(true) on a
 * current-channel update.
 */
package com.norvivex.flex.features.emergency

object EndEmergencyLog : Function0<String> {
    override fun invoke() = "onCurrentChannelUpdate endEmergency(true) emergencyChannelWait(true)"
}
