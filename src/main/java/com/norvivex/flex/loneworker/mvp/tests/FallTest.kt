/*
 * Checks fall detection by running a FallDetector with fixed sensitivity settings and waiting for
 * an alarm. With neither a gyroscope nor an accelerometer, no detector is built and test returns
 * SENSOR_NOT_PRESENT_ERROR at once. Otherwise test starts the detector and returns subject, which
 * emits OK and completes on the first alarm. stop halts the detector and completes subject.
 */
package com.norvivex.flex.loneworker.mvp.tests

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.flex.loneworker.mvp.model.detectors.SensorEventCallback
import com.norvivex.flex.loneworker.mvp.model.detectors.fall.FallDetector
import com.norvivex.flex.loneworker.mvp.model.detectors.fall.beans.FallSettings
import com.norvivex.flex.loneworker.mvp.tests.beans.IFunctionTest
import com.norvivex.flex.loneworker.mvp.tests.beans.ITestResultConstants
import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class FallTest(context: Context) : IFunctionTest, ITestResultConstants {
    private val subject = PublishSubject.create<TestResult>()
    private var fallDetector: FallDetector? = null

    init {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Either sensor alone is enough to build the detector.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null || sensorManager.getDefaultSensor (Sensor.TYPE_ACCELEROMETER) != null) {
            fallDetector = FallDetector(context, FallSettings(BASE_THRESHOLD, TIME), object : SensorEventCallback {
                override fun alarm(type: EmergencyEventType) {
                    // Any alarm type counts as success; the type argument is not checked.
                    subject.onNext(TestResult(step, ITestResultConstants.OK))
                    subject.onComplete()
                }
            })
        }
    }

    override fun test(): Observable<TestResult> = if (fallDetector == null) Observable.just(TestResult(step, ITestResultConstants.SENSOR_NOT_PRESENT_ERROR))
    else {
        fallDetector?.startInner()
        subject
    }

    override fun stop() {
        fallDetector?.stopInner()
        subject.onComplete()
    }

    override val step: SensorCheckStep
        get() = SensorCheckStep.FALL

    companion object {
        /**
         * These mutable values are read only when the init block builds FallSettings, so changing
         * them affects only FallTest instances created afterwards.
         */
        var BASE_THRESHOLD = 1.2f
        var TIME = 50
    }
}
