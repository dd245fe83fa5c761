package com.norvivex.connectiongateway

import android.content.Intent
import com.norvivex.connectiongateway.retrofit.beans.IndoorPosition
import com.norvivex.connectiongateway.retrofit.beans.RestParameters
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.connectiongateway.retrofit.sse.EventRepository
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import io.reactivex.observers.TestObserver
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionGatewayTest : GatewayTestBase() {

    @Test
    fun signsInAndSignsInAgainAfterA401() {
        val gateway = connect()
        assertTrue(gateway.lwpRequests.activate().first().success)
        val signIns = server.signIns.get()

        server.expireTokens()
        // the 401 makes the token store fetch a new token, and the request goes through with it
        assertTrue(gateway.yellowAlarmRequests.startYellow().first().success)
        assertTrue(server.signIns.get() > signIns)

        // a wrong password gets no token: the sign-in is tried three times and nothing is sent
        val refused = connect(2, "wrong").lwpRequests.activate().test()
        waitUntil { server.failedSignIns.get() == 3 }
        assertFalse(refused.awaitTerminalEvent(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun answersTheSsePingWithPongAndPing() {
        val gateway = connect()
        gateway.eventsRepository.connectionState.filter { it == EventRepository.CONNECTED }.first()
        listen(gateway, Event.PING)

        server.sendPing()
        waitUntil { server.pongs.get() == 1 && server.pings.get() == 1 }
    }

    @Test
    fun sendsTheEventFilterUntilAPutSucceeds() {
        server.failingFilterPuts.set(2)
        val gateway = connect()

        listen(gateway, Event.EMERGENCY, Event.LWP_UPDATE)
        assertTrue(server.filterPuts.get() >= 3)
        val puts = server.filterPuts.get()
        Thread.sleep(1500)
        // once one went through, the unchanged filter is not sent again
        assertEquals(puts, server.filterPuts.get())
    }

    @Test
    fun turnsSseEventsIntoTheTypedStreams() {
        val gateway = connect()
        listen(gateway, Event.LWP_UPDATE, Event.EMERGENCY, Event.EMERGENCY_STOP, Event.INDOOR_POSITION)
        val emergencies = gateway.eventsRepository.emergencyEvents.test()
        val positions: TestObserver<IndoorPosition.Content> = gateway.eventsRepository.indorPositionEvents.test()

        // lw_update: the lone worker state the app shows follows the gateway's
        gateway.lwpRequests.activate().first()
        waitUntil { gateway.connectionRepository.userProperties.value?.active == true }

        // emergency and stop_emergency from another user
        val ben = Peer(2, "ben-pw")
        val id = ben.call("POST", "/actions/emergency/start", """{"event":{"type":"mandown","description":"fell"}}""")["emergency_id"].asInt
        ben.call("POST", "/actions/emergency/stop", """{"event":{"id":$id}}""")
        emergencies.awaitCount(2)
        assertEquals(listOf(true, false), emergencies.values().map { it.started })
        assertEquals(EmergencyEventType.MANDOWN, emergencies.values()[0].type)
        assertEquals(2, emergencies.values()[0].userId)

        // indoor_position of another user
        ben.call("POST", "/api/indoor/pos_bcn_measures", """{"pos_bcn_measures":[{"level_id":11,"timestamp":"t",
            "pixel_coordinates":{"x":5.0,"y":6.0},"beacon_reports":[{"beacon_code":"b-1","signal":-60.0}]}]}""")
        ben.call("POST", "/actions/indoor/localisation/resolve_position", """{"beacons":{"b-1":-61.0}}""")
        positions.awaitCount(1)
        val content = positions.values()[0]
        assertEquals(listOf(2, 11, 1), listOf(content.userId, content.levelId, content.locationId))
        assertEquals(5.0, content.pixelCoordinates!!.x, 0.0)
    }

    @Test
    fun gatewayServiceConnectsToTheAddressItIsGiven() {
        val controller = Robolectric.buildService(GatewayService::class.java).create()
        val service = (controller.get().onBind(Intent()) as GatewayService.LocalBinder).service

        // an address that is no URL gives no gateway
        service.connect(RestParameters(params().user, "not a url", "imei-1"), recorder)
        assertEquals(0, service.gateway.test().valueCount())

        service.connect(params(), recorder)
        val gateway = service.gateway.first()
        gateway.eventsRepository.connectionState.filter { it == EventRepository.CONNECTED }.first()
        waitUntil { "1:1" in server.connected }
        assertTrue(gateway.connectionRepository.connectedUsers.first().connectedUsers.any { it.id == 1L })

        service.disconnect()
        waitUntil { "1:1" !in server.connected }
        controller.destroy()
    }
}
