package com.norvivex.flex.loneworker.mvp.presenter

import android.os.Looper
import com.google.gson.JsonParser
import com.norvivex.connectiongateway.GatewayTestBase
import com.norvivex.connectiongateway.retrofit.RetrofitServiceFactory
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.flex.loneworker.mvp.callback.IEmergencyListener
import com.norvivex.flex.loneworker.mvp.model.managers.base.CancelEmergencyDialogReaction
import com.norvivex.flex.loneworker.mvp.model.managers.base.CancelLwpEmergencyTimer
import com.norvivex.flex.loneworker.mvp.model.managers.base.ReactionManager
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayServer

/**
 * The lone-worker engine against the gateway stand-in, as LwpServerConnector builds it for an active
 * lone worker: Anna's record turns the periodic check on (every second) and her last sensor check is
 * valid. The reaction countdown is the caller's; here nobody answers it (timeout).
 */
@RunWith(RobolectricTestRunner::class)
class LwpManagerTest : GatewayTestBase() {

    private val tmp = TemporaryFolder()
    private val raised = Collections.synchronizedList(mutableListOf<EmergencyEventType>())
    private val status = BehaviorSubject.createDefault(6)
    private lateinit var lwp: LwpManager

    @Before
    fun startLoneWorker() {
        server.stop()
        tmp.create()
        val data = tmp.root.resolve("data").also { File("stubs/servers/stubs/gateway/data").copyRecursively(it) }
        val users = JsonParser.parseString(data.resolve("users.json").readText()).asJsonArray
        users[0].asJsonObject.getAsJsonObject("lone_worker").apply {
            addProperty("periodic_check", true)
            addProperty("periodic_alarm_duration", 1)
            addProperty("warning_timer", 1)
            addProperty("last_sensor_check", SimpleDateFormat(RetrofitServiceFactory.RFC_3339_DATE_FORMAT).format(Date()))
        }
        data.resolve("users.json").writeText(users.toString())
        server = GatewayServer(0, data, 0).start()

        val noAnswer = object : ReactionManager, CancelEmergencyDialogReaction, CancelLwpEmergencyTimer {
            override fun reaction(time: Long): Observable<Int> = Observable.just(ReactionManager.TIMEOUT_CODE)
            override fun dialogShowed(): Observable<Boolean> = Observable.just(false)
            override fun cancelLwpTimer() {}
        }
        val emergencies = object : IEmergencyListener {
            override fun sendEmergency(emergencyEventType: EmergencyEventType) { raised.add(emergencyEventType) }
            override fun stopEmergency() {}
        }
        lwp = LwpManager(status, RuntimeEnvironment.getApplication(), noAnswer, noAnswer, noAnswer, emergencies,
            BehaviorSubject.createDefault(false), {}, connect())
    }

    @After
    fun cleanUp() {
        tmp.delete()
    }

    private fun anna() = Peer(3, "dora-pw").call("GET", "/api/lone_workers/1/1")["loneWorker"].asJsonObject

    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun protectionActivatesRaisesThePeriodicCheckAndRunsTheYellowAlarm() {
        idleUntil { anna()["active"].asBoolean }

        // no answer to the periodic check: the alarm goes to the emergency side
        idleUntil { raised.isNotEmpty() }
        assertEquals(EmergencyEventType.PERIODIC_CHECK, raised[0])

        val yellow = lwp.yellowAlarmPresenter
        yellow.start()
        idleUntil { yellow.state.value == 1 }
        assertEquals(true, lwp.timeLeftYellow().blockingFirst().timeLeft in 1..120)
        yellow.finish()
        idleUntil { yellow.state.value == 0 }
        assertEquals(0L, lwp.timeLeftYellow().blockingFirst().timeLeft)

        lwp.stop()
        idleUntil { !anna()["active"].asBoolean }
    }
}
