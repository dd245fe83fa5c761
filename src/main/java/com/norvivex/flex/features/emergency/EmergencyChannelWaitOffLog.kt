/*
 * Constant log message noting emergencyChannelWait set to false during a current-channel update.
 */
package com.norvivex.flex.features.emergency

object EmergencyChannelWaitOffLog : Function0<String> {
    override fun invoke() = "onCurrentChannelUpdate emergencyChannelWait(false)"
}
