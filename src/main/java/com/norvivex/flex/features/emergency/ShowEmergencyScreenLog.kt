/*
 * Constant log message for showing the emergency screen during a current-channel update.
 */
package com.norvivex.flex.features.emergency

object ShowEmergencyScreenLog : Function0<String> {
    override fun invoke() = "onCurrentChannelUpdate showEmergencyScreen"
}
