package com.norvivex.flex.loneworker.mvp.model.managers

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.os.BatteryManager
import android.os.Looper
import com.google.gson.JsonObject
import com.norvivex.connectiongateway.retrofit.GsonFactory
import com.norvivex.connectiongateway.retrofit.RetrofitServiceFactory
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.flex.loneworker.mvp.model.detectors.DetectorFactory
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The lone-worker detectors as LwpManager runs them: the gateway's settings build the detectors
 * (DetectorFactory) inside the event manager (SensorManager), and simulated accelerometer and
 * battery input raises their alarms on its event stream.
 */
@RunWith(RobolectricTestRunner::class)
class LoneWorkerDetectorsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as android.hardware.SensorManager
    private val accelerometer: Sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val clock = TestScheduler()
    private val events = mutableListOf<EmergencyEventType>()
    private lateinit var manager: SensorManager

    @Before
    fun setUp() {
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        shadowOf(sensors).addSensor(accelerometer)
    }

    @After
    fun tearDown() {
        manager.stop()
        RxJavaPlugins.reset()
    }

    /** The lone-worker settings as the gateway sends them; [change] sets the fields a test needs. */
    private fun properties(change: JsonObject.() -> Unit): LwpUserProperties {
        val json = JsonObject().apply {
            addProperty("id", 1)
            addProperty("enabled", true)
            addProperty("last_sensor_check", SimpleDateFormat(RetrofitServiceFactory.RFC_3339_DATE_FORMAT).format(Date()))
            addProperty("sensor_check_error", "")
            for (flag in listOf("battery_level_monitor", "fall_detection_enabled", "track_movement", "man_down", "periodic_check"))
                addProperty(flag, false)
            change()
        }
        return GsonFactory.gson.fromJson(json, LwpUserProperties::class.java)
    }

    private fun start(properties: LwpUserProperties) {
        manager = SensorManager(DetectorFactory(context))
        manager.eventObservable.subscribe { events.add(it) }
        manager.init(properties)
    }

    private fun accelerate(x: Float, y: Float, z: Float, seconds: Double) =
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setValues(floatArrayOf(x, y, z))
            .setTimestamp((seconds * 1_000_000_000L).toLong()).build())

    private fun battery(level: Int, status: Int) {
        context.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, status))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun detectorsRaiseTheirAlarmsFromSensorAndBatteryInput() {
        start(properties {
            addProperty("man_down", true); addProperty("degree", 30); addProperty("tilt_timer", 2)
            addProperty("track_movement", true); addProperty("inactivity_timer", 5)
            addProperty("fall_detection_enabled", true); addProperty("fall_threshold", 2.0f); addProperty("free_fall_time", 500)
            addProperty("periodic_check", true); addProperty("periodic_alarm_duration", 60)
            addProperty("battery_level_monitor", true); addProperty("battery_level_warning", 20); addProperty("battery_level_alarm", 10)
        })

        // Lying flat (Y axis level) for longer than the tilt time (man down) and still for longer
        // than the inactivity time (no movement).
        for (second in 1..7) accelerate(0f, 0f, 9.81f, second.toDouble())
        assertEquals(listOf(EmergencyEventType.MANDOWN, EmergencyEventType.MOVEMENT), events.sorted())

        // A hard knock (3.5 g): fall.
        events.clear()
        accelerate(0f, 0f, 34.3f, 8.0)
        assertEquals(listOf(EmergencyEventType.FALL), events)

        // The periodic check comes after its period.
        events.clear()
        clock.advanceTimeBy(60, TimeUnit.SECONDS)
        assertEquals(listOf(EmergencyEventType.PERIODIC_CHECK), events)

        // The battery drops below the warning, then below the alarm level.
        events.clear()
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING)
        battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertEquals(listOf(EmergencyEventType.BATTERY_WARNING, EmergencyEventType.BATTERY_ALARM), events)
    }

    @Test
    fun noDetectorsWithoutAValidSensorCheck() {
        start(properties {
            addProperty("sensor_check_error", "fall test failed")
            addProperty("periodic_check", true); addProperty("periodic_alarm_duration", 60)
        })
        clock.advanceTimeBy(10, TimeUnit.MINUTES)
        assertTrue(events.isEmpty())
    }

    @Test
    fun pausedEventsAreDroppedUntilResumed() {
        start(properties { addProperty("periodic_check", true); addProperty("periodic_alarm_duration", 60) })
        manager.pause(0)
        clock.advanceTimeBy(60, TimeUnit.SECONDS)
        manager.resume(0)
        clock.advanceTimeBy(60, TimeUnit.SECONDS)
        assertEquals(listOf(EmergencyEventType.PERIODIC_CHECK), events)
    }

    @Test
    fun batteryWarnsOncePerDischargeAndChargingRearms() {
        start(properties {
            addProperty("battery_level_monitor", true); addProperty("battery_level_warning", 20); addProperty("battery_level_alarm", 10)
        })
        battery(19, BatteryManager.BATTERY_STATUS_DISCHARGING)
        battery(18, BatteryManager.BATTERY_STATUS_DISCHARGING)
        // Charging above the warning level re-arms it.
        battery(25, BatteryManager.BATTERY_STATUS_CHARGING)
        battery(19, BatteryManager.BATTERY_STATUS_NOT_CHARGING)
        // Below the alarm level only the alarm is raised.
        battery(4, BatteryManager.BATTERY_STATUS_NOT_CHARGING)
        assertEquals(listOf(EmergencyEventType.BATTERY_WARNING, EmergencyEventType.BATTERY_WARNING,
            EmergencyEventType.BATTERY_ALARM), events)

        // A DISCHARGING status after a charge ends the charge: the warning comes again.
        events.clear()
        battery(25, BatteryManager.BATTERY_STATUS_CHARGING)
        battery(19, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertEquals(listOf(EmergencyEventType.BATTERY_WARNING), events)
    }
}
