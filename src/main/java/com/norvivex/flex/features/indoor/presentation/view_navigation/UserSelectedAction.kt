/*
 * Feature action that shows the user-route hint string through the feature's notifyUserCase.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.IndoorFeature

internal object UserSelectedAction : (IndoorFeature) -> Unit {
    override fun invoke(feature: IndoorFeature) {
        feature.notifyUserCase.showMessage(R.string.indoor_deepmap_user_route_hint)
    }

}
