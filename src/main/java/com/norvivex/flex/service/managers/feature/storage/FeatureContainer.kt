package com.norvivex.flex.service.managers.feature.storage

import com.norvivex.flex.features.IFeature

/**
 * One instantiated feature in InstantiatedFeatureStorage: its class, its instance and its state.
 * A locked container is kept while disabled; a hidden one stays enabled but out of the drawer.
 */
class FeatureContainer(
        val clazz: Class<out IFeature>,
        val instance: IFeature,
        var enabled: Boolean) {

    var lock: Boolean = false

    var hide: Boolean = false

    /**
     * The state as it is now, for the listeners: later changes do not alter a snapshot handed out.
     */
    val featureContainerOut: FeatureContainerOut
        get() = FeatureContainerOut(clazz, instance, enabled, hide)
}
