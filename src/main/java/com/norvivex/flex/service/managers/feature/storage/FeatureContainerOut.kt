package com.norvivex.flex.service.managers.feature.storage

import com.norvivex.flex.features.IFeature

/**
 * A read-only snapshot of a FeatureContainer, as the feature streams hand it on.
 */
class FeatureContainerOut(
        val clazz: Class<out IFeature>,
        val instance: IFeature,
        val enabled: Boolean,
        val hide: Boolean)
