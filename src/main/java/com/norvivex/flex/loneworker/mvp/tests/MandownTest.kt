/*
 * Verifies the man-down detector by starting it and waiting for its alarm callback, which emits OK
 * and completes the shared subject. The detector exists only when the device has a gyroscope or an
 * accelerometer; otherwise test() returns SENSOR_NOT_PRESENT_ERROR at once.
 */
package com.norvivex.flex.loneworker.mvp.tests

import android.content.Context
import android.hardware.Sensor.TYPE_ACCELEROMETER
import android.hardware.Sensor.TYPE_GYROSCOPE
import android.hardware.SensorManager
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.flex.loneworker.mvp.model.detectors.SensorEventCallback
import com.norvivex.flex.loneworker.mvp.model.detectors.mandown.ManDownDetector
import com.norvivex.flex.loneworker.mvp.model.detectors.mandown.beans.ManDownSettings
import com.norvivex.flex.loneworker.mvp.tests.beans.IFunctionTest
import com.norvivex.flex.loneworker.mvp.tests.beans.ITestResultConstants
import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class MandownTest(context: Context) : IFunctionTest, ITestResultConstants {

    override val step: SensorCheckStep = SensorCheckStep.MAN_DOWN

    private val subject = PublishSubject.create<TestResult>()

    /**
     * Stays null when neither sensor exists, and test() checks exactly this to choose its result.
     */
    private var manDownDetector: ManDownDetector? = null

    init {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (sensorManager.getDefaultSensor(TYPE_GYROSCOPE) != null || sensorManager.getDefaultSensor(TYPE_ACCELEROMETER) != null) {

            // The alarm emits OK and then completes the subject, so the first alarm ends the test
            // and subscribers never see a later one.
            manDownDetector = ManDownDetector(context, ManDownSettings(ANGLE.toFloat(), TILT_TIME.toLong()), object : SensorEventCallback {
                override fun alarm(eventType: EmergencyEventType) {
                    subject.onNext(TestResult(step, ITestResultConstants.OK))
                    subject.onComplete()
                }
            })
        }
    }

    /**
     * There is no timeout on the returned subject: the stream stays open until an alarm fires or
     * stop() completes it.
     */
    override fun test(): Observable<TestResult> = manDownDetector?.let {
        it.startInner()
        subject
    } ?: Observable.just(TestResult(step, ITestResultConstants.SENSOR_NOT_PRESENT_ERROR))

    override fun stop() {
        manDownDetector?.stopInner()
        // A completed subject cannot emit again, so a second test() on the same instance ends
        // without a result.
        subject.onComplete()
    }

    companion object {

        private var ANGLE = 30
        private var TILT_TIME = 1
    }
}
