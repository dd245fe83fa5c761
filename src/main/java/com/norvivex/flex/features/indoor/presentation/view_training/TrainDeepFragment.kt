/*
 * Runs the indoor deep-map training screen. In the first-point and second-point waiting states,
 * long presses on the map set a start and an end spotlight, and a route is computed and drawn
 * between them. While the presenter's state machine is in the collecting state, the screen steps
 * through that route's points one at a time. onResume loads the presenter's stored data into local
 * fields and binds this view, and onPause writes the data back, clears the map, unbinds and stops
 * collection. Map loading reuses the already loaded MapView when the stored map id matches;
 * otherwise it loads the file and attaches the tap and camera delegates once the map is ready.
 */
package com.norvivex.flex.features.indoor.presentation.view_training

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.prisaza.android.bottomsheet.lib.MapRouteControlView
import com.prisaza.android.bottomsheet.lib.SlidingUpPanelLayout
import com.prisaza.dm.android.mapsdk.HDMFeature
import com.prisaza.dm.android.mapsdk.HDMRoutingPathFeature
import com.prisaza.dm.android.mapsdk.HDMVec3
import com.prisaza.dm.android.mapsdk.MapSupportFragment
import com.prisaza.dm.android.mapsdk.MapView
import com.prisaza.dm.android.mapsdk.Spotlight
import com.norvivex.flex.features.IFragment
import com.norvivex.flex.features.indoor.InLog
import com.norvivex.flex.features.indoor.common_entities.DeepMapUtils
import com.norvivex.flex.features.indoor.common_entities.IndoorInputDialog
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.presentation.RequestGPSDialog
import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorDeepMapFragment
import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorTrainFragment
import com.norvivex.flex.features.indoor.presentation.ui_blocks.IndoorFragment
import com.norvivex.flex.features.indoor.presentation.view_navigation.UserDeepFragmentData
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states.StateCollecting
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states.StateFinish
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states.StateFirstPointWaiting
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states.StateNoMap
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states.StatePrepareCollecting
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states.StateSecondPointWaiting

import com.norvivex.flex.R

/**
 * Serves as the training presenter's view and as the map's tap and camera listener; of the map
 * callbacks, only onLongPress feeds points to the presenter.
 */
internal class TrainDeepFragment : IndoorFragment<TrainDroplist>(), IIndoorTrainFragment, IIndoorDeepMapFragment, IFragment,
    MapView.TapDelegate, MapView.CameraDelegate {

    override fun fullScreen(): Boolean = false
    override fun isSidePttMode(): Boolean = true

    override fun getArgs(): Bundle = Bundle()
    override fun getClazz(): String = "TrainDeepFragment"

    /**
     * Looked up in the child fragment manager of the activity's content fragment, not in this
     * fragment's own manager.
     */
    private var indoorDmMapFragment: MapSupportFragment? = null
    private var indoorDmSlidingLayout: SlidingUpPanelLayout? = null
    /**
     * Null until loadMap or setDemoMap attaches a map; every map call goes through ?. and does
     * nothing before then.
     */
    private var indoorMapView: MapView? = null
    private var indoorDmMapControlView: LinearLayout? = null
    private var indoorDmMapControlOptionView: LinearLayout? = null
    private var indoorMapRouteControlView: MapRouteControlView? = null
    /**
     * Created by the first long press in StateFirstPointWaiting and moved rather than recreated on
     * later presses; in follow mode it is also moved along the route, and resetMap removes it and
     * sets it to null.
     */
    private var routeSpotlightStart: Spotlight? = null
    private var routeSpotlightEnd: Spotlight? = null
    /**
     * Set by makeRoute and read by follow mode for point descriptions and the path count; resetMap
     * does not clear it.
     */
    private var routeInfo: HDMRoutingPathFeature? = null

    /**
     * Camera target used when follow mode is switched off; updateHomePositionFromFloor replaces
     * it, and setDemoMap sets it back to DeepMapUtils.ptHome.
     */
    private var ptHome = DeepMapUtils.ptHome
    private val radiusHigh = 20.0

    /**
     * Working copies of the presenter's data: filled in onResume and written back in onPause, so
     * changes made while the screen is visible reach the presenter only on pause.
     */
    private var dataL: TrainFragmentData = TrainFragmentData()
    private var deepDataL = UserDeepFragmentData()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Required so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
        // Shows the activity-level container that hosts the shared map.
        activity?.findViewById<View?>(R.id.indoorDeepMapContainer)?.visibility = View.VISIBLE
        val root = inflater.inflate(R.layout.fragment_indoor_deeptrain, container, false)

        val frag =
            activity?.supportFragmentManager?.findFragmentById(com.norvivex.flex.airsys.R.id.frmContent)
        val innerFm = frag?.childFragmentManager
        indoorDmMapFragment = (if (frag != null && innerFm != null) innerFm.findFragmentById(
            R.id.indoorDmMapFragment) else null) as MapSupportFragment

        indoorDmSlidingLayout = activity?.findViewById(R.id.indoorDmSlidingLayout)
        indoorDmMapControlView = activity?.findViewById(R.id.indoorDmMapControlView)
        // Built in code and inserted at index 0 of the option bar; onDestroyView removes it, so
        // each onCreateView adds a new instance.
        indoorMapRouteControlView = MapRouteControlView(activity)
        indoorDmMapControlOptionView = activity?.findViewById(R.id.indoorDmMapControlOptionView)
        indoorDmMapControlOptionView?.addView(indoorMapRouteControlView, 0)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        indoorMapRouteControlView?.findViewById<View?>(R.id.btn_navigation_previous)
            ?.setOnClickListener { showFollowPreviousRouteText() }
        indoorMapRouteControlView?.findViewById<View?>(R.id.btn_navigation_next)
            ?.setOnClickListener { showFollowNextRouteText() }
        // The play button is hidden, so stepping through the route works only through the previous
        // and next buttons.
        indoorMapRouteControlView?.findViewById<View?>(R.id.btn_navigation_play)?.visibility = View.GONE
        // Clears spotlights, navigation and follow mode first, then asks the presenter to stop
        // collecting.
        indoorMapRouteControlView?.findViewById<View?>(R.id.btn_cancel)?.setOnClickListener {
            resetMap()
            featureHelper.use { f -> f.deepMapTrainPresenter.stopCollectAndWait() }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.feature_indoor_train_deep, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only when the superclass accepts the item is it matched here; otherwise the method
        // reports it as not handled.
        if (!super.onOptionsItemSelected(item)) return false
        return when (item.itemId) {
            R.id.action_indtr_loc -> {
                featureHelper.use { f -> f.deepMapTrainPresenter.onUserFragmentRequested() }
                true
            }
            else -> false
        }
    }

    override fun onResume() {
        super.onResume()
        featureHelper.use { f ->
            dataL = f.deepMapTrainPresenter.dataG.copy()
            deepDataL = f.userPresenter.deepDataG.copy()
            f.deepMapTrainPresenter.bindView(this, requireView().findViewById<TrainDroplist>(R.id.indoorTrainDroplist))
            f.deepMapTrainPresenter.bindDeepMapView(this)
            restoreMap()
        }
    }

    override fun onPause() {
        super.onPause()
        featureHelper.use { f ->
            f.deepMapTrainPresenter.dataG = dataL.copy()
            f.userPresenter.deepDataG = deepDataL.copy()
            resetMap()
            f.deepMapTrainPresenter.unbindView(this)
        }
        featureHelper.use { f -> f.deepMapTrainPresenter.stopCollectAndWait() }
    }

    override fun onDestroyView() {
        // Detaching the delegates stops the shared map from calling into this fragment after its
        // view is gone.
        indoorMapView?.setTapDelegate(null)
        indoorMapView?.setCameraDelegate(null)
        indoorDmMapControlOptionView?.removeView(indoorMapRouteControlView)
        super.onDestroyView()
    }

    override fun onMapLoadingFailed() {
        featureHelper.use { f -> f.deepMapTrainPresenter.onMapLoadingFail() }
    }

    /**
     * A count of 0 shows the preparing text; any other count is formatted into the
     * collected-points string, for example 5 gives that string with 5.
     */
    override fun setPointsCounter(visible: Boolean, count: Int) {
        requireView().findViewById<TextView?>(R.id.indoorTrainPointsCounter)?.visibility =
            if (visible) View.VISIBLE else View.GONE
        requireView().findViewById<TextView?>(R.id.indoorTrainPointsCounter)?.text =
            if (count == 0) resources.getString(R.string.preparing_collect_data) else resources.getString(
                R.string.collected_train_points,
                count)
    }

    override fun setSentCounter(visible: Boolean, count: Int, total: Int) {
        //not implemented
    }

    override fun showProgressAnimation(show: Boolean) {
        requireView().findViewById<ProgressBar?>(R.id.indoorTrainSendProgress)?.visibility =
            if (show) View.VISIBLE else View.GONE
    }

    override fun setCoordsProbingMode(enabled: Boolean) {
        //not implemented
    }

    override fun setDeepMapMarkers(markers: Collection<DrawMarker>) {
        //not implemented
    }

    /**
     * Leaves follow mode (camera back to ptHome), cancels drawn navigation and removes both
     * spotlights; nulling them makes the next long press create new ones.
     */
    override fun resetMap() {
        setFollowMode(false)
        indoorMapView?.run {
            cancelNavigation()
            removeSpotlight(routeSpotlightStart)
            routeSpotlightStart = null
            removeSpotlight(routeSpotlightEnd)
            routeSpotlightEnd = null
        }
    }

    private fun restoreMap() {

    }

    override fun showInputDialog(inputDialogData: IndoorInputDialog) {
        //not implemented
    }

    /**
     * The undo, action and hint controls all live in the droplist, looked up again on each call.
     */
    override fun toggleUndoBtn(show: Boolean) {
        requireView().findViewById<TrainDroplist?>(R.id.indoorTrainDroplist)?.toggleUndoButton(show)
    }

    override fun toggleActionBtn(show: Boolean, textRes: Int, enabled: Boolean) {
        requireView().findViewById<TrainDroplist?>(R.id.indoorTrainDroplist)
            ?.toggleActionButton(show, textRes)
    }

    override fun toggleHintText(show: Boolean, textRes: Int) {
        requireView().findViewById<TrainDroplist?>(R.id.indoorTrainDroplist)?.toggleHintText(show, textRes)
    }

    override fun getMapViewInstance(): MapView? = indoorMapView

    /**
     * requireView throws if the view is not created yet.
     */
    override fun getDropListInstance(): TrainDroplist? = requireView().findViewById(R.id.indoorTrainDroplist)

    /**
     * Single taps are ignored; points are placed only by long press.
     */
    override fun onSingleTap(hdmFeatures: List<HDMFeature>?, point: HDMVec3?) = Unit

    /**
     * Only the first-point and second-point waiting states react; a null point, and every other
     * state, leave the map unchanged.
     */
    override fun onLongPress(hdmFeatures: List<HDMFeature>?, point: HDMVec3?) {
        if (point == null) return

        val feature = featureHelper
        feature.use { f ->
            when (f.deepMapTrainPresenter.trainingMachine.getState()) {
                is StateFirstPointWaiting -> {
                    // Clears any route drawn from an earlier start point before the start moves.
                    indoorMapView?.cancelNavigation()
                    dataL.routeStartPoint = point
                    if (routeSpotlightStart == null) {
                        routeSpotlightStart = Spotlight(dataL.routeStartPoint)
                        indoorMapView?.addSpotlight(routeSpotlightStart)
                    } else {
                        indoorMapView?.updateSpotlightCoordinate(routeSpotlightStart, dataL.routeStartPoint, true)
                    }
                    // Only x and y reach the presenter, as floats; z is dropped.
                    f.deepMapTrainPresenter.onMapTap(point.x.toFloat(), point.y.toFloat())
                }
                is StateSecondPointWaiting -> {
                    dataL.routeEndPoint = point
                    if (routeSpotlightEnd == null) {
                        routeSpotlightEnd = Spotlight(dataL.routeEndPoint)
                        indoorMapView?.addSpotlight(routeSpotlightEnd)
                    } else {
                        indoorMapView?.updateSpotlightCoordinate(routeSpotlightEnd, dataL.routeEndPoint, true)
                    }
                    f.deepMapTrainPresenter.onMapTap(point.x.toFloat(), point.y.toFloat())
                    // Drawn only after the end point is set, because makeRoute needs both points.
                    makeRoute()
                }
                else -> Unit
            }
        }
    }

    override fun gpsChanged(isTurned: Boolean) {
        // A dialog appears only when GPS is turned off; its cancel button sends back to the
        // activity, and with no fragmentManager nothing is shown.
        if (!isTurned) RequestGPSDialog(object : RequestGPSDialog.OnRequestDialogClickListener {
            override fun onCancelClick() {
                activity?.onBackPressed()
            }
        }).show(fragmentManager ?: return, RequestGPSDialog::class.java.name)
    }

    fun onMapReady() {
        // Runs every time a map is attached, whether it was reused or newly loaded.
        indoorMapView?.set3DMode(false, true)
        indoorMapView?.showCompass(true)
    }

    /**
     * The presenter's selected level is clamped to the map's top level; for example, level 5 on a
     * map with maximumLevel 3 shows level 3.
     */
    override fun setMapFile(fileUri: String) {
        super.setMapFile(fileUri)
        featureHelper.use { f ->
            indoorMapView?.setLevel(Math.min(f.deepMapTrainPresenter.mSelectedLevelId.levelNum,
                indoorMapView?.maximumLevel ?: 0))
        }
    }

    override fun setDeepMap(fileUri: String, homeLat: Double, homeLon: Double, homeZ: Double) {
        InLog.log("=>TrainDeepFragment.setDeepMap $fileUri, homeLat: $homeLat, homeLon: $homeLon, homeZ: $homeZ")
        loadMap(fileUri, HDMVec3(homeLat, homeLon, homeZ))
    }

    /**
     * If the stored map id equals mapFile, the existing mapView is reused at once; otherwise
     * deepMapId is updated only inside the ready callback, so an unfinished load keeps the old id.
     * Both paths attach the delegates, then compute home, then call onMapReady.
     */
    private fun loadMap(mapFile: String, home: HDMVec3) {
        indoorDmMapFragment?.run {
            if (deepDataL.deepMapId == mapFile) {
                indoorMapView = mapView
                indoorMapView?.setTapDelegate(this@TrainDeepFragment)
                indoorMapView?.setCameraDelegate(this@TrainDeepFragment)
                updateHomePositionFromFloor(home)
                onMapReady()
            } else {
                loadMapFromDataPackage(mapFile, object : MapView.ReadyDelegate {
                    override fun onReady(mv: MapView) {
                        indoorMapView = mv
                        deepDataL.deepMapId = mapFile
                        indoorMapView?.setTapDelegate(this@TrainDeepFragment)
                        indoorMapView?.setCameraDelegate(this@TrainDeepFragment)
                        updateHomePositionFromFloor(home)
                        onMapReady()
                    }
                })
            }
        }
    }

    /**
     * home.z is read as a floor number, clamped to the map's level range and scaled by level
     * height; for example, z 2.4 with levels 0..3 and height 4.0 gives 9.6, and z 7 gives 3 × 4.0
     * = 12.0. With no map view the range and height are 0, so the height is 0.
     */
    private fun updateHomePositionFromFloor(home: HDMVec3) {
        val level = home.z.coerceIn(
            indoorMapView?.minimumLevel?.toDouble() ?: 0.0,
            indoorMapView?.maximumLevel?.toDouble() ?: 0.0,
        )
        val heightZ = level * (indoorMapView?.mapLevelHeight?.toDouble() ?: 0.0)
        ptHome = HDMVec3(home.latitude, home.longitude, heightZ)
    }

    /**
     * Same reuse-or-load logic as loadMap, but home stays at the default point instead of being
     * derived from a floor.
     */
    override fun setDemoMap(fileUri: String) {
        ptHome = DeepMapUtils.ptHome
        indoorDmMapFragment?.run {
            if (deepDataL.deepMapId == fileUri) {
                indoorMapView = mapView
                indoorMapView?.setTapDelegate(this@TrainDeepFragment)
                indoorMapView?.setCameraDelegate(this@TrainDeepFragment)
                onMapReady()
            } else {
                loadMapFromDataPackage(fileUri, object : MapView.ReadyDelegate {
                    override fun onReady(mv: MapView) {
                        indoorMapView = mv
                        deepDataL.deepMapId = fileUri
                        indoorMapView?.setTapDelegate(this@TrainDeepFragment)
                        indoorMapView?.setCameraDelegate(this@TrainDeepFragment)
                        onMapReady()
                    }
                })
            }
        }
    }

    override fun onCameraChanged() = Unit

    /**
     * Needs both points and a map view; the result is kept for follow mode as well as drawn.
     */
    private fun makeRoute() {
        if (dataL.routeStartPoint != null && dataL.routeEndPoint != null && indoorMapView != null) {
            routeInfo = indoorMapView?.CalculateRouteBetweenPoints(dataL.routeStartPoint, dataL.routeEndPoint)
            indoorMapView?.drawRoute(routeInfo)
        }
    }

    /**
     * Returns early when the flag already matches, so resetMap outside follow mode does not move
     * the camera. Enabling shows the controls, starts at point 0 and expands the panel; disabling
     * hides them and returns the camera to ptHome with radiusHigh.
     */
    private fun setFollowMode(enable: Boolean) {
        if (dataL.isRouteFollow == enable) return
        indoorDmMapControlView?.visibility = if (enable) View.VISIBLE else View.GONE
        indoorMapRouteControlView?.visibility = if (enable) View.VISIBLE else View.GONE
        if (enable) {
            dataL.currentRoutePoint = 0
            val pointsCount = routeInfo?.mapRouteInfo?.pointDescriptions?.size ?: 0
            // With no route or no descriptions the count is 0, so neither the text nor the camera
            // changes.
            if (pointsCount > dataL.currentRoutePoint) {
                indoorMapRouteControlView?.setDescriptionText(
                    routeInfo?.mapRouteInfo
                        ?.pointDescriptions
                        ?.get(dataL.currentRoutePoint))
                followUpdateCurrentPoint(dataL.currentRoutePoint)
            }
            indoorDmSlidingLayout?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        } else {
            indoorMapView?.moveToPosition(ptHome.x, ptHome.y, ptHome.z, radiusHigh, true)
        }
        dataL.isRouteFollow = enable
    }

    /**
     * The index must lie from 0 up to the path count; with no route the bound is -1, so even index
     * 0 returns. The point's height is floor × level height. It is projected with
     * projectDisplayToApiCoordinate, then the level is set, the camera moves there, the start
     * spotlight is moved to it and x and y go to the presenter.
     */
    private fun followUpdateCurrentPoint(index: Int) {
        if (index < 0 || index.toLong() > (routeInfo?.mapRouteInfo?.getPathCount() ?: -1L))
            return
        val mapRoutePoint = routeInfo?.mapRouteInfo?.getPointAtIndex(index)
        if (mapRoutePoint != null && indoorMapView != null) {
            val point = HDMVec3(
                mapRoutePoint.getX(),
                mapRoutePoint.getY(),
                mapRoutePoint.floor * (indoorMapView?.mapLevelHeight?.toDouble() ?: 0.0))
            val onscreenPoint = indoorMapView?.projectDisplayToApiCoordinate(point)
            if (onscreenPoint != null) {
                indoorMapView?.setLevel(mapRoutePoint.floor)
                indoorMapView?.moveToPosition(
                    onscreenPoint.x, onscreenPoint.y, onscreenPoint.z, 0.0, true)
                // The start spotlight doubles as the marker for the current route point.
                indoorMapView?.updateSpotlightCoordinate(routeSpotlightStart, onscreenPoint, true)
                featureHelper.use { f -> f.deepMapTrainPresenter.onMapPoint(onscreenPoint.x.toFloat(), onscreenPoint.y.toFloat()) }
            }
        }
    }

    /**
     * At point 0 the button does nothing; the text changes only when a description exists for the
     * new index.
     */
    private fun showFollowPreviousRouteText() {
        if (dataL.currentRoutePoint > 0) {
            dataL.currentRoutePoint--
            val pointsCount = routeInfo?.mapRouteInfo?.pointDescriptions?.size ?: 0
            if (pointsCount > dataL.currentRoutePoint) {
                indoorMapRouteControlView?.setDescriptionText(
                    routeInfo?.mapRouteInfo
                        ?.pointDescriptions
                        ?.get(dataL.currentRoutePoint))
            }
            followUpdateCurrentPoint(dataL.currentRoutePoint)
        }
    }

    /**
     * Advances while the index is below the path count and, after one more press, shows the finish
     * text. For example, with a path count of 3 the presses give 1, 2, 3, then 4 with finish text.
     * followUpdateCurrentPoint(4) then returns without moving, and further presses do nothing.
     */
    private fun showFollowNextRouteText() {
        if (dataL.currentRoutePoint.toLong() < (routeInfo?.mapRouteInfo?.getPathCount() ?: -1L)) {
            dataL.currentRoutePoint++
            val pointsCount = routeInfo?.mapRouteInfo?.pointDescriptions?.size ?: 0
            if (pointsCount > dataL.currentRoutePoint) {
                indoorMapRouteControlView?.setDescriptionText(
                    routeInfo?.mapRouteInfo
                        ?.pointDescriptions
                        ?.get(dataL.currentRoutePoint) ?: "")
            }
            followUpdateCurrentPoint(dataL.currentRoutePoint)
        } else if (dataL.currentRoutePoint.toLong() == (routeInfo?.mapRouteInfo?.getPathCount() ?: -1L)) {
            // past the last route point: show the finish text
            dataL.currentRoutePoint++
            indoorMapRouteControlView?.setDescriptionText(resources.getString(R.string.dipmap_nav_finish))
            followUpdateCurrentPoint(dataL.currentRoutePoint)
        }
    }

    /**
     * Maps each training state to a map update; the two states that do nothing keep the current
     * spotlights and route.
     */
    override fun onUpdateState() {
        featureHelper.use { f ->
            val state = f.deepMapTrainPresenter.trainingMachine.getState()
            InLog.log("=>onUpdateState $state")
            when (state) {
                is StateNoMap -> resetMap()
                is StateFirstPointWaiting -> {
                    // When following, a full reset; otherwise only the end spotlight and the drawn
                    // route are removed, so the start point stays for choosing a new end.
                    if (dataL.isRouteFollow) resetMap()
                    else {
                        if (routeSpotlightEnd != null) {
                            indoorMapView?.cancelNavigation()
                            indoorMapView?.removeSpotlight(routeSpotlightEnd)
                            routeSpotlightEnd = null
                        }
                    }
                }
                is StateSecondPointWaiting -> Unit
                is StatePrepareCollecting -> Unit
                is StateCollecting -> setFollowMode(true)
                is StateFinish -> resetMap()
            }
        }
    }

    /**
     * Shown only for a positive resource id, with the second value as its format argument.
     */
    override fun showCompoundMessage(messagePair: Pair<Int, String>) {
        context?.run {
            if (messagePair.first > 0)
                Toast.makeText(this, getString(messagePair.first, messagePair.second), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Null when there is no context or the app-specific external files directory is unavailable.
     */
    override fun getExternalStoragePath(): String? =
        context?.getExternalFilesDir(null)?.absolutePath?.let { "$it/IndoorTrainingExport" }

}
