/*
 * Defines what a sensor-check test screen must show: the current step with its number and an
 * optional click action, the progress and the test result.
 */
package com.norvivex.flex.features.sensor_check.view.interfaces

import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult

interface IBaseTestView {
    fun setCurrentStep(step: SensorCheckStep, stepNumber: Int, onClick: Runnable? = null)
    fun setProgress(progress: Int)
    fun setStatus(testResult: TestResult)
}
