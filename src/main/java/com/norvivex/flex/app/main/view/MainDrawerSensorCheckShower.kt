/*
 * A callback that asks a given SensorCheckFeature to show its login sensor-check dialog.
 */
package com.norvivex.flex.app.main.view

import com.norvivex.flex.features.sensor_check.SensorCheckFeature

object MainDrawerSensorCheckShower : (SensorCheckFeature) -> Unit {
    override fun invoke(feature: SensorCheckFeature) = feature.showSensorCheckDialogOnLogin()
}
