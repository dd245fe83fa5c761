/*
 * Logs each emergency event's user id, active flag, and creation and update times at debug level.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.flex.common.log.Logger

import io.reactivex.functions.Consumer

import java.text.SimpleDateFormat

object EventLogConsumer : Consumer<EmergencyEventData> {

    override fun accept(eventData: EmergencyEventData) {
        // Each timestamp gets a new SimpleDateFormat built with no arguments, which uses the
        // default locale's date-time pattern.
        Logger.d { "emergencyEventData " +
                "userId=${eventData.userId} " +
                "active=${eventData.active} " +
                "created=${SimpleDateFormat().format(eventData.CreatedAt)} " +
                "updated=${SimpleDateFormat().format(eventData.UpdatedAt)}" }
    }
}
