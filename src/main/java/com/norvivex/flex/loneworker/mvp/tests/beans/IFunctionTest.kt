/*
 * Contract for one sensor check: test() streams TestResult updates, and stop() ends it.
 */
package com.norvivex.flex.loneworker.mvp.tests.beans

import io.reactivex.Observable

interface IFunctionTest {
    val step: SensorCheckStep
    fun callback(): Runnable? = null
    fun test(): Observable<TestResult>
    fun stop()
}
