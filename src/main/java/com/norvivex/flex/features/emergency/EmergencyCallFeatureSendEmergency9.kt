/*
 * RxJava mapping function that logs each connection state at debug level and turns it into a
 * Boolean.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.service.managers.connection.IConnectionState

import io.reactivex.functions.Function

object EmergencyCallFeature_SendEmergency_9 : Function<IConnectionState, Boolean?> {
    override fun apply(connectionState: IConnectionState): Boolean? {
        Logger.d { EmergencyCallFeature_SendEmergency_9_1(connectionState).invoke() }
        // The result is never null despite the Boolean? type, and any state other than
        // Synchronised gives false.
        return (connectionState.state == IConnectionState.State.Synchronised)
    }
}
