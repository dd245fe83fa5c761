/*
 * Queue of SSE events that holds EMERGENCY and then EMERGENCY_STOP from construction onward.
 */
package com.norvivex.flex.features.emergency

import com.norvivex.connectiongateway.retrofit.sse.Event

import java.util.ArrayDeque

class EmergencyEventsFilter : ArrayDeque<Event>() {
    init
    {
        // The insertion order puts EMERGENCY at the head of the queue.
        add(Event.EMERGENCY)
        add(Event.EMERGENCY_STOP)
    }
}
