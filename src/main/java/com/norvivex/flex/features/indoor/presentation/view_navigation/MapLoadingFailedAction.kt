/*
 * Feature action that reports a failed deep-map file selection to the user presenter.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.norvivex.flex.features.indoor.IndoorFeature

object MapLoadingFailedAction : (IndoorFeature) -> Unit {
    override fun invoke(feature: IndoorFeature) {
        feature.userPresenter.onDeepMapFileSelectFail()
    }

}
