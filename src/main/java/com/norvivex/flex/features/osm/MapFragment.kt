/*
 * Shows an osmdroid MapView screen and connects it to the OSM feature's map presenter. onCreate
 * registers the tile sources and loads settings. onViewCreated then sets zoom and center from
 * default shared preferences or from the argument bundle (a user id or a marker), binds the view
 * to the presenter and wires the hold-to-zoom buttons. The presenter calls back through
 * IMapFragment methods such as updateZoomMap, centerMap and waypointDialogVisible, and marker taps
 * reach it through MarkerCallback. onPause writes the center and zoom back to preferences for the
 * next initMapView, and onDestroyView unbinds from the presenter.
 */
package com.norvivex.flex.features.osm

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat

import com.norvivex.connectiongateway.retrofit.beans.GuardTour
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.app.NorvivexTypeface
import com.norvivex.flex.app.main.view.BaseFragment
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.OnActionCallback
import com.norvivex.flex.features.osm.map.constants.LocalTileSource
import com.norvivex.flex.features.osm.map.constants.OpenStreetMapConstants
import com.norvivex.flex.features.osm.map.user.UsersOverlaysController
import com.norvivex.flex.features.osm.map.waypoint.WaypointCreateFragment
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.utils.errors.BaseBusinessThrowable
import com.norvivex.flex.utils.runOnMainThread

import org.osmdroid.api.IGeoPoint
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.util.CloudmadeUtil
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class MapFragment : BaseFragment(), IMapFragment, OpenStreetMapConstants {

    /**
     * Created in onCreate, recreated in initMapView if null and cleared in onPause; initMapView
     * reads it to choose between local tiles and Mapnik.
     */
    var settings: Settings? = null
    private var mPrefs: SharedPreferences? = null
    /**
     * The only assignment here is in centerMap, whose parameter of the same name shadows this
     * field.
     */
    private var mPoint: IGeoPoint? = null

    private val osmFeature = FeatureHelper(OsmFeature::class.java)

    /**
     * Written by the zoom buttons' touch listener and read by updateZoomMap; zoomDirection is 1
     * for zoom in and -1 for zoom out.
     */
    private var isZooming = false
    private var zoomDirection = 1

    /**
     * Each call made while a zoom button is held zooms one level, animated over 500 ms; calls made
     * while no button is held do nothing, so repeated calls give continuous zoom.
     */
    override fun updateZoomMap() {
        if (isZooming) {
            if (zoomDirection > 0) {
                requireView().findViewById<MapView>(R.id.mapView).controller.zoomIn(500L)
            } else {
                requireView().findViewById<MapView>(R.id.mapView).controller.zoomOut(500L)
            }
        }
    }

    override fun showIncorrectGpsMessage() {
        // The context is captured first so a detached fragment shows nothing, and the toast is
        // posted to the main thread so callers on other threads can use it.
        context?.let { context ->
            runOnMainThread {
                Toast.makeText(context, getString(R.string.calibrate_gps), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * LocalTileSource is registered here, before any view exists, so initMapView can look it up by
     * class name; a Cloudmade key is fetched only when none is stored yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let { context ->
            LocalTileSource.setLocalHost(context)
            TileSourceFactory.addTileSource(LocalTileSource())
            settings = Settings(context)
            if (CloudmadeUtil.getCloudmadeKey().isEmpty()) {
                CloudmadeUtil.retrieveCloudmadeKey(context.applicationContext)
            }
        }
    }

    override fun getArgs(): Bundle = Bundle()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        // The waypoint form lives in frameDialog; waypointDialogVisible later shows or hides that
        // container.
        fragmentManager?.beginTransaction()
            ?.replace(R.id.frameDialog, WaypointCreateFragment())
            ?.commit()
        // Runs before bindView so the presenter receives a map that is already zoomed and
        // centered.
        initMapView()
        osmFeature.use { feature ->
            feature.mapPresenter.bindView(
                this@MapFragment,
                requireView().findViewById(R.id.mapView),
                arguments,
                MarkerCallback()
            )
        }
        setZoomButtonsListener()
        setHardwareAccelerationOff()
    }

    private fun initUi() {
        val view = requireView().findViewById<TextView>(R.id.osmAttribution)
        view.setTypeface(NorvivexTypeface.REGULAR)
    }

    private fun initMapView() {
        var zoomLevel: Double
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context?.applicationContext)
        if (settings == null) settings = context?.let { Settings(it) }
        requireView().findViewById<MapView>(R.id.mapView)?.apply {
            setMinZoomLevel(3.0)
            // The maximum zoom comes from "zoom_level", defaulting to 18, so with nothing stored
            // the range is 3 to 18; the exception fires only when mPrefs is null.
            zoomLevel =
                mPrefs?.getInt("zoom_level", 18)?.toDouble()
                    ?: throw NullPointerException()
            setMaxZoomLevel(zoomLevel)
            setTilesScaledToDpi(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            var startPoint = GeoPoint(0.0, 0.0)
            // With an "actorId" argument the map starts on that user's position, or at 0,0 if the
            // user or position is unknown; otherwise it starts at the center saved by onPause,
            // defaulting to 0,0.
            if (arguments?.containsKey("actorId") == true) {
                val user = ServiceManagers.get(UserManager::class.java)?.getUser(
                    arguments!!.getInt(
                        "actorId"
                    )
                )
                if (user?.geoPoint != null) {
                    startPoint =
                        GeoPoint(user.geoPoint!!.latitude, user.geoPoint!!.longitude)
                }
            } else {
                mPrefs?.apply {
                    startPoint = GeoPoint(
                        getFloat("centerX", 0f).toDouble(),
                        getFloat("centerY", 0f).toDouble()
                    )
                }
            }
            mPrefs?.apply {
                // The saved zoom defaults to 15 when nothing has been stored.
                controller?.setZoom(getInt("selected_zoomlevel", 15).toDouble())
                requireView().findViewById<MapView>(R.id.mapView)?.minZoomLevel =
                    minZoomLevel
                requireView().findViewById<MapView>(R.id.mapView)?.maxZoomLevel =
                    maxZoomLevel
            }
            controller?.setCenter(startPoint)
            // getTileSource throws IllegalArgumentException for a name that is not registered;
            // that exception is swallowed and the map keeps its current source, but the
            // NullPointerException for missing settings is not caught.
            try {
                if (settings != null) {
                    if (settings!!.getUseLocalTiles()) {
                        setTileSource(TileSourceFactory.getTileSource(LocalTileSource::class.java.name))
                    } else {
                        setTileSource(TileSourceFactory.getTileSource(TileSourceFactory.MAPNIK.name()))
                    }
                } else {
                    throw NullPointerException()
                }
            } catch (iae: IllegalArgumentException) {
            }
        }
        requireView().findViewById<MapView>(R.id.mapView)
            .setMultiTouchControls(true)
        // A "marker" argument recenters the map on its lat/lon, overriding the start point chosen
        // above; Bundle.getDouble gives 0.0 for a missing key.
        arguments?.apply {
            if (containsKey("marker")) {
                if (requireView().findViewById<MapView>(R.id.mapView) != null) {
                    val marker = Marker(requireView().findViewById(R.id.mapView))
                    // Removing the info window stops a tap on the marker from opening a bubble.
                    marker.infoWindow = null
                    marker.position = GeoPoint(getDouble("lat"), getDouble("lon"))
                    val startPoint = marker.position
                    requireView().findViewById<MapView>(R.id.mapView)?.let {
                        it.controller?.setCenter(startPoint)
                    }
                    // The anchor at the bottom center puts the tip of the icon on the position.
                    marker.setAnchor(.5f, 1f)
                    requireView().findViewById<MapView>(R.id.mapView)?.overlays?.add(marker)
                    // The "marker" value is used as a drawable resource id, as written by
                    // createMarkerArguments.
                    marker.icon = context?.let { context ->
                        ContextCompat.getDrawable(context, getInt("marker"))
                    }
                }
            }
        }
    }

    private fun setZoomButtonsListener() {
        // Holding a zoom button keeps zooming in its direction until released
        val touchListener = View.OnTouchListener { v, event ->
            val eventId = v?.id
            // A touch on any other view keeps the previous direction.
            if (eventId == requireView().findViewById<AppCompatImageButton>(R.id.zoom_in).id) {
                zoomDirection = 1
            } else if (eventId == requireView().findViewById<AppCompatImageButton>(R.id.zoom_out).id) {
                zoomDirection = -1
            }
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> isZooming = true
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP -> isZooming = false
            }
            // performClick keeps click accessibility events working, and returning true consumes
            // the touch so both DOWN and UP reach this listener.
            v?.performClick()
            true
        }
        requireView().findViewById<AppCompatImageButton>(R.id.zoom_in)
            .setOnTouchListener(touchListener)
        requireView().findViewById<AppCompatImageButton>(R.id.zoom_out)
            .setOnTouchListener(touchListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        mPrefs = null
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.mapView)?.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        osmFeature.use {
            it.mapPresenter.unbindView(this@MapFragment)
        }
    }

    /**
     * Saves state before the map pauses. centerX holds latitude and centerY longitude, matching
     * how initMapView reads them back. The zoom is truncated, so 15.7 is stored as 15. apply()
     * writes asynchronously.
     */
    override fun onPause() {
        requireView().findViewById<MapView>(R.id.mapView)?.onPause()
        mPrefs?.apply {
            if (requireView().findViewById<MapView?>(R.id.mapView) != null) {
                val editor = edit()
                editor.putString(
                    "tilesource",
                    requireView().findViewById<MapView>(R.id.mapView)?.tileProvider?.tileSource?.name()
                        ?: ""
                )
                requireView().findViewById<MapView>(R.id.mapView)?.mapCenter?.apply {
                    editor.putFloat("centerX", latitude.toFloat())
                    editor.putFloat("centerY", longitude.toFloat())
                }
                editor.putInt(
                    "selected_zoomlevel",
                    requireView().findViewById<MapView>(R.id.mapView).zoomLevelDouble.toInt()
                )
                editor.apply()
            }
        }
        settings?.apply {
            // Dropped on pause; initMapView creates a new Settings when it next runs and finds
            // none.
            settings = null
        }
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.feature_osm, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        osmFeature.use { feature -> feature.mapPresenter.onPrepareOptionsMenu(menu) }
    }

    /**
     * Every item is passed to the presenter and reported as handled, whatever the presenter does
     * with it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        osmFeature.use { it.mapPresenter.onItemMenuSelected(item) }
        return true
    }

    override fun getClazz(): String = "MapFragment"

    /**
     * The animation starts after a 200 ms delay. The view is looked up when the delayed task runs,
     * so nothing happens if the view has been destroyed by then.
     */
    override fun centerMap(mPoint: IGeoPoint?) {
        if (mPoint == null) return
        Handler().postDelayed({
            view?.findViewById<MapView>(R.id.mapView)?.controller?.animateTo(mPoint)
        }, 200)
        this.mPoint = null
    }

    /**
     * Null when the hosting activity does not implement OnActionCallback.
     */
    override val onActionCallback: OnActionCallback?
        get() = activity as? OnActionCallback

    override fun updateUI() {
        // Rebuilds the options menu, which calls onPrepareOptionsMenu and lets the presenter
        // update the items.
        activity?.invalidateOptionsMenu()
    }

    override fun isSidePttMode(): Boolean = true

    override fun fullScreen(): Boolean = false

    override fun onError(error: BaseBusinessThrowable) {
    }

    fun setHardwareAccelerationOff() {
        // Switches the map to a software layer.
        requireView().findViewById<MapView>(R.id.mapView)?.apply {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }

    override fun waypointDialogVisible(it: Boolean?) {
        // Any value other than true, including null, hides the waypoint container.
        requireView().findViewById<FrameLayout?>(R.id.frameDialog)?.setVisibility(if (it == true) View.VISIBLE else View.GONE)
    }

    override fun showGuardTour(guardTour: GuardTour) {
        osmFeature.use { it.mapPresenter.showGuardTour(guardTour) }
    }

    companion object {
        /**
         * Builds the bundle that makes initMapView start on the given user's position.
         */
        fun createUserArguments(userId: Int): Bundle {
            val bundle = Bundle()
            bundle.putInt("actorId", userId)
            return bundle
        }

        /**
         * Builds the bundle that makes initMapView add a marker with drawable res at lat/lon and
         * center the map there.
         */
        fun createMarkerArguments(res: Int, lat: Double, lon: Double): Bundle {
            val bundle = Bundle()
            bundle.apply {
                putInt("marker", res)
                putDouble("lat", lat)
                putDouble("lon", lon)
            }
            return bundle
        }
    }

    /**
     * Passed to the presenter in bindView; it forwards taps on user markers and on empty map areas
     * back to the presenter.
     */
    inner class MarkerCallback : UsersOverlaysController.MarkerActionCallback {

        override fun onMarkerTap(userId: Int) {
            osmFeature.use { feature -> feature.mapPresenter.onMarkerTap(userId) }
        }

        override fun onEmptyTap() {
            osmFeature.use { feature -> feature.mapPresenter.onEmptyTap() }
        }
    }
}
