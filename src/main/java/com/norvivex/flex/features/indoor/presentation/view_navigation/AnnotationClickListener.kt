/*
 * Handles a tap on a user annotation by parsing its coordinates from its text form, moving the map
 * camera there at the fragment's low radius, and then passing the annotation and point to the
 * fragment's onUserSelected.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.prisaza.dm.android.mapsdk.Annotation
import com.prisaza.dm.android.mapsdk.HDMVec3

internal class AnnotationClickListener(private val action: SetMarkerAction) :
    Annotation.OnAnnotationClickListener {
    override fun onAnnotationClick(a: Annotation) {
        // The annotation's text form holds its coordinates as "{x,y,z}"
        val data = a.toString()
            .replace("{", "")
            .replace("}", "")
            .split(",")

        // With fewer than three parts there is no usable point, so nothing moves.
        if (data.size < 3) {
            return
        }
        val x = data[0].toDouble()
        val y = data[1].toDouble()
        val z = data[2].toDouble()
        action.fragment.indoorMapView?.moveToPosition(
            x, y, z, action.fragment.radiusLow, true
        )
        action.fragment.onUserSelected(a, HDMVec3(x, y, z))
    }

}
