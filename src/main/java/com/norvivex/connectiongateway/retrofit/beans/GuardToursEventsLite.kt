package com.norvivex.connectiongateway.retrofit.beans

/**
 * The guard tour state changes; event is the part of the SSE event name that tells each apart.
 */
enum class GuardToursEventsLite(val event: String) {
    GUARD_TOUR_STARTED("guard_tour_started"),
    GUARD_TOUR_CREATED("guard_tour_create"),
    GUARD_TOUR_FINISHED("guard_tour_finished"),
    GUARD_TOUR_STOPPED("guard_tour_stopped"),
    GUARD_TOUR_CHECKPOINT("guard_tour_checkpoint"),
    GUARD_TOUR_UPDATED("guard_tour_update"),
    GUARD_TOUR_DELETED("guard_tour_delete")
}
