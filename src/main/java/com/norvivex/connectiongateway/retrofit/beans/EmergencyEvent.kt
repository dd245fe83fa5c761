/*
 * Holds one event under the event key, which defaults to a new EmergencyEventData.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class EmergencyEvent (
        @SerializedName("event")         val event: EmergencyEventData = EmergencyEventData()
)
