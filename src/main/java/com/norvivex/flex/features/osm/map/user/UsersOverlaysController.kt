/*
 * Draws other users' markers and one separately kept current-user marker on an osmdroid map, each
 * with a title above it, and maps taps back to a user id. The add, update and remove methods
 * change a concurrent map keyed by user id or the current-user item, then post an invalidate to
 * the main looper so the next draw shows the change. Drawing and tap handling apply the same
 * channel filter and place each marker with boundToHotspot. The tap test only works because it
 * uses the same state and hotspot as drawing. mCurScreenCords and mRect are scratch objects reused
 * for every item.
 */
package com.norvivex.flex.features.osm.map.user

import android.content.Context
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent

import com.norvivex.flex.features.osm.map.user.UserPresenter.UserIconCondition
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User

import java.util.concurrent.ConcurrentHashMap

import org.osmdroid.api.IMapView
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.OverlayItem

class UsersOverlaysController(
        private val mMapView: MapView,
        private val mDefaultMarker: Drawable,
        mContext: Context): Overlay(), Overlay.Snappable {

    /**
     * Iteration over a ConcurrentHashMap is weakly consistent, so draw and tap loops can run while
     * entries are being added or removed.
     */
    private val userItems = ConcurrentHashMap<Int, UserOverlayItem>()
    private var focus: UserOverlayItem? = null
    private var mOnFocusChangeListener: OnFocusChangeListener? = null
    /**
     * Set by setFocus and used up by the next non-shadow draw pass, so listeners hear of focus
     * changes only at draw time.
     */
    private var mPendingFocusChangedEvent = false

    private fun setFocus(item: UserOverlayItem?) {
        mPendingFocusChangedEvent = item != focus
        focus = item
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow) {
            return
        }

        if (mPendingFocusChangedEvent && mOnFocusChangeListener != null) {
            mOnFocusChangeListener!!.onFocusChanged(this, focus)
        }
        // Cleared even when no listener is set, so a change seen with no listener is dropped
        // rather than delivered later.
        mPendingFocusChangedEvent = false

        val pj = mapView.projection
        // If there is no current user, its channel reads as null, so only items whose channel is
        // null still match the channel test.
        val userItemsCollection =  if (!showOnlyChannel) {
            userItems.values
        } else {
            val manager = ServiceManagers.get(UserManager::class.java)
            val currentUser = manager?.currentUser

            // Only users of the current channel, plus those on an emergency channel
            userItems.values.filter { userOverlayItem ->
                (userOverlayItem.channel == currentUser?.channel
                        || userOverlayItem.channel?.isEmergency ?: false)
            }
        }
        for (userOverlayItem in userItemsCollection) {
            // The one scratch Point is overwritten per item, and onDrawItem uses it before the
            // next toPixels call.
            pj.toPixels(userOverlayItem.point, mCurScreenCords)
            onDrawItem(canvas, userOverlayItem, mCurScreenCords, mapView.mapOrientation)
        }

        // The current user is drawn after the others, so its marker paints over them.
        currentUserOverlay?.let { overlay ->
            pj.toPixels(overlay.point, mCurScreenCords)
            onDrawItem(canvas, overlay, mCurScreenCords, mapView.mapOrientation)
        }

        // Invalidating from inside draw requests another frame after every pass, so the overlay
        // keeps redrawing.
        mapView.invalidate()
    }

    fun setMarkerActionCallback(callback: MarkerActionCallback?) {
        actionCallback = callback
    }

    /**
     * Only users that already have an item are updated, and unknown ids are ignored. One
     * invalidate covers the whole list.
     */
    fun updateAllUsers(users: List<User>) {
        users.forEach { user ->
            userItems[user.id]?.update(user)
        }
        Handler(Looper.getMainLooper()).post {
            mMapView.invalidate()
        }
    }

    fun updateUser(user: User?, userIconCondition: UserIconCondition?) {
        // Users positioned at exactly 0,0 are skipped
        if (user?.geoPoint?.latitude == 0.0 && user.geoPoint?.longitude == 0.0) {
            return
        }
        // Only non-current users go into userItems; the current user is handled by
        // updateCurrentUser. The first update creates the item.
        if (user?.isCurrent() == false) {
            if (userItems[user.id] == null) {
                userItems[user.id] = UserOverlayItem(user, iconSelector)
            }
            userItems[user.id]?.let {
                it.update(user, userIconCondition)

                Handler(Looper.getMainLooper()).post {
                    mMapView.invalidate()
                }
            }
        }
    }

    private var currentUserOverlay: UserOverlayItem? = null

    fun updateCurrentUser(user: User?, userIconCondition: UserIconCondition? = null) {
        if (user == null) {
            return
        }
        if (user.geoPoint?.latitude == 0.0 && user.geoPoint?.longitude == 0.0) {
            return
        }
        // Created once on the first valid call; later calls update the same item.
        if (currentUserOverlay == null) {
            currentUserOverlay = UserOverlayItem(user, iconSelector)
        }

        currentUserOverlay!!.update(user, userIconCondition)
        Handler(Looper.getMainLooper()).post {
            mMapView.invalidate()
        }
    }

    fun addUser(user: User?, userIconCondition: UserIconCondition) {
        if (user == null) {
            return
        }
        if (user.geoPoint?.latitude == 0.0 && user.geoPoint?.longitude == 0.0) {
            return
        }
        // Replaces any existing item for this id with a new one.
        userItems[user.id] = UserOverlayItem(user, iconSelector)

        Handler(Looper.getMainLooper()).post {
            mMapView.invalidate()
        }
    }

    fun removeUser(user: User?) {
        user?.let {
            // Redraws only if an item was actually removed.
            if (userItems.remove(it.id) != null)  {
                Handler(Looper.getMainLooper()).post {
                    mMapView.invalidate()
                }
            }
        }
    }

    /**
     * Read by draw and tap handling; onSingleTapConfirmed copies it once so the filter stays the
     * same for the whole loop.
     */
    @Volatile
    var showOnlyChannel: Boolean = false
    private val iconSelector: IconSelector by lazy { IconSelector(mContext) }
    private var actionCallback: MarkerActionCallback? = null

    override fun onSingleTapConfirmed(e: MotionEvent?, mapView: MapView?): Boolean {
        val pj = mapView!!.projection
        val screenRect = pj.intrinsicScreenRect
        val onlyChannel = showOnlyChannel
        val currentUser = if (onlyChannel) ServiceManagers.get(UserManager::class.java)?.currentUser else null
        val it = userItems.keys.iterator()
        while (it.hasNext()) {
            val id = it.next()
            val item = userItems[id]
            // The item can be null if it was removed between reading the key and looking it up.
            if (item == null || !item.visible || (onlyChannel && !(item.channel == currentUser?.channel
                            || item.channel?.isEmergency ?: false))) {
                continue
            }
            pj.toPixels(item?.point, mCurScreenCords)
            // The same state as onDrawItem is used, so the hit box matches the drawn marker.
            val state = if (mDrawFocusedItem && focus == item) 4 else 0
            // For hit testing, a missing item marker falls back to the default marker, whereas
            // drawing skips such items.
            val marker = (if (item?.getMarker(state) == null) {
                getDefaultMarker(state)
            } else {
                item.getMarker(state)
            })!!
            boundToHotspot(marker, item?.markerHotspot)
            // The tap is moved into marker-local coordinates. Example: item at (100,200),
            // screenRect origin (0,0), tap at (95,190) gives (-5,-10), which lies inside
            // BOTTOM_CENTER 20x30 bounds (-10,-30,10,0).
            val originX = -mCurScreenCords.x + screenRect.left
            val originY = -mCurScreenCords.y + screenRect.top
            if (hitTest(marker, originX + e!!.x.toInt(), originY + e.y.toInt())) {
                // The first hit in key iteration order wins.
                actionCallback?.onMarkerTap(id)
                return true
            } else {
                // onTap always returns false, so a miss just moves on to the next item.
                if (onTap(id)) {
                    return true
                }
            }
        }

        // Reached only when no visible item was hit.
        actionCallback?.onEmptyTap()
        return super.onSingleTapConfirmed(e, mapView)
    }

    private fun hitTest(marker: Drawable, hitX: Int, hitY: Int): Boolean {
        return marker.bounds.contains(hitX, hitY)
    }

    private fun onTap(index: Int): Boolean {
        return false
    }

    private fun onDrawItem(canvas: Canvas, item: UserOverlayItem, curScreenCords: Point, aMapOrientation: Float) {
        // The title is drawn only when the item has a marker.
        if (!item.visible) return

        val state = if (mDrawFocusedItem && focus == item) 4 else 0
        val marker = item.getMarker(state)

        if (marker != null) {
            val hotspot = item.markerHotspot

            boundToHotspot(marker, hotspot)

            Overlay.drawAt(canvas, marker, curScreenCords.x, curScreenCords.y, false, aMapOrientation)

            val markerTitle = item.markerTitle
            val title: Drawable? = boundToHotspot(markerTitle, hotspot)

            // The title is drawn right above the marker
            Overlay.drawAt(canvas, title, curScreenCords.x,
                    curScreenCords.y - marker.intrinsicHeight, false, aMapOrientation)
        }
    }

    /**
     * Snapping is not supported; this always reports no snap.
     */
    override fun onSnapToItem(x: Int, y: Int, point: Point, mapView: IMapView): Boolean {
        return false
    }

    private var mDrawFocusedItem = true
    private val mRect: Rect = Rect()
    private val mCurScreenCords: Point = Point()

    /**
     * Synchronized because mRect is shared between draw and tap calls. Bounds are placed so the
     * hotspot sits at the origin; for example, a 20x30 marker with BOTTOM_CENTER gets
     * (-10,-30,10,0). A null hotspot counts as BOTTOM_CENTER, and NONE leaves (0,0,w,h).
     * Drawable.setBounds copies the coordinates, so reusing mRect does not change bounds already
     * set.
     */
    @Synchronized
    private fun boundToHotspot(marker: Drawable, hotspot: OverlayItem.HotspotPlace?): Drawable {
        val markerWidth = marker.intrinsicWidth
        val markerHeight = marker.intrinsicHeight
        mRect.set(0, 0, 0 + markerWidth, 0 + markerHeight)

        when (hotspot ?: OverlayItem.HotspotPlace.BOTTOM_CENTER) {
            OverlayItem.HotspotPlace.CENTER -> mRect.offset(-markerWidth / 2, -markerHeight / 2)
            OverlayItem.HotspotPlace.BOTTOM_CENTER -> mRect.offset(-markerWidth / 2, -markerHeight)
            OverlayItem.HotspotPlace.TOP_CENTER -> mRect.offset(-markerWidth / 2, 0)
            OverlayItem.HotspotPlace.RIGHT_CENTER -> mRect.offset(-markerWidth, -markerHeight / 2)
            OverlayItem.HotspotPlace.LEFT_CENTER -> mRect.offset(0, -markerHeight / 2)
            OverlayItem.HotspotPlace.UPPER_RIGHT_CORNER -> mRect.offset(-markerWidth, 0)
            OverlayItem.HotspotPlace.LOWER_RIGHT_CORNER -> mRect.offset(-markerWidth, -markerHeight)
            OverlayItem.HotspotPlace.UPPER_LEFT_CORNER -> mRect.offset(0, 0)
            OverlayItem.HotspotPlace.LOWER_LEFT_CORNER -> mRect.offset(0, -markerHeight)
            OverlayItem.HotspotPlace.NONE -> {}
        }
        marker.bounds = mRect
        return marker
    }

    private fun getDefaultMarker(state: Int): Drawable {
        // One default drawable is shared by all items, so each call overwrites its state.
        OverlayItem.setState(mDefaultMarker, state)
        return mDefaultMarker
    }

    interface OnFocusChangeListener {
        fun onFocusChanged(overlaysController: UsersOverlaysController, newFocus: OverlayItem?)
    }

    /**
     * onMarkerTap gets the id of the hit user; onEmptyTap fires when a tap hits no marker.
     */
    interface MarkerActionCallback {
        fun onMarkerTap(userId: Int)
        fun onEmptyTap()
    }
}
