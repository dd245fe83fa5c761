package com.norvivex.flex.features.sensor_check.view.interfaces

import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult

/**
 * The sensor check results, one per step.
 */
interface IRultTestView {
    fun setResults(results: Map<SensorCheckStep, TestResult>)
}
