/*
 * Runs a countdown of about fifteen seconds that emits CONTINUING progress ticks. It ends with
 * TIME_EXPIRED_ERROR unless the callback Runnable runs first, in which case it reports OK with the
 * last progress value. While the timer runs, the instance is held in activeInstance, where other
 * code can read it, and disposing the timer clears that reference.
 */
package com.norvivex.flex.loneworker.mvp.tests

import android.content.Context

import com.norvivex.flex.loneworker.mvp.tests.beans.IFunctionTest
import com.norvivex.flex.loneworker.mvp.tests.beans.ITestResultConstants
import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class EmergencyCallTest(context: Context) : IFunctionTest, ITestResultConstants {

    private val CHECK_SECONDS = 15
    private val TICK_COUNT = 360

    /**
     * Serialized because the interval thread and whichever thread runs the callback may both emit.
     */
    private val subject = PublishSubject.create<TestResult>().toSerialized()
    private var finistTick = AtomicInteger(TICK_COUNT)

    private var timer: Disposable? = null
    @Volatile
    private var progress = 0

    /**
     * Disposing first stops further ticks and keeps doOnComplete from firing, and doOnDispose
     * clears activeInstance before OK is sent.
     */
    override fun callback(): Runnable? = Runnable {
        timer?.dispose()
        subject.onNext(TestResult(step, false, ITestResultConstants.OK, progress, ""))
        subject.onComplete()
    }

    override fun test(): Observable<TestResult> {
        activeInstance = this

        // The period is computed in microseconds so the ticks 0..360 span about CHECK_SECONDS.
        timer = Observable.interval(1_000_000L * CHECK_SECONDS / TICK_COUNT, TimeUnit.MICROSECONDS)
            .takeWhile { it <= finistTick.get() }
            .doOnComplete {
                timer?.dispose()
                subject.onNext(TestResult(step, false, ITestResultConstants.TIME_EXPIRED_ERROR, TICK_COUNT, ""))
                subject.onComplete()
            }
            .doOnDispose {
                activeInstance = null
                finistTick = AtomicInteger(0)
            }
            .subscribe { tick ->
                progress = tick.toInt()
                subject.onNext(TestResult(step, true, ITestResultConstants.CONTINUING, tick.toInt(), ""))
            }

        return subject
    }

    override fun stop() {
        // This only disposes the timer; subject gets no terminal event from stop.
        timer?.dispose()
    }

    override val step: SensorCheckStep
        get() = SensorCheckStep.EMERGENCY_CALL

    companion object {
        @Volatile
        var activeInstance: EmergencyCallTest? = null
            private set
    }
}
