/*
 * Keeps an in-memory map of waypoints keyed by id and mirrors each change onto a WaypointDrawer
 * once bind has supplied a map view. The map is filled from a gateway list request and kept
 * current by update and delete event streams. Dialog state lives in a BehaviorSubject holding one
 * WaypointFragmentContent: waypointDialogStart stores the tapped point there, waypointCreate
 * builds the request from it, and bindView pushes each change to the create fragment. Network work
 * runs on the io scheduler and results are applied on the Android main thread. disposer and
 * bindToViewLifecycle are reached through the IPresenter delegation to presenter.
 */
package com.norvivex.flex.features.osm.map.waypoint

import android.annotation.SuppressLint

import com.norvivex.connectiongateway.ConnectionGatewayManager
import com.norvivex.connectiongateway.retrofit.beans.Waypoint
import com.norvivex.flex.features.osm.IMapFragment
import com.norvivex.flex.features.osm.MapPresenter
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.IPresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

class WaypointPresenter(val presenter: MapPresenter) :
        IPresenter by presenter {

    /**
     * Keyed by Waypoint.id, so an incoming waypoint with an id already present replaces the stored
     * one.
     */
    private var mWaypoints = ConcurrentHashMap<Int, Waypoint>()

    private val gatewayHelper = GatewayHelper()

    /**
     * Null until bind runs; every redraw step is skipped while null, but mWaypoints still changes,
     * so bind can later draw what has accumulated.
     */
    private var waypointDrawer: WaypointDrawer? = null

    val contentSubject = BehaviorSubject.createDefault(WaypointFragmentContent())

    var content: WaypointFragmentContent
        get() = contentSubject.value!!
        set(value) {
            contentSubject.onNext(value)
        }

    fun waypointDialogStart(geoPoint: GeoPoint) {
        // The same content object is mutated and emitted again, so subscribers receive the same
        // reference rather than a new value.
        val c = contentSubject.value!!
        c.geoPoint = geoPoint
        contentSubject.onNext(c)

        presenter.waypointDialogStart()
    }

    fun waypointDialogFinish() {
        presenter.waypointDialogFinish()
    }

    fun waypointCreate() {
        val data = contentSubject.value!!

        val waypoint = Waypoint(
                data.title,
                data.description,
                data.color,
                Waypoint.LatLng(data.geoPoint.latitude, data.geoPoint.longitude))

        // Assigning disposer replaces whatever disposable it held; the waypoint is only stored and
        // redrawn after createWaypoint emits.
        disposer = gatewayHelper.wt()
                .subscribeOn(Schedulers.io())
                .switchMap { it.mapRequests.createWaypoint(waypoint) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Stored under the id of the locally built waypoint, not under anything taken
                    // from the response.
                    mWaypoints[waypoint.id] = waypoint
                    if (waypointDrawer != null) {
                        waypointDrawer!!.updateWaypoints(mWaypoints.values.toList())
                    }
                }, { CrashSilentHandler(it) })

        // The dialog closes straight away, before the create request has finished.
        waypointDialogFinish()
    }

    fun bind(mapView: MapView) {
        waypointDrawer = WaypointDrawer(mapView)
        // Copies waypoints loaded before bind so the new drawer starts with all of them.
        val waypoints = ArrayList<Waypoint>()
        for (entry in mWaypoints.entries) {
            waypoints.add(entry.value)
        }
        waypointDrawer?.updateWaypoints(waypoints)
    }

    fun bindView(view: IWaypointCreateFragment) {
        contentSubject.compose(bindToViewLifecycle<WaypointFragmentContent>(view))
                .subscribe({ content ->
                    view.setContent(content)
                }, {})
    }

    /**
     * The three subscriptions are not kept; their lifetime is tied to the view through
     * bindToViewLifecycle.
     */
    @SuppressLint("CheckResult")
    fun loadWaypoints(view: IMapFragment) {
        gatewayHelper.wt()
                .subscribeOn(Schedulers.io())
                .compose(bindToViewLifecycle<ConnectionGatewayManager>(view))
                .flatMap { it.mapRequests.waypoints() }
                .map { resp -> resp.body()!!.waypoints }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    val removed = mWaypoints.keys.filter { id -> list.none { it.id == id } }
                    // The removed ids must be computed before clearing: with known ids {1, 2, 3}
                    // and a fresh list holding 2 and 3, removed is [1], which is erased from the
                    // drawer before the list is redrawn.
                    mWaypoints.clear()
                    list.forEach { mWaypoints[it.id] = it }
                    waypointDrawer?.deleteWaypoints(removed)
                    waypointDrawer?.updateWaypoints(list)
                }, { CrashSilentHandler(it) })

        gatewayHelper.wt()
                .subscribeOn(Schedulers.io())
                .compose(bindToViewLifecycle<ConnectionGatewayManager>(view))
                .flatMap { it.eventsRepository.getWaypointUpdate() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    list.forEach { mWaypoints[it.id] = it }
                    // Only the waypoints in this event are redrawn, not the whole map.
                    waypointDrawer?.updateWaypoints(list)
                }, { CrashSilentHandler(it) })

        gatewayHelper.wt()
                .subscribeOn(Schedulers.io())
                .compose(bindToViewLifecycle<ConnectionGatewayManager>(view))
                .flatMap { it.eventsRepository.getWaypointDelete() }
                .map { list -> list.map { it.id } }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    list.forEach { mWaypoints.remove(it) }
                    // The ids come from mapping each delete event object to its id.
                    waypointDrawer?.deleteWaypoints(list)
                }, { CrashSilentHandler(it) })
    }
}
