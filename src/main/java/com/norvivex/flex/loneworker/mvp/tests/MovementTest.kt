/*
 * Verifies the movement detector: test() starts it and returns a subject that receives OK, then
 * completes, when the detector raises its alarm. Without a gyroscope or an accelerometer no
 * detector is built, and SENSOR_NOT_PRESENT_ERROR is returned immediately.
 */
package com.norvivex.flex.loneworker.mvp.tests

import android.content.Context
import android.hardware.Sensor.TYPE_ACCELEROMETER
import android.hardware.Sensor.TYPE_GYROSCOPE
import android.hardware.SensorManager
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.flex.loneworker.mvp.model.detectors.SensorEventCallback
import com.norvivex.flex.loneworker.mvp.model.detectors.movement.MovementDetector
import com.norvivex.flex.loneworker.mvp.model.detectors.movement.beans.MovementSetting
import com.norvivex.flex.loneworker.mvp.tests.beans.IFunctionTest
import com.norvivex.flex.loneworker.mvp.tests.beans.ITestResultConstants
import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class MovementTest(context: Context) : IFunctionTest, ITestResultConstants {

    override val step: SensorCheckStep
        get() = SensorCheckStep.MOVEMENT

    private val subject = PublishSubject.create<TestResult>()

    private var movementDetector: MovementDetector? = null

    init {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (sensorManager.getDefaultSensor(TYPE_GYROSCOPE) != null || sensorManager.getDefaultSensor(TYPE_ACCELEROMETER) != null) {

            // INACTIVITY_TIMER is passed as a Long to MovementSetting. Completing the subject
            // right after OK means only the first alarm reaches subscribers.
            movementDetector = MovementDetector(context, MovementSetting(INACTIVITY_TIMER.toLong()), object : SensorEventCallback {
                override fun alarm(eventType: EmergencyEventType) {
                    subject.onNext(TestResult(step, ITestResultConstants.OK))
                    subject.onComplete()
                }
            })
        }
    }

    /**
     * No timeout applies here, so the returned stream stays open until the alarm fires or stop()
     * completes it. Results pushed before subscription are lost.
     */
    override fun test(): Observable<TestResult> = movementDetector?.let {
        it.startInner()
        subject
    } ?: Observable.just(TestResult(step, ITestResultConstants.SENSOR_NOT_PRESENT_ERROR))

    override fun stop() {
        movementDetector?.stopInner()
        // After completion this instance cannot report again; a new MovementTest is needed to
        // rerun the check.
        subject.onComplete()
    }

    companion object {

        private var INACTIVITY_TIMER = 3
    }
}
