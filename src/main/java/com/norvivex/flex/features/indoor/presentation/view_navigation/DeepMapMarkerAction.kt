/*
 * Asks the presenter to select the marker's level as an emergency selection for that user. It
 * first marks the fragment's map as not ready when that level belongs to a different location.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.norvivex.flex.features.indoor.IndoorFeature
import com.norvivex.flex.features.indoor.presentation.DrawMarker

internal class DeepMapMarkerAction(
    private val marker: DrawMarker,
    private val fragment: UserDeepFragment
) : (IndoorFeature) -> Unit {
    override fun invoke(feature: IndoorFeature) {
        val currentLevel = feature.userPresenter.mSelectedLevelId
        val nextLevel =
            feature.userPresenter.mLocationsWithLevel.find { item -> item.levelId == marker.levelId }

        // While isMapReady is false, SetMarkerAction skips its emergency camera jump; a level not
        // in the list leaves the flag unchanged.
        if (nextLevel != null && nextLevel.locationId != currentLevel.locationId) {
            fragment.isMapReady = false
        }

        feature.userPresenter.requestEmergencyLevelSelect(marker.levelId, marker.userName)
    }
}
