/*
 * Holds one server-sent event's name and payload, plus its last event id and origin when built
 * from an event-source MessageEvent. convert() matches the name against the string constants in
 * the companion object and returns the matching Event. A null or unmatched name gives
 * Event.DEFAULT. The primary constructor is private, so every instance comes through one of the
 * two public constructors.
 */
package com.norvivex.connectiongateway.retrofit.sse

import com.launchdarkly.eventsource.MessageEvent
import java.net.URI

class SseData private constructor(val event: String?, val data: String?, val lastEventId: String?, val origin: URI?) {
    /**
     * Used for events that do not come from the stream: lastEventId is set to an empty string and
     * origin to null.
     */
    constructor(event: String, data: String) : this(event, data, "", null)

    /**
     * Copies the payload, last event id and origin from the MessageEvent, but takes the event name
     * from the caller rather than from the MessageEvent.
     */
    constructor(event: String, data: MessageEvent) : this(event, data.data, data.lastEventId, data.origin)

    /**
     * Only event and data are printed; lastEventId and origin are left out. For example, event
     * "ping" with data "x" prints SseData{event='ping', data='x'}.
     */
    override fun toString(): String {
        return "SseData{" +
                "event='" + event + '\''.toString() +
                ", data='" + data + '\''.toString() +
                '}'.toString()
    }

    /**
     * Each branch returns at once, and the match is an exact, case-sensitive string comparison.
     * For example, "ya_start" gives PERIODIC_START, but "YA_START" falls to else and gives
     * DEFAULT.
     */
    fun convert(): Event {

        if (event == null) return Event.DEFAULT
        when (event) {

            // Map
            SseData.INDOOR_POSITION -> return Event.INDOOR_POSITION

            // Emergency
            SseData.EVENT_EMERGENCY -> return Event.EMERGENCY
            SseData.EVENT_EMERGENCY_STOP -> return Event.EMERGENCY_STOP

            // Yellow
            SseData.EVENT_YELLOW_START -> return Event.PERIODIC_START
            SseData.EVENT_YELLOW_STOP -> return Event.PERIODIC_STOP

            SseData.EVENT_GROUP_DELETE -> return Event.GROUP_DELETE
            SseData.EVENT_GROUP_MEMBER_ADD -> return Event.GROUP_MEMBER_ADD
            SseData.EVENT_GROUP_MEMBER_REMOVE -> return Event.GROUP_MEMBER_REMOVE
            SseData.EVENT_GROUP_UPDATE -> return Event.GROUP_UPDATE


            // Location
            SseData.EVENT_LOCATION_DELETE -> return Event.LOCATION_DELETE
            SseData.EVENT_LOCATION_UPDATE -> return Event.LOCATION_UPDATE

            // Level
            SseData.EVENT_LEVEL_CREATE -> return Event.LEVEL_CREATE
            SseData.EVENT_LEVEL_DELETE -> return Event.LEVEL_DELETE
            SseData.EVENT_LEVEL_UPDATE -> return Event.LEVEL_UPDATE

            // Callrequest
            SseData.CALLREQ_CLOSED -> return Event.CALLREQ_CLOSED
            SseData.CALLREQ_NEW -> return Event.CALLREQ_NEW
            SseData.CALLREQ_DELETED -> return Event.CALLREQ_DELETED

            // Waypoint
            SseData.EVENT_WAYPOINT_CREATE -> return Event.WAYPOINT_CREATE
            SseData.EVENT_WAYPOINT_DELETE -> return Event.WAYPOINT_DELETE
            SseData.EVENT_WAYPOINT_UPDATE -> return Event.WAYPOINT_UPDATE

            // Issue
            SseData.EVENT_ISSUE_CREATE -> return Event.ISSUE_CREATE
            SseData.EVENT_ISSUE_DELETE -> return Event.ISSUE_DELETE
            SseData.EVENT_ISSUE_UPDATE -> return Event.ISSUE_UPDATE


            SseData.EVENT_LWP_HAS_DISPATCHER -> return Event.LWP_HAS_DISPATCHER
            SseData.EVENT_LWP_CREATE -> return Event.LWP_CREATE
            SseData.EVENT_LWP_DELETE -> return Event.LWP_DELETE
            SseData.EVENT_LWP_RELEASE -> return Event.LWP_RELEASE
            SseData.EVENT_LWP_UPDATE -> return Event.LWP_UPDATE

            SseData.EVENT_PING -> return Event.PING
            SseData.EVENT_CONNECT -> return Event.CONNECT
            SseData.EVENT_DISCONNECT -> return Event.DISCONNECT


            else -> return Event.DEFAULT
        }

    }

    /**
     * These are the event names as they arrive on the stream, and several differ from the Event
     * they map to. For example, "crq_close" maps to CALLREQ_CLOSED and "lw_released" maps to
     * LWP_RELEASE.
     */
    companion object {
        const val COMMENT_DATA_TYPE = "COMMENT_DATA_TYPE"


        const val INDOOR_POSITION = "indoor_position"

        const val EVENT_EMERGENCY = "emergency"
        const val EVENT_EMERGENCY_STOP = "stop_emergency"
        const val EVENT_EMERGENCY_UPDATE = "emergency_update"

        /**
         * The yellow names map to Event.PERIODIC_START and Event.PERIODIC_STOP, not to constants
         * named after yellow.
         */
        const val EVENT_YELLOW_START = "ya_start"
        const val EVENT_YELLOW_STOP = "ya_stop"

        const val EVENT_GROUP_DELETE = "group_delete"
        const val EVENT_GROUP_MEMBER_ADD = "group_member_add"
        const val EVENT_GROUP_MEMBER_REMOVE = "group_member_remove"
        const val EVENT_GROUP_UPDATE = "group_update"

        const val EVENT_LEVEL_CREATE = "level_create"
        const val EVENT_LEVEL_DELETE = "level_delete"
        const val EVENT_LEVEL_UPDATE = "level_update"

        const val EVENT_LOCATION_DELETE = "location_delete"
        const val EVENT_LOCATION_UPDATE = "location_update"

        const val EVENT_WAYPOINT_UPDATE = "waypoint_update"
        const val EVENT_WAYPOINT_CREATE = "waypoint_create"
        const val EVENT_WAYPOINT_DELETE = "waypoint_delete"

        const val EVENT_ISSUE_CREATE = "issue_create"
        const val EVENT_ISSUE_UPDATE = "issue_update"
        const val EVENT_ISSUE_DELETE = "issue_delete"

        const val CALLREQ_CLOSED = "crq_close"
        const val CALLREQ_NEW = "crq_new"
        const val CALLREQ_DELETED = "crq_delete"

        const val EVENT_LWP_HAS_DISPATCHER = "has_dispatcher"
        const val EVENT_LWP_CREATE = "lw_create"
        const val EVENT_LWP_DELETE = "lw_delete"
        const val EVENT_LWP_RELEASE = "lw_released"
        const val EVENT_LWP_UPDATE = "lw_update"


        /**
         * Ping, connect and disconnect map to the Event constants of the same name.
         */
        const val EVENT_PING = "ping"

        const val EVENT_CONNECT = "connect"
        const val EVENT_DISCONNECT = "disconnect"
    }
}
