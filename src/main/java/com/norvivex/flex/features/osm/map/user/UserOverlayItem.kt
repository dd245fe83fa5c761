/*
 * Wraps a User as an osmdroid OverlayItem whose position, channel, title, visibility and marker
 * icon are refreshed by update, which picks the icon through IconSelector from user flags and an
 * optional UserIconCondition.
 */
package com.norvivex.flex.features.osm.map.user

import android.graphics.drawable.Drawable
import com.norvivex.flex.features.osm.map.MarkerTitle
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.User
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.OverlayItem

/**
 * Starts at 0,0, and update later moves this same GeoPoint in place.
 */
class UserOverlayItem(user: User, _iconSelector: IconSelector) : OverlayItem(user.name, user.name, GeoPoint(0.0, 0.0)) {

    var visible: Boolean = true
    var iconSelector: IconSelector = _iconSelector

    var channel: Channel? = user.channel
    var markerTitle: MarkerTitle = MarkerTitle(user.name)

    init {
        setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER)
    }

    fun update(user: User, userIconCondition: UserPresenter.UserIconCondition? = null) {
        channel = user.channel
        markerTitle = MarkerTitle(user.name)
        // A user without a location keeps the previous coordinates.
        user.geoPoint?.let {
            (mGeoPoint as GeoPoint).setCoords(it.latitude, it.longitude)
        }

        // Only Hidden hides the item, and a null condition counts as visible.
        visible = userIconCondition == null || userIconCondition != UserPresenter.UserIconCondition.Hidden
        setMarker(getMarkerIcon(user, userIconCondition))
    }

    private fun getMarkerIcon(user: User, userIconCondition: UserPresenter.UserIconCondition? = null): Drawable? {
        // Forced false for a current online user or a null condition; for example, a non-current
        // user with LastKnown gets true and an lkl icon.
        val timePassed =
                if (user.isCurrent && user.isOnline || userIconCondition == null)
                    false
                else
                    when (userIconCondition) {
                        UserPresenter.UserIconCondition.Normal -> false
                        UserPresenter.UserIconCondition.LastKnown, UserPresenter.UserIconCondition.Hidden -> true
                    }

        return iconSelector[MarkerSelection(
                user.isTalking,
                timePassed,
                user.isCurrent,
                user.userBridge != null,
                user.channel?.isEmergency ?: false
        )]
    }
}
