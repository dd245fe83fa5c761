/*
 * Reports Bluetooth state once: SENSOR_NOT_PRESENT_ERROR when the device has no adapter, OK when
 * the adapter is enabled, and UNKNOWN_ERROR with a message when it is off. Results come from
 * Observable.just, so subject only gets the completion sent by stop.
 */
package com.norvivex.flex.loneworker.mvp.tests

import android.bluetooth.BluetoothAdapter
import android.content.Context

import com.norvivex.flex.loneworker.mvp.tests.beans.IFunctionTest
import com.norvivex.flex.loneworker.mvp.tests.beans.ITestResultConstants
import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class BluetoothTest : IFunctionTest, ITestResultConstants {

    private val subject: BehaviorSubject<TestResult> = BehaviorSubject.create()
    private val context: Context

    constructor(context: Context) {
        this.context = context
    }

    override fun test(): Observable<TestResult> {
        // getDefaultAdapter returns null on devices without Bluetooth hardware.
        var defaultAdapter = BluetoothAdapter.getDefaultAdapter()

        return if (defaultAdapter == null) Observable.just(TestResult(step, ITestResultConstants.SENSOR_NOT_PRESENT_ERROR))
        else {
            if (defaultAdapter.isEnabled)  Observable.just(TestResult(step, ITestResultConstants.OK))
            else  Observable.just(TestResult(step, ITestResultConstants.UNKNOWN_ERROR, "Bluetooth adapter is off"))
        }
    }

    override fun stop() {
        subject.onComplete()
    }

    override val step: SensorCheckStep
        get() = SensorCheckStep.Bluetooth
}
