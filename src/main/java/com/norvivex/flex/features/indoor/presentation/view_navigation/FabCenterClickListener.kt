/*
 * Handles the center-map button by notifying the presenter and then moving the camera to the
 * current user's point that SetMarkerAction stored; nothing moves while that point is null.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import android.view.View

import com.prisaza.dm.android.mapsdk.HDMVec3
import com.norvivex.flex.features.indoor.IndoorFeature

internal class FabCenterClickListener(
    private val resume: ResumeFeatureAction,
    private val feature: IndoorFeature
) : View.OnClickListener {
    override fun onClick(v: View?) {
        feature.userPresenter.onFabCenterClick()
        val vec3: HDMVec3? = resume.fragment.dataL.currentUserPoint
        vec3?.let { point ->
            resume.fragment.indoorMapView?.moveToPosition(
                point.x, point.y, point.z,
                resume.fragment.radiusLow, true
            )
        }
    }
}
