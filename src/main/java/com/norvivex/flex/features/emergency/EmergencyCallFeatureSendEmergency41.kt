/*
 * Formats a debug message from the held connection state's state value, prefixed with
 * "sendEmergency lwp connectionState=".
 */
package com.norvivex.flex.features.emergency

import com.norvivex.flex.service.managers.connection.IConnectionState

class EmergencyCallFeature_SendEmergency_4_1(private val state: IConnectionState) : Function0<String> {
    override fun invoke(): String = "sendEmergency lwp connectionState=${state.state}"
}
