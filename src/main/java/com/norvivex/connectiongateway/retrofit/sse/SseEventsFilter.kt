/*
 * Request body listing the Event types to receive; Gson writes it under "event_types".
 */
package com.norvivex.connectiongateway.retrofit.sse

import com.google.gson.annotations.SerializedName

data class SseEventsFilter(
        @SerializedName("event_types")
        var eventTypes: Collection<Event> = emptyList()
)
