/*
 * Applies an emergency visibility change by showing or hiding the emergency call UI. When the UI
 * is hidden, it also disables the yellow alarm feature through the feature manager.
 */
package com.norvivex.flex.features.emergency

import io.reactivex.functions.Consumer

class EmergencyVisibilityConsumer(
        private val feature: EmergencyCallFeature
) : Consumer<Boolean> {

    override fun accept(visible: Boolean) {
        feature.emergencyCallFeature.show(visible)
        feature.yellowAlarmFeature.use { yellowAlarmFeature ->
            if (!visible) {
                feature.featureManager!!.disableFeature(yellowAlarmFeature.javaClass)
            }
        }
    }
}
