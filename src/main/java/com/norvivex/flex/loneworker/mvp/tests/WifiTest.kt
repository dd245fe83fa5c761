/*
 * Reports whether Wi-Fi is currently switched on, as a single immediate TestResult for the WiFi
 * step.
 */
package com.norvivex.flex.loneworker.mvp.tests

import android.content.Context
import android.net.wifi.WifiManager
import com.norvivex.flex.loneworker.mvp.tests.beans.IFunctionTest
import com.norvivex.flex.loneworker.mvp.tests.beans.ITestResultConstants
import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class WifiTest(private val context: Context) : IFunctionTest, ITestResultConstants {

    override val step: SensorCheckStep = SensorCheckStep.WiFi

    private val subject = BehaviorSubject.create<TestResult>()

    /**
     * Reads isWifiEnabled once, with no listener: enabled gives OK and disabled gives
     * UNKNOWN_ERROR. The Observable completes right after that one result, so later changes in
     * Wi-Fi state are not reported.
     */
    override fun test(): Observable<TestResult> =
            (context.getSystemService(Context.WIFI_SERVICE) as WifiManager)?.let {
                if (it.isWifiEnabled) {
                    Observable.just(TestResult(step, ITestResultConstants.OK))
                } else {
                    Observable.just(TestResult(step, ITestResultConstants.UNKNOWN_ERROR))
                }
            } ?: Observable.just(TestResult(step, ITestResultConstants.UNKNOWN_ERROR))

    override fun stop() {
        subject.onComplete()
    }
}
