package com.norvivex.connectiongateway

import android.graphics.Color
import android.location.Location
import com.google.gson.Gson
import com.norvivex.connectiongateway.retrofit.OnProgressDownloadListener
import com.norvivex.connectiongateway.retrofit.beans.AssignGuardTourBody
import com.norvivex.connectiongateway.retrofit.beans.BeaconReport
import com.norvivex.connectiongateway.retrofit.beans.DateFilter
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEvent
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventData
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.connectiongateway.retrofit.beans.GuardToorGPS
import com.norvivex.connectiongateway.retrofit.beans.IndoorPositionRequest
import com.norvivex.connectiongateway.retrofit.beans.MaptoolPosition
import com.norvivex.connectiongateway.retrofit.beans.PixelCoordinates
import com.norvivex.connectiongateway.retrofit.beans.PointCommentBody
import com.norvivex.connectiongateway.retrofit.beans.PositionBeaconMeasure
import com.norvivex.connectiongateway.retrofit.beans.PositionBeaconMeasureList
import com.norvivex.connectiongateway.retrofit.beans.SimpleIssue
import com.norvivex.connectiongateway.retrofit.beans.SimpleIssueBody
import com.norvivex.connectiongateway.retrofit.beans.Upload
import com.norvivex.connectiongateway.retrofit.beans.Waypoint
import com.norvivex.connectiongateway.retrofit.callreq.CallRequest
import com.norvivex.connectiongateway.retrofit.callreq.CallRequestContent
import com.norvivex.connectiongateway.retrofit.callreq.CallRequestFilters
import com.norvivex.connectiongateway.retrofit.callreq.CallRequestRepository
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalFilters
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalItem
import com.norvivex.connectiongateway.retrofit.uaj.UserActionJournalRepository
import com.norvivex.connectiongateway.retrofit.updates.LightUpdatesApiRepository
import com.norvivex.connectiongateway.retrofit.updates.UpdatesApiRepository
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** Each request family of the gateway client against the stand-in, with one mistake the code checks for. */
@RunWith(RobolectricTestRunner::class)
class RequestFamiliesTest : GatewayTestBase() {

    private fun httpCode(e: Throwable?) = (e as HttpException).code()

    @Test
    fun loneWorker() {
        val gateway = connect()
        listen(gateway, Event.LWP_UPDATE)
        val properties = gateway.connectionRepository.userProperties
        assertEquals(120L, properties.first().yellowAlarmCheckTime)

        assertTrue(gateway.lwpRequests.activate().first().success)
        waitUntil { properties.value?.active == true }
        assertTrue(gateway.lwpRequests.sensorCheckResult(false, "gps").first().success)
        waitUntil { properties.value?.sensorCheckError == "gps" }
        assertFalse(properties.value!!.isLwpPermitted)

        // Dora is no lone worker: the gateway answers 410, which the app shows as such
        val dora = connect(3, "dora-pw")
        assertEquals("LoneWorkerNotFoundException", dora.connectionRepository.errors.first().type)
    }

    @Test
    fun yellowAlarm() {
        val yellow = connect().yellowAlarmRequests
        assertTrue(yellow.startYellow().first().success)
        assertTrue(yellow.timeLeftYellow().first().timeLeft in 110L..120L)
        assertTrue(yellow.restartYellow().first().success)
        assertTrue(yellow.stopYellow().first().success)
        assertEquals(0L, yellow.timeLeftYellow().first().timeLeft)
        // stopping again: nothing runs
        assertFalse(yellow.stopYellow().first().success)
    }

    @Test
    fun emergency() {
        val emergencies = connect().emergencyRequests
        val sos = emergencies.startEmergency(EmergencyEvent(EmergencyEventData(type = EmergencyEventType.SOS, date = Date(1000)))).first()
        val fall = emergencies.startEmergency(EmergencyEvent(EmergencyEventData(type = EmergencyEventType.FALL, date = Date(2000)))).first()
        assertTrue(sos.success && fall.success)

        assertTrue(emergencies.stopEmergency(EmergencyEvent(EmergencyEventData(id = sos.emergencyId))).first().success)
        val list = emergencies.getEmergencyEvents(1, 10).first().emergencyEvents
        // newest first
        assertEquals(listOf(EmergencyEventType.FALL, EmergencyEventType.SOS), list.map { it.type })
        assertEquals(listOf(true, false), list.map { it.active })
        // stopping one that is not running
        assertFalse(emergencies.stopEmergency(EmergencyEvent(EmergencyEventData(id = sos.emergencyId))).first().success)
    }

    @Test
    fun guardTours() {
        val tours = connect().guardTourRequests
        val all = tours.guardTourList().first().guardTours
        assertEquals(listOf("Night round", "Car park"), all.map { it.name })
        assertEquals(2, all[0].geoPoints!!.size)
        assertEquals(listOf("Car park"), tours.guardTourList(DateFilter(Date(1706745600000L))).first().guardTours.map { it.name })

        assertTrue(tours.assignGuardTour(AssignGuardTourBody(AssignGuardTourBody.UserID(1, 1), GuardToorGPS(52.52, 13.405), 1, 0)).first().success)
        assertTrue(tours.approvePointQr("""{"type":"guard_tour_point","subject":"gate-1"}""").first().success)
        // the next point (the store) is due within 900 s of the check-in
        assertTrue(tours.guardTourTimeLeft(1).first().timeLeft in 890L..900L)
        // a tag that is not on the tour
        assertFalse(tours.approvePointQr("""{"type":"guard_tour_point","subject":"nowhere"}""").first().success)
    }

    @Test
    fun mapAndWaypoints() {
        val gateway = connect()
        val map = gateway.mapRequests
        assertEquals(1, map.zoneList().first().zones.size)
        val here = Location("gps").apply { latitude = 52.52; longitude = 13.405 }
        assertTrue(map.sendPosition(MaptoolPosition(here)).first().success)
        Peer(2, "ben-pw").call("POST", "/api/positions", """{"position":{"lat":48.1,"lon":11.6}}""")
        assertEquals(mapOf(1 to 52.52, 2 to 48.1), map.positions().first().positions.associate { it.userId to it.lat })

        assertTrue(map.createWaypoint(Waypoint("Gate", "meeting point", Color.RED, Waypoint.LatLng(52.52, 13.405))).first().isSuccessful)
        assertTrue(map.createWaypoint(Waypoint("Store", "", Color.BLUE, Waypoint.LatLng(52.521, 13.407))).first().isSuccessful)
        val waypoints = map.waypoints().first().body()!!.waypoints
        assertEquals(listOf("Gate", "Store"), waypoints.map { it.pointsRes!![0].pointName })
        // a comment on a guard tour that does not exist
        assertFalse(map.pointComment(PointCommentBody(guardTourId = 99, message = "locked")).first().success)
    }

    private fun measure(x: Double, y: Double, b1: Float, b2: Float) = PositionBeaconMeasure(levelId = 10, timestamp = "now",
        pixelCoordinates = PixelCoordinates(x, y),
        beaconReports = listOf(BeaconReport(beaconCode = "b-1", signal = b1), BeaconReport(beaconCode = "b-2", signal = b2)))

    @Test
    fun indoor() {
        val indoor = connect().indoorRequests
        assertEquals(listOf(10, 11), indoor.getLevels().first().levels!!.map { it.id })
        assertEquals(52.52, indoor.getLocations().first().locations!![0].dmHomeLat!!, 0.0)
        assertEquals("0", indoor.getSetting("indoor_report_period").first().body()!!.value)
        val heard = IndoorPositionRequest(mapOf("b-1" to -82.0, "b-2" to -47.0))
        // nothing trained yet
        assertEquals(461, indoor.resolvePosition(heard).first().code())

        indoor.sendTrainingData(PositionBeaconMeasureList(listOf(measure(100.0, 100.0, -50f, -80f), measure(400.0, 300.0, -85f, -45f)))).first()
        assertEquals(2, indoor.getTrainedPoints(10).first().points!!.size)
        val position = indoor.resolvePosition(heard).first().body()!!.content!!
        assertEquals(listOf(10, 1), listOf(position.levelId, position.locationId))
        assertEquals(400.0, position.pixelCoordinates!!.x, 0.0)
        assertTrue(String(indoor.downloadFile("office.dm").first().bytes(), Charsets.ISO_8859_1).startsWith("PK"))
    }

    @Test
    fun emcTasks() {
        val emc = connect().emcRepository
        assertEquals("Maintenance", emc.getProjects().first().projects[0].name)
        assertEquals(listOf("grut_in_progress_from", "actual_time"), emc.getCustomFields("issue").first().custom_fields.map { it._name })

        fun issue(subject: String, status: Int, notes: String? = null, uploads: List<Upload>? = null) = SimpleIssueBody(
            SimpleIssue(subject, null, 1, 2, 0, 1, null, null, null, 1, "the door sticks", uploads, status, notes, null))
        val door = emc.createIssue(issue("Broken door", 1)).first().issue
        emc.createIssue(issue("Light out", 1)).first()
        val token = emc.uploadFileSimple("$url/api/emc/uploads.json", "jpeg bytes".byteInputStream()).first()
        emc.updateIssue(door._id, issue("Broken door", 2, "on it", listOf(Upload(token, "door.jpg", "image/jpeg", "photo")))).first()

        val listed = emc.getIssuesList(mapOf("project_id" to "1", "assigned_to_id" to "1", "status_id" to "*")).first().issues
        assertEquals(listOf("Broken door", "Light out"), listed.map { it._subject })
        val details = emc.getDetailsIssue(door._id).first().issue
        assertEquals("In progress", details.status!!.name)
        assertEquals("on it", details._journals!![0]._notes)
        assertEquals(listOf("door.jpg" to 10), details._attachments!!.map { it.filename to it.filesize })
        // a task without a subject is refused
        assertEquals(422, httpCode(emc.createIssue(issue(" ", 1)).test().awaitDone(10, TimeUnit.SECONDS).errors()[0]))
    }

    @Test
    fun callRequests() {
        val requests = CallRequestRepository(params(), recorder)
        val mine = requests.createCallRequest(CallRequest(CallRequestContent(channelId = 5, priority = 1))).first().content!!
        Peer(2, "ben-pw").call("POST", "/api/calls/request_queue", """{"call_request":{"target_channel":5}}""")
        val open = Gson().toJson(listOf(CallRequestFilters.UserId(id = listOf("1")), CallRequestFilters.RequestStatus(state = listOf("new", "in_progress"))))
        assertEquals(listOf(mine.id), requests.getCallRequestsFiltered(open).first().callRequests!!.map { it.id })

        assertTrue(requests.updateCallRequestPriority(mine.id!!, CallRequest(CallRequestContent(mine.id, priority = 2))).first().success!!)
        assertEquals(2, requests.getCallRequestsFiltered(open).first().callRequests!![0].priority)
        assertTrue(requests.closeCallRequest(mine.id!!).first().success!!)
        assertEquals(0, requests.getCallRequestsFiltered(open).first().callRequests!!.size)
        // closing one that does not exist
        assertEquals(404, httpCode(requests.closeCallRequest(9999).test().awaitDone(10, TimeUnit.SECONDS).errors()[0]))
    }

    @Test
    fun userActionJournal() {
        val journal = UserActionJournalRepository(params(), recorder)
        journal.createEntry(UserActionJournalItem(type = "call", toUser = 2, data = "missed")).first()
        journal.createEntry(UserActionJournalItem(type = "message", toUser = 3, data = "hello")).first()
        Peer(2, "ben-pw").call("POST", "/api/userjournal", """{"user_journal":{"type":"call","to_user":1,"data":"missed"}}""")

        val toBen = Gson().toJson(listOf(UserActionJournalFilters.ToUser(values = listOf("2"))))
        assertEquals(listOf("missed"), journal.getEntries(toBen, 1, 10).first().items!!.map { it.data })
        val unread = journal.getNotReadEntries("[]").first().items!!
        assertEquals(listOf(2), unread.map { it.fromUser })
        assertTrue(journal.markAsReadEntry(unread[0].id!!).first().success!!)
        assertEquals(0, journal.getNotReadEntries("[]").first().items!!.size)
        assertTrue(journal.deleteEntry(unread[0].id!!).first().success!!)
        // deleting it again
        assertEquals(404, httpCode(journal.deleteEntry(unread[0].id!!).test().awaitDone(10, TimeUnit.SECONDS).errors()[0]))
    }

    @Test
    fun updatesDownloadWithProgress() {
        assertEquals("1.2.0", LightUpdatesApiRepository("$url/", object : OnProgressDownloadListener {
            override fun onProgressDownloadUpdate(percent: Int) {}
        }).getLastVersion("tfa", "production").first().version)

        val progress = mutableListOf<Int>()
        val updates = UpdatesApiRepository(params(), recorder, object : OnProgressDownloadListener {
            override fun onProgressDownloadUpdate(percent: Int) {
                progress += percent
            }
        })
        assertEquals("1.2.0", updates.getLastVersion("tfa", "production").first().version)
        // the app reads the file while it handles the response, as here
        val (download, bytes) = updates.downloadVersion("tfa", "production", "1.2.0").map { it to it.stream!!.readBytes() }.first()
        assertEquals(2401L to "tfa-1.2.0.apk", download.length to download.filename)
        assertEquals(2401, bytes.size)
        assertEquals(100, progress.last())
        assertTrue(progress.size > 1)
        // a version the gateway does not have
        assertTrue(updates.downloadVersion("tfa", "production", "9.9.9").test().awaitDone(10, TimeUnit.SECONDS).errorCount() == 1)
    }
}
