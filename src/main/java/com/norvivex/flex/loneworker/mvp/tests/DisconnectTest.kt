/*
 * A function test for the CONNECTION step that always passes at once: test emits a single OK
 * result and completes, and stop does nothing.
 */
package com.norvivex.flex.loneworker.mvp.tests

import com.norvivex.flex.loneworker.mvp.tests.beans.IFunctionTest
import com.norvivex.flex.loneworker.mvp.tests.beans.ITestResultConstants
import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult

import io.reactivex.Observable

class DisconnectTest : IFunctionTest, ITestResultConstants {

    override fun test(): Observable<TestResult> = Observable.just(TestResult(step, ITestResultConstants.OK))

    override fun stop() { }

    override val step: SensorCheckStep
        get() = SensorCheckStep.CONNECTION
}
