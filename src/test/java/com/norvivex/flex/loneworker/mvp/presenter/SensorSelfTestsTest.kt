package com.norvivex.flex.loneworker.mvp.presenter

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.os.BatteryManager
import com.google.gson.JsonObject
import com.norvivex.connectiongateway.retrofit.GsonFactory
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.flex.loneworker.mvp.tests.beans.ITestResultConstants
import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The sensor self-test steps the wizard runs: which ones the gateway's settings ask for, and how a
 * step turns sensor and battery input into its result.
 */
@RunWith(RobolectricTestRunner::class)
class SensorSelfTestsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun properties(vararg flags: String) = GsonFactory.gson.fromJson(JsonObject().apply {
        addProperty("id", 1)
        addProperty("battery_level_warning", 20)
        flags.forEach { addProperty(it, true) }
    }, LwpUserProperties::class.java)

    private fun steps(properties: LwpUserProperties) = LwpTestFabric().buildFunctionTests(context, properties).map { it.step }

    @Test
    fun theStepsFollowTheGatewaySettings() {
        val always = listOf(SensorCheckStep.EMERGENCY_CALL, SensorCheckStep.MAN_DOWN, SensorCheckStep.MOVEMENT,
            SensorCheckStep.BATTERY_LEVEL, SensorCheckStep.FALL)
        assertEquals(always, steps(properties()))
        assertEquals(listOf(SensorCheckStep.PANIC_CALL) + always + listOf(SensorCheckStep.GPS, SensorCheckStep.Bluetooth,
            SensorCheckStep.WiFi), steps(properties("sc_panic_gsm", "sc_gps", "sc_bt", "sc_wifi")))
    }

    @Test
    fun theManDownStepPassesOnATiltAndFailsWithoutASensor() {
        val missing = LwpTestFabric().buildFunctionTests(context, properties()).first { it.step == SensorCheckStep.MAN_DOWN }
        assertEquals(ITestResultConstants.SENSOR_NOT_PRESENT_ERROR, missing.test().blockingFirst().errorCode)

        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as android.hardware.SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        val manDown = LwpTestFabric().buildFunctionTests(context, properties()).first { it.step == SensorCheckStep.MAN_DOWN }
        val results = mutableListOf<TestResult>()
        manDown.test().subscribe { results.add(it) }
        for (second in 1..3) shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, 9.81f)).setTimestamp(second * 1_000_000_000L).build())
        assertEquals(listOf(ITestResultConstants.OK), results.map { it.errorCode })
    }

    @Test
    fun theBatteryStepNeedsMoreThanTheWarningLevel() {
        val battery = LwpTestFabric().buildFunctionTests(context, properties()).first { it.step == SensorCheckStep.BATTERY_LEVEL }
        fun charge(level: Int) = context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))
        charge(20)
        assertEquals(ITestResultConstants.UNKNOWN_ERROR, battery.test().blockingFirst().errorCode)
        charge(21)
        assertEquals(ITestResultConstants.OK, battery.test().blockingFirst().errorCode)
    }
}
