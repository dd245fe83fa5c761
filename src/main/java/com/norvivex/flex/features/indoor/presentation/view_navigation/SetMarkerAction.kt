/*
 * Places or updates one user's marker on the indoor map from a DrawMarker. It reuses or creates
 * the user's annotation in the fragment's userAnnotations and updates its position and subtitle.
 * It also stores the current user's point. A subtitle change redraws the marker and can focus the
 * camera on an emergency. The annotation is then re-added, replacing any with the same title,
 * unless probing mode hides it.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import android.view.ViewGroup

import com.prisaza.dm.android.mapsdk.HDMVec3
import com.norvivex.flex.features.indoor.IndoorFeature
import com.norvivex.flex.features.indoor.common_entities.LocationWithLevel
import com.norvivex.flex.features.indoor.presentation.DrawMarker

internal class SetMarkerAction(
    val fragment: UserDeepFragment,
    private val marker: DrawMarker
) : (IndoorFeature) -> Unit {
    override fun invoke(feature: IndoorFeature) {
        val level = feature.userPresenter.mLocationsWithLevel.find { l ->
            l.levelId == marker.levelId
        } ?: LocationWithLevel()
        val coord = fragment.indoorMapView?.mapLevelHeight?.toDouble() ?: 0.0
        // Height is the map's level height times the level number, e.g. 4 on level 3 gives 12.0;
        // with no map view it is 0.
        val coordZ = coord * level.levelNum.toDouble()
        var userAnnotation = fragment.userAnnotations.find { ua ->
            ua.annotation.title == marker.userName
        }
        if (userAnnotation == null) {
            userAnnotation = UserCustomAnnotation(
                com.prisaza.dm.android.mapsdk.Annotation(
                    marker.userName,
                    marker.x.toDouble(), marker.y.toDouble(),
                    coordZ
                ),
                UserDeepMapMapkerView(fragment.activity)
            )
            userAnnotation.markerView.marker = marker
            userAnnotation.markerView.layoutParams = ViewGroup.LayoutParams(30, 30)
            // measure(0, 0) uses unspecified specs so measuredHeight is known before the anchor is
            // set; e.g. 30 gives a y offset of -15.
            userAnnotation.markerView.measure(0, 0)
            userAnnotation.annotation.setAnchor(
                0, -userAnnotation.markerView.measuredHeight / 2
            )
            userAnnotation.annotation.setCustomView(userAnnotation.markerView)
            fragment.userAnnotations.add(userAnnotation)
        }
        userAnnotation.annotation.updateCoordinate(
            marker.x.toDouble(),
            marker.y.toDouble(),
            coordZ
        )
        val oldSubtitle = userAnnotation.annotation.subtitle
        userAnnotation.annotation.subtitle =
            if (marker.type == DrawMarker.Type.EMERGENCY) "EMERGENCY" else ""
        // The current user's subtitle is always YOU, overriding EMERGENCY.
        if (userAnnotation.annotation.title == fragment.currentUser.name) {
            userAnnotation.annotation.subtitle = "YOU"
            fragment.dataL.currentUserPoint = HDMVec3(
                marker.x.toDouble(), marker.y.toDouble(), coordZ
            )
        }
        // Redraw only on a subtitle change, so repeating the same state does not move the camera
        // again.
        if (oldSubtitle != userAnnotation.annotation.subtitle) {
            userAnnotation.markerView.marker = marker
            userAnnotation.markerView.invalidate()
            fragment.indoorMapView?.requestLayout()

            if (marker.type == DrawMarker.Type.EMERGENCY && fragment.isMapReady) {
                fragment.indoorMapView?.stopAllCameraAnimations()
                fragment.indoorMapView?.moveToPosition(
                    marker.x.toDouble(),
                    marker.y.toDouble(),
                    fragment.radiusLow,
                    true
                )
            }
        }
        userAnnotation.annotation.setClickListener(AnnotationClickListener(this))
        // Removing the mapped annotation with the same title keeps one marker per user.
        val existingAnnotation =
            fragment.indoorMapView?.annotations?.find { a -> a.title == userAnnotation.annotation.title }
        existingAnnotation?.let { annon ->
            fragment.indoorMapView?.removeAnnotation(annon)
        }
        if (!fragment.probingMode || marker.type == DrawMarker.Type.EMERGENCY) {
            fragment.indoorMapView?.addAnnotation(userAnnotation.annotation)
        }
    }
}
