/*
 * Checks battery charge against a user threshold. test reads the current battery-changed broadcast
 * once and emits OK when the charge is above the threshold; otherwise it emits UNKNOWN_ERROR with
 * a low-charge message. When registered, the inner receiver instead emits OK on subject once the
 * charge rises above the threshold and then unregisters itself. stop unregisters the receiver and
 * completes subject.
 */
package com.norvivex.flex.loneworker.mvp.tests

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import com.norvivex.flex.loneworker.R
import com.norvivex.flex.loneworker.mvp.tests.beans.IFunctionTest
import com.norvivex.flex.loneworker.mvp.tests.beans.ITestResultConstants
import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class BatteryTest : IFunctionTest, ITestResultConstants {

    private val subject: BehaviorSubject<TestResult> = BehaviorSubject.create()
    private val context: Context
    private val receiver: PowerConnectionReceiver

    // fraction of a full charge (0..1)
    private val batteryCriticalLevel: Double

    constructor(context: Context, level: Int?) {
        this.context = context
        receiver = PowerConnectionReceiver()
        // Turns a percentage into a fraction, so 20 becomes 0.2; a null level throws
        // NullPointerException.
        val percent = level!! / 100f
        batteryCriticalLevel = percent.toDouble()
    }

    override fun test(): Observable<TestResult> {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Passing a null receiver returns the current sticky battery intent without subscribing to
        // further updates.
        val batteryStatus = context.registerReceiver(null, ifilter)

        return if (batteryStatus != null) {
            val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Example: level 45 and scale 100 give 0.45, which passes a 0.2 threshold. A missing
            // scale defaults to -1, which makes the ratio negative, so the test fails.
            val batteryPct = level.toDouble() / scale.toDouble()
            // The comparison is strict, so a charge equal to the threshold counts as failure.
            if (batteryPct > batteryCriticalLevel) Observable.just(TestResult(step, ITestResultConstants.OK))
            else Observable.just(TestResult(step, ITestResultConstants.UNKNOWN_ERROR, context.getString(R.string.test_battarey_charge)))
        } else Observable.just(TestResult(step, ITestResultConstants.UNKNOWN_ERROR))
    }

    fun unregisterReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // this catch swallows.
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            // nothing
        }
    }

    override fun stop() {
        unregisterReceiver()
        subject.onComplete()
    }

    override val step: SensorCheckStep
        get() = SensorCheckStep.BATTERY_LEVEL

    private inner class PowerConnectionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Uses the same strict ratio rule as test and unregisters before emitting, so it
            // reports at most once.
            if (level.toDouble() / scale.toDouble() > batteryCriticalLevel) {
                context.unregisterReceiver(this)
                subject.onNext(TestResult(step, ITestResultConstants.OK))
            }
        }
    }
}
