/*
 * Runs an indoor map screen that shows other users as markers, lets the current user build a route
 * to a chosen user and step through it, and in probing mode drops coordinate probes by long press
 * and shares them. Route and probe state live in dataL and deepDataL: onCreateView copies them
 * from the presenter, and onPause writes them back before resetting the map. setDeepMap and
 * setDemoMap attach a map view, register this fragment as its tap and camera delegate, and call
 * onMapReady, which sets the camera and restores probes. Routes go from onUserSelected to
 * makeRoute to setFollowMode, and the prev and next buttons move dataL.currentRoutePoint. Marker
 * updates go from setDeepMapMarkers to setMarker, which ignores markers until the map is ready.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.Snackbar
import com.prisaza.android.bottomsheet.lib.MapRouteControlView
import com.prisaza.android.bottomsheet.lib.SlidingUpPanelLayout
import com.prisaza.dm.android.mapsdk.Annotation
import com.prisaza.dm.android.mapsdk.HDMFeature
import com.prisaza.dm.android.mapsdk.HDMRoutingPathFeature
import com.prisaza.dm.android.mapsdk.HDMVec3
import com.prisaza.dm.android.mapsdk.MapSupportFragment
import com.prisaza.dm.android.mapsdk.MapView
import com.prisaza.dm.android.mapsdk.Spotlight
import com.norvivex.flex.R
import com.norvivex.flex.features.IFragment
import com.norvivex.flex.features.indoor.InLog
import com.norvivex.flex.features.indoor.common_entities.DeepMapUtils
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.presentation.RequestGPSDialog
import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorDeepMapFragment
import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorUserFragment
import com.norvivex.flex.features.indoor.presentation.ui_blocks.IndoorFragment
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User

import io.reactivex.disposables.Disposable

/**
 * Acts as both the tap delegate and the camera delegate of the map. It registers itself on each
 * map view it attaches and clears both delegates in onDestroyView.
 */
class UserDeepFragment(
) : IndoorFragment<UserDroplist>(), IIndoorUserFragment, IIndoorDeepMapFragment, IFragment
    , MapView.CameraDelegate, MapView.TapDelegate {

    // Read again on every access. It falls back to a default User when the manager or its current
    // user is null, so name checks in onUserSelected always have a value to compare.
    val currentUser: User
        get() = ServiceManagers.get<UserManager>(UserManager::class.java)?.currentUser ?: User()

    // Disposed whenever resetMap runs.
    var disposePlay: Disposable? = null

    // Set to true at the end of onMapReady. Until then setMarker drops incoming markers.
    var isMapReady = false
    // Taken from the presenter when the options menu is built and changed by setCoordsProbingMode.
    // It picks 2D or 3D in onMapReady, decides whether a long press drops a probe, and decides
    // whether restoreMap re-adds or removes the probes.
    var probingMode: Boolean = false
    // Created only when none is on screen, so repeated calls to showProbingSnackbar reuse the
    // snackbar that is showing.
    private var probingSnackbar: Snackbar? = null

    // These views are looked up in the activity, not in this fragment's layout, so they belong to
    // the host screen and outlive this fragment's view.
    private var indoorDmSlidingLayout: SlidingUpPanelLayout? = null
    private var indoorDmMapControlView: LinearLayout? = null
    private var indoorDmMapControlOptionView: LinearLayout? = null
    // Built in code for each onCreateView and inserted into indoorDmMapControlOptionView.
    // onDestroyView removes it, so a re-created view does not stack a second copy.
    private var indoorMapRouteControlView: MapRouteControlView? = null
    private var indoorDmMapFragment: MapSupportFragment? = null
    // Null until loadMap or setDemoMap attaches a map. Every use is null-safe, so map calls made
    // before then do nothing.
    var indoorMapView: MapView? = null

    // These buttons are found inside indoorMapRouteControlView in onViewCreated, so they depend on
    // that view having been created in onCreateView.
    var prevBtn: Button? = null
    var nextBtn: Button? = null
    var playBtn: Button? = null
    private var cancelBtn: Button? = null

    // Set by makeRoute. Its point descriptions and pathCount set the range that the prev and next
    // buttons can step through.
    private var routeInfo: HDMRoutingPathFeature? = null
    // The start spotlight is placed at the route start and then moved to each current route point
    // by followUpdateCurrentPoint.
    private var routeSpotlightStart: Spotlight? = null
    private var routeSpotlightEnd: Spotlight? = null
    // Holds the first user tapped, which waits for a second tap on the same title before a route
    // is built.
    private var routeUserAnnotation: Annotation? = null

    // radiusLow frames the route end when follow mode ends. radiusHigh frames the home point when
    // a map is first shown.
    val radiusLow = 10.0
    private val radiusHigh = 20.0
    // Starts at the default home point, is replaced for deep maps by updateHomePositionFromFloor,
    // and is reset by setDemoMap.
    private var ptHome = DeepMapUtils.ptHome

    // Tracks the user markers. setDeepMapMarkers prunes it. While probing, its annotations are
    // taken off the map but kept in this list so they can be re-added afterwards.
    val userAnnotations = arrayListOf<UserCustomAnnotation>()

    override fun getClazz() = "UserDeepFragment"

    override fun getArgs(): Bundle = Bundle()

    // Local copies of the presenter's data, restored in onCreateView and saved in onPause
    var dataL = UserFragmentData()
    var deepDataL = UserDeepFragmentData()

    // Acts only when GPS is turned off. The dialog's cancel button triggers a back press, and the
    // dialog is shown only if a fragmentManager is available.
    override fun gpsChanged(isTurned: Boolean) {
        if (!isTurned) {
            RequestGPSDialog(object : RequestGPSDialog.OnRequestDialogClickListener {
                override fun onCancelClick() {
                    activity?.onBackPressed()
                }
            }).run { this@UserDeepFragment.fragmentManager?.let { show(it, RequestGPSDialog::class.java.name) } }
        }
    }

    override fun fullScreen() = false

    override fun isSidePttMode() = true

    // Shows the shared map container first, then finds the map fragment nested in the child
    // fragment manager of the frmContent fragment. The host views are looked up before the route
    // control is added to them.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)

        //Set visibility deep map fragment container
        activity?.findViewById<View>(R.id.indoorDeepMapContainer)?.visibility = View.VISIBLE
        //Inflate user fragment layout
        val view = inflater.inflate(R.layout.fragment_indoor_deepuser, container, false)

        //Init map navigation view
        indoorDmMapFragment = activity?.supportFragmentManager?.findFragmentById(com.norvivex.flex.airsys.R.id.frmContent)
                ?.childFragmentManager?.findFragmentById(R.id.indoorDmMapFragment) as MapSupportFragment

        indoorDmSlidingLayout = activity?.findViewById(R.id.indoorDmSlidingLayout)
        indoorDmMapControlView = activity?.findViewById(R.id.indoorDmMapControlView)
        indoorMapRouteControlView = MapRouteControlView(activity)

        indoorDmMapControlOptionView = activity?.findViewById(R.id.indoorDmMapControlOptionView)
        // Inserted at index 0 so that the route control comes before any other option views.
        indoorDmMapControlOptionView?.addView(indoorMapRouteControlView, 0)

        featureHelper.use { feature ->
            dataL = feature.userPresenter.dataG.copy()
            deepDataL = feature.userPresenter.deepDataG.copy()
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //Init control route
        prevBtn = indoorMapRouteControlView?.findViewById(R.id.btn_navigation_previous)
        nextBtn = indoorMapRouteControlView?.findViewById(R.id.btn_navigation_next)
        playBtn = indoorMapRouteControlView?.findViewById(R.id.btn_navigation_play)
        cancelBtn = indoorMapRouteControlView?.findViewById(R.id.btn_cancel)

        playBtn?.text = "Play"
        // The listener is given this fragment so that a play action can reach its route state and
        // buttons.
        playBtn?.setOnClickListener(PlayClickListener(this))
        prevBtn?.setOnClickListener { showFollowPreviousRouteText() }
        nextBtn?.setOnClickListener { showFollowNextRouteText() }
        // Cancel resets the route but leaves the user annotations on the map.
        cancelBtn?.setOnClickListener { resetMap(false) }

        val droplist = view.findViewById(R.id.indoorUserDroplist) as UserDroplist?
        //Droplist list mode
        droplist?.toggleViewMode(true)

        // Size the droplist from the screen width and orientation
        val display = activity?.windowManager?.defaultDisplay
        // Example: in portrait with a width of 1082, integer division gives 1082 / 5 = 216, then
        // 216 * 4 = 864. In landscape with a width of 1920 the result is 960.
        val size = Point()
        if (display != null) {
            display.getSize(size)
            val width = size.x
            // Use hardcoded width multiplier for portrait/landscape
            val orientation = resources.configuration.orientation
            val indoorUserDroplist = view.findViewById(R.id.indoorUserDroplist) as UserDroplist
            val theParams = indoorUserDroplist.layoutParams as ConstraintLayout.LayoutParams
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the droplist takes 1/2 of the screen width
                theParams.width = width / 2
            } else {
                // In portrait the droplist takes 4/5 of the screen width
                theParams.width = width / 5 * 4
            }
            (view.findViewById(R.id.indoorUserDroplist) as UserDroplist).layoutParams = theParams
        }
    }

    // Clears both delegates before the view goes away, so the map no longer calls back into this
    // fragment. Also takes the route control out of the shared option view.
    override fun onDestroyView() {
        indoorMapView?.setTapDelegate(null)
        indoorMapView?.setCameraDelegate(null)
        indoorDmMapControlOptionView?.removeView(indoorMapRouteControlView)
        super.onDestroyView()
    }

    override fun onMapLoadingFailed() {
        featureHelper.use(MapLoadingFailedAction)
    }

    override fun getMapViewInstance() = indoorMapView
    // Looked up again on each call, and null once the fragment's view is gone.
    override fun getDropListInstance(): UserDroplist? = view?.findViewById(R.id.indoorUserDroplist)

    override fun handleIntent(intent: Intent) {
        startActivity(intent)
    }

    /**
     * Reset map to initial state
     */
    fun resetMap(removeAnnotations: Boolean = true) {
        // Ends any play run and leaves follow mode. If no early return happens there, the route
        // controls are hidden and the camera is moved to the route end, if one exists. The step
        // buttons are then shown again for the next route.
        disposePlay?.dispose()
        setFollowMode(false)
        playBtn?.visibility = View.VISIBLE
        playBtn?.visibility = View.VISIBLE
        prevBtn?.visibility = View.VISIBLE
        nextBtn?.visibility = View.VISIBLE

        // Reset deepmap view
        indoorMapView?.apply {
            cancelNavigation()
            // When removeAnnotations is true, user markers are taken off the map but stay in
            // userAnnotations.
            if (removeAnnotations)
                removeAnnotations(userAnnotations.map { it.annotation })

            // Both spotlights are nulled so that makeRoute starts from a clean state.
            removeSpotlight(routeSpotlightStart)
            routeSpotlightStart = null
            removeSpotlight(routeSpotlightEnd)
            routeSpotlightEnd = null
        }
    }

    // Removes every annotation and then re-adds only what the current mode needs. The follow flag
    // is cleared, so following a route is not carried over when a map is attached again.
    private fun restoreMap() {
        indoorMapView?.removeAllAnnotations()
        if (dataL.isRouteFollow) {
            dataL.isRouteFollow = false
        }

        if (probingMode) {
            // Restored probes get a RemoveProbeClickListener. showProbingSnackbar runs once per
            // probe but creates only one snackbar while it is shown.
            deepDataL.coordPorbes?.map { it.annotation }?.forEach {
                it.setClickListener(RemoveProbeClickListener(it, this))
                indoorMapView?.addAnnotation(it)
                showProbingSnackbar()
            }
        } else {
            // Clean up
            ArrayList(deepDataL.coordPorbes ?: listOf()).map { it.annotation }.forEach { removeProbe(it) }
        }
    }

    // map tap dalegate

    override fun onSingleTap(features: List<HDMFeature>?, point: HDMVec3?) {
    }

    // A long press does something only in probing mode. Single taps are ignored.
    override fun onLongPress(features: List<HDMFeature>?, point: HDMVec3?) {
        if (probingMode) drawProbe(point)
    }

    // A null point is ignored. Example: x=12.5 and y=48.1 give the title "lat: 48.1" and the
    // subtitle "lon: 12.5", at the map's minimum level, or 0.0 when there is no map. The probe
    // list is rebuilt and assigned back instead of being changed in place.
    private fun drawProbe(point: HDMVec3?) {
        if (null != point) {
            val coordPorbes = (deepDataL.coordPorbes ?: listOf()).toMutableList()
            val ann = UserCustomAnnotation(Annotation(
                    "lat: ${point.y}"
                    , "lon: ${point.x}"
                    , point.x
                    , point.y
                    , indoorMapView?.minimumLevel?.toDouble() ?: 0.0
            ), UserDeepMapMapkerView(activity))
            coordPorbes.add(ann)
            deepDataL.coordPorbes = coordPorbes
            ann.annotation.setClickListener(ProbeClickListener(ann, this))
            indoorMapView?.addAnnotation(ann.annotation)
            showProbingSnackbar()
        }
    }

    // moveCameraHome is true only for a freshly loaded map and false when the current map view is
    // reused. The camera uses the centre of the map bounds when ptHome equals the no-home-data
    // marker values. isMapReady is set before restoreMap so that markers arriving afterwards are
    // accepted.
    fun onMapReady(moveCameraHome: Boolean) {
        if (probingMode) {
            indoorMapView?.set3DMode(false, true)
        } else {
            indoorMapView?.set3DMode(true, true)
        }
        indoorMapView?.showCompass(true)
        setLevel()
        if (moveCameraHome) {
            if (ptHome.x == DeepMapUtils.NO_HOME_DATA.homeLat && ptHome.y == DeepMapUtils.NO_HOME_DATA.homeLon) {
                val center = indoorMapView?.mapBounds?.center
                indoorMapView?.moveToPosition(center?.x ?: 0.0, center?.y ?: 0.0, ptHome.z, radiusHigh, true)
            } else {
                indoorMapView?.moveToPosition(ptHome.x, ptHome.y, ptHome.z, radiusHigh, true)
            }
        }
        isMapReady = true

        restoreMap()
    }

    // Clamps the presenter's selected level into the map's range. Example: level 7 on a map with
    // levels 0 to 3 becomes 3.
    private fun setLevel() {
        featureHelper.use { feature ->
            indoorMapView?.apply {
                setLevel(feature.userPresenter.mSelectedLevelId.levelNum
                        .coerceIn(minimumLevel, maximumLevel))
            }
        }
    }

    // Syncs probingMode with the presenter each time the menu is built, shows and checks the
    // probing item, and removes the training item.
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.feature_indoor_user, menu)
        featureHelper.use({
            val status = it.userPresenter.probingModeStatus
            probingMode = status
            menu.findItem(R.id.action_indoor_coordinates_probing)?.apply {
                isVisible = true
                isChecked = status
            }
        })
        menu.removeItem(R.id.action_indoor_training)

        super.onCreateOptionsMenu(menu, inflater)
    }

    // Returns true for every item, including items not handled in the when block.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.action_ind_refresh -> featureHelper.use(RefreshMapAction)
            R.id.action_indoor_coordinates_probing ->
                featureHelper.use(ToggleProbingAction(item))

        }
        return true
    }

    override fun onResume() {
        super.onResume()

        featureHelper.use(ResumeFeatureAction(this))
    }

    // The copies are written back before resetMap. resetMap sets dataL.isRouteFollow to false
    // through setFollowMode, so the presenter keeps the follow state as it was before the reset.
    // The view is unbound last.
    override fun onPause() {
        super.onPause()

        featureHelper.use {
            it.userPresenter.dataG = dataL.copy()
            it.userPresenter.deepDataG = deepDataL.copy()

            resetMap()

            it.userPresenter.unbindView(this)
        }
    }

    // Re-applies the clamped level after the base class loads the map file.
    override fun setMapFile(fileUri: String) {
        super.setMapFile(fileUri)
        setLevel()
    }

    // IIndoorDeepMapFragment.

    override fun setDeepMap(fileUri: String, homeLat: Double, homeLon: Double, homeZ: Double) {
        InLog.log("=>UserDeepFragment.setDeepMap $fileUri, homeLat: $homeLat, homeLon: $homeLon, homeZ: $homeZ")
        loadMap(fileUri, HDMVec3(homeLat, homeLon, homeZ))
    }

    // When fileUri matches the map already loaded, the existing mapView is reused and the camera
    // keeps its place. Otherwise the map is loaded from the data package. deepMapId is recorded
    // only in the ready callback, so a load that never completes leaves the old id.
    private fun loadMap(fileUri: String, home: HDMVec3) {

        val onReady = MapView.ReadyDelegate { view ->
            indoorMapView = view
            deepDataL.deepMapId = fileUri

            indoorMapView?.apply {
                setTapDelegate(this@UserDeepFragment)
                setCameraDelegate(this@UserDeepFragment)
            }
            updateHomePositionFromFloor(home)
            onMapReady(true)
        }

        indoorDmMapFragment?.apply {
            if (deepDataL.deepMapId == fileUri) {
                indoorMapView = mapView
                indoorMapView?.apply {
                    setTapDelegate(this@UserDeepFragment)
                    setCameraDelegate(this@UserDeepFragment)
                }
                updateHomePositionFromFloor(home)
                onMapReady(false)
            } else {
                loadMapFromDataPackage(fileUri, onReady)
            }
        }

    }

    // home.z is a floor number. It is clamped to the map's level range and then scaled by
    // mapLevelHeight. Example: z=5 on levels 0 to 3 with a height of 4.0 gives h=3 and a height of
    // 12.0. With no map view, both bounds are 0, so the height is 0.
    private fun updateHomePositionFromFloor(home: HDMVec3) {
        val h = home.z.coerceIn(indoorMapView?.minimumLevel?.toDouble() ?: 0.0,
                indoorMapView?.maximumLevel?.toDouble() ?: 0.0)
        val z = (indoorMapView?.mapLevelHeight?.toDouble() ?: 0.0) * h
        ptHome = HDMVec3(home.latitude, home.longitude, z)
    }

    // Follows the same reuse-or-load rule as loadMap, but always uses the default home point and
    // does no floor conversion.
    override fun setDemoMap(fileUri: String) {
        ptHome = DeepMapUtils.ptHome

        val onReady = MapView.ReadyDelegate { view ->
            indoorMapView = view
            deepDataL.deepMapId = fileUri
            indoorMapView?.setTapDelegate(this@UserDeepFragment)
            indoorMapView?.setCameraDelegate(this@UserDeepFragment)
            onMapReady(true)
        }

        indoorDmMapFragment?.apply {
            if (deepDataL.deepMapId == fileUri) {
                indoorMapView = mapView
                indoorMapView?.setTapDelegate(this@UserDeepFragment)
                indoorMapView?.setCameraDelegate(this@UserDeepFragment)
                onMapReady(false)
            } else {
                loadMapFromDataPackage(fileUri, onReady)
            }
        }
    }

    /**
     * Camera delegate
     */

    override fun onCameraChanged() {
    }

    override fun enableTraining(enable: Boolean) {}

    // Enabling switches to 2D and hides user markers, which stay in userAnnotations. Disabling
    // hides the snackbar, switches back to 3D, removes every probe and puts the user markers back.
    override fun setCoordsProbingMode(enabled: Boolean) {
        probingMode = enabled

        if (enabled) {
            indoorMapView?.set3DMode(false, true)
            userAnnotations.forEach { indoorMapView?.removeAnnotation(it.annotation) }
        } else {
            hideProbingSnackbar()
            indoorMapView?.set3DMode(true, true)

            // Clean up
            ArrayList(deepDataL.coordPorbes ?: listOf()).map { it.annotation }.forEach { removeProbe(it) }

            userAnnotations.forEach { indoorMapView?.addAnnotation(it.annotation) }
        }
    }

    // Needs two taps to confirm. Example: a tap on A remembers A and shows the hint once; a tap on
    // B remembers B; a second tap on B routes from the current user's point to ptUser. A tap on
    // one's own name clears the pending choice, and nothing happens until currentUserPoint is
    // known.
    internal fun onUserSelected(userAnnotation: Annotation, ptUser: HDMVec3) {
        // Guard against initial state
        if (dataL.currentUserPoint == null) {
            return
        }
        // Prohibit any action for currentUser - reset
        if (userAnnotation.title == currentUser.name) {
            routeUserAnnotation = null
            return
        }
        if (routeUserAnnotation == null) {
            // Remember first click but request user's confirm
            routeUserAnnotation = userAnnotation
            if (dataL.isRouteUserHint) {
                featureHelper.use(UserSelectedAction)
                dataL.isRouteUserHint = false
            }
            return
        }

        if (routeUserAnnotation?.title == userAnnotation.title) {
            dataL.routeStartPoint = dataL.currentUserPoint
            dataL.routeEndPoint = ptUser
            dataL.isRouteFollow = false
            makeRoute()
        } else {
            routeUserAnnotation = userAnnotation
            return
        }
    }

    // A missing start or end point leaves follow mode. The elvis branch runs only when
    // indoorMapView is null, because apply returns its receiver. Old spotlights are removed before
    // new ones are added, so each end has at most one spotlight.
    private fun makeRoute() {
        if (dataL.routeStartPoint == null || dataL.routeEndPoint == null) {
            setFollowMode(false)
            return
        }

        indoorMapView?.apply {
            removeSpotlight(routeSpotlightStart)
            routeSpotlightStart = Spotlight(dataL.routeStartPoint)
            addSpotlight(routeSpotlightStart)

            removeSpotlight(routeSpotlightEnd)
            routeSpotlightEnd = Spotlight(dataL.routeEndPoint)
            addSpotlight(routeSpotlightEnd)

            routeInfo = CalculateRouteBetweenPoints(dataL.routeStartPoint, dataL.routeEndPoint)
            drawRoute(routeInfo)
            setFollowMode(true)
        } ?: setFollowMode(false)
    }

    // Returns early only when the flag and the visibility of both route views already match the
    // target, so views left out of step are corrected even when the flag already matches.
    private fun setFollowMode(follow: Boolean) {
        val trgMode: Int = if (follow) View.VISIBLE else View.GONE

        if (dataL.isRouteFollow == follow
                && indoorDmMapControlView?.visibility == trgMode
                && indoorMapRouteControlView?.visibility == trgMode) return

        indoorDmMapControlView?.visibility = trgMode
        indoorMapRouteControlView?.visibility = trgMode

        // Entering follow mode always restarts at point 0, showing its description if there is
        // one. Leaving it shows the centre button again and frames the route end at radiusLow.
        if (follow) {
            dataL.currentRoutePoint = 0
            if ((routeInfo?.mapRouteInfo?.pointDescriptions?.size ?: 0) > dataL.currentRoutePoint) {
                indoorMapRouteControlView?.setDescriptionText(
                        routeInfo?.mapRouteInfo?.pointDescriptions?.get(dataL.currentRoutePoint))
                followUpdateCurrentPoint(dataL.currentRoutePoint)
            }

            (view?.findViewById(R.id.indoorFabCenterMap) as ImageButton?)?.visibility = View.INVISIBLE
            indoorDmSlidingLayout?.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED)
        } else {
            (view?.findViewById(R.id.indoorFabCenterMap) as ImageButton?)?.visibility = View.VISIBLE
            dataL.routeEndPoint?.let {
                indoorMapView?.moveToPosition(it.x, it.y, it.z, radiusLow, true)
            }
        }
        // The flag is stored last so that the early-return check above compares against the
        // previous state.
        dataL.isRouteFollow = follow
    }

    // Accepts indices 0 through pathCount inclusive. With no route the bound is -1, so every index
    // is rejected. The point's floor times mapLevelHeight gives the height that is projected. Then
    // the level is set, the camera moves with radius 0.0, and the start spotlight moves to that
    // point.
    private fun followUpdateCurrentPoint(currentPoint: Int) {
        if (currentPoint >= 0 && currentPoint <= (routeInfo?.mapRouteInfo?.pathCount ?: -1)) {
            val pathPoint = routeInfo?.mapRouteInfo?.getPointAtIndex(currentPoint) ?: return
            indoorMapView?.let {
                val projectedPoint = it.projectDisplayToApiCoordinate(HDMVec3(
                        pathPoint.x
                        , pathPoint.y
                        , pathPoint.floor.toDouble() * it.mapLevelHeight)
                )
                if (projectedPoint != null) {
                    it.apply {
                        // Update map camera
                        setLevel(pathPoint.floor)
                        moveToPosition(projectedPoint.x, projectedPoint.y, projectedPoint.z, 0.0, true)
                        //Update spotlight
                        updateSpotlightCoordinate(routeSpotlightStart, projectedPoint, true)
                    }
                }
            }
        }
    }

    // Stops at index 0. The description is updated only when one exists for the new index.
    private fun showFollowPreviousRouteText() {
        if (dataL.currentRoutePoint <= 0) return
        dataL.currentRoutePoint--
        if ((routeInfo?.mapRouteInfo?.pointDescriptions?.size ?: 0) > dataL.currentRoutePoint)
            indoorMapRouteControlView?.setDescriptionText(
                    routeInfo?.mapRouteInfo?.pointDescriptions?.get(dataL.currentRoutePoint))
        followUpdateCurrentPoint(dataL.currentRoutePoint)
    }

    // Example with pathCount 3: from indices 0 to 2 it advances normally; at 3 it shows the finish
    // text and moves to 4; at 4 it calls resetMap(false). With no route, 0 is compared with -1, so
    // it resets straight away.
    fun showFollowNextRouteText() {
        if (dataL.currentRoutePoint < (routeInfo?.mapRouteInfo?.pathCount ?: -1)) {
            dataL.currentRoutePoint++
            if ((routeInfo?.mapRouteInfo?.pointDescriptions?.size ?: 0) > dataL.currentRoutePoint)
                indoorMapRouteControlView?.setDescriptionText(routeInfo?.mapRouteInfo?.pointDescriptions?.get(dataL.currentRoutePoint) ?: "")
            followUpdateCurrentPoint(dataL.currentRoutePoint)
        } else if (dataL.currentRoutePoint.toLong() != (routeInfo?.mapRouteInfo?.pathCount ?: -1L)) {
            resetMap(false)
        } else {
            dataL.currentRoutePoint++
            indoorMapRouteControlView?.setDescriptionText(
                    resources.getString(R.string.dipmap_nav_finish))
            followUpdateCurrentPoint(dataL.currentRoutePoint)
        }
    }

    // Stale entries are tracked annotations with no incoming marker of the same user name, except
    // that probes are never treated as stale while probing. The remaining incoming markers are
    // then passed on.
    override fun setDeepMapMarkers(markers: Collection<DrawMarker>) {
        // Remove stale markers
        val staleMarkers: List<UserCustomAnnotation> =
                userAnnotations.filter { annotation ->
                    (!probingMode || deepDataL.coordPorbes?.contains(annotation) != true) &&
                            markers.none { annotation.annotation.title == it.userName } }
        val staleMarkersRemaining = markers.filterNot { m -> staleMarkers.any { it.annotation.title == m.userName } }
        staleMarkers.forEach {
            indoorMapView?.removeAnnotation(it.annotation)
            userAnnotations.remove(it)
        }

        // Handle the first emergency marker
        staleMarkersRemaining.find { it.type == DrawMarker.Type.EMERGENCY }?.apply {
            // Only the first emergency marker found triggers the action. Every marker still goes
            // through setMarker.
            featureHelper.use(DeepMapMarkerAction(this, this@UserDeepFragment))
        }

        // Add updates
        staleMarkersRemaining.forEach { setMarker(it) }
    }

    // Markers that arrive before the map is ready are dropped, not queued.
    override fun setMarker(marker: DrawMarker) {

        if (false == isMapReady) {
            return
        }

        InLog.log("=>setMarker $marker user=${marker.userName} level=${marker.levelId} type=${marker.type}")
        featureHelper.use(SetMarkerAction(this@UserDeepFragment, marker))

    }

    // Matches probes by annotation equality. Hides the snackbar once no probes are left.
    fun removeProbe(annotation: Annotation) {
        indoorMapView?.removeAnnotation(annotation)
        deepDataL.coordPorbes = deepDataL.coordPorbes?.filterNot { it.annotation == annotation }
        if (null == deepDataL.coordPorbes || deepDataL.coordPorbes?.isEmpty() == true) hideProbingSnackbar()
    }

    // Needs the fragment's view. The snackbar stays up until it is dismissed, and its action
    // shares the probe coordinates.
    private fun showProbingSnackbar() {
        if (null == probingSnackbar || probingSnackbar?.isShown == false) {
            view?.let {
                probingSnackbar = Snackbar.make(it, "", Snackbar.LENGTH_INDEFINITE)
                probingSnackbar?.setAction(R.string.ih_coords_probing_share) { shareCoordinates() }
                probingSnackbar?.show()
            }
        }
    }

    private fun hideProbingSnackbar() {
        if (probingSnackbar?.isShown == true) probingSnackbar?.dismiss()
    }

    // Does nothing when there are no probes. Otherwise it sends plain text through a system
    // chooser.
    private fun shareCoordinates() {
        if (deepDataL.coordPorbes?.isEmpty() == true || null == deepDataL.coordPorbes) return

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, composeCoordsShareMsg())
        shareIntent.type = "text/plain"
        startActivity(Intent.createChooser(shareIntent, null))
    }

    // Writes one line per probe, formatted by CoordsShareMsgFormatter and joined with newlines, or
    // an empty string when the list is null.
    private fun composeCoordsShareMsg(): String {
        val probes = deepDataL.coordPorbes ?: return ""
        return probes.joinToString(separator = "\n") { CoordsShareMsgFormatter(it) }

    }
}
