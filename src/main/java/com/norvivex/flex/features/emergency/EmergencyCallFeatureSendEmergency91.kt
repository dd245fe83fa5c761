/*
 * Formats a message from the held connection state's state value, for example "sendEmergency
 * connectionState=Synchronised".
 */
package com.norvivex.flex.features.emergency

import com.norvivex.flex.service.managers.connection.IConnectionState

class EmergencyCallFeature_SendEmergency_9_1(private val state: IConnectionState) : Function0<String> {
    override fun invoke(): String = "sendEmergency connectionState=${state.state}"
}
