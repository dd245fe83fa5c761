/*
 * Feature action that asks the user presenter to refresh the map and its data.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.norvivex.flex.features.indoor.IndoorFeature

object RefreshMapAction : (IndoorFeature) -> Unit {
    override fun invoke(feature: IndoorFeature) {
        feature.userPresenter.onRefreshMapAndData()
    }

}
