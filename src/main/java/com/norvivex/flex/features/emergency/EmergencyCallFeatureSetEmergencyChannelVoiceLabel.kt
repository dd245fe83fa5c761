/*
 * Returns the fixed label text for the set-emergency-channel-voice action.
 */
package com.norvivex.flex.features.emergency

object EmergencyCallFeatureSetEmergencyChannelVoiceLabel : () -> String {
    override fun invoke(): String = "setEmergencyChannelVoice"
}
