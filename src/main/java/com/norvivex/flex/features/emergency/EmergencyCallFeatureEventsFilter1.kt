package com.norvivex.flex.features.emergency

import com.norvivex.connectiongateway.retrofit.sse.Event

import java.util.ArrayDeque

class EmergencyCallFeature_EventsFilter_1 : ArrayDeque<Event>() {
    init
    {
        // Insertion order sets iteration order: EMERGENCY first, then EMERGENCY_STOP, in every
        // instance.
        add(Event.EMERGENCY)
        add(Event.EMERGENCY_STOP)
    }
}
