/*
 * Always passes: test() emits a single OK result for the yellow-alarm step and completes, and
 * stop() has nothing to release.
 */
package com.norvivex.flex.loneworker.mvp.tests

import com.norvivex.flex.loneworker.mvp.tests.beans.IFunctionTest
import com.norvivex.flex.loneworker.mvp.tests.beans.ITestResultConstants
import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult
import io.reactivex.Observable

class YellowAlarmTest : IFunctionTest, ITestResultConstants {

    override val step: SensorCheckStep = SensorCheckStep.YELLOW_ALARM

    override fun test(): Observable<TestResult> = Observable.just(TestResult(step, ITestResultConstants.OK))

    override fun stop() {}
}
