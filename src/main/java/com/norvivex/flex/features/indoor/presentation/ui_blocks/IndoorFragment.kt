/*
 * Base fragment for an indoor map screen. Subclasses supply a map view and a level drop list in
 * onViewCreated. The IIndoorFragment calls then forward image loading, markers, clearing and
 * camera moves to that view when it is this package's MapView, and pass level data to the drop
 * list. Image loading runs through an Rx subscription held in mCompositeDisposable, which onPause
 * clears. Calls that reach the map first check the view's type, so they do nothing before
 * onViewCreated or when the view is of another type.
 */
package com.norvivex.flex.features.indoor.presentation.ui_blocks

import android.graphics.PointF
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import com.davemorrissey.labs.subscaleview.ImageSource
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.indoor.IndoorFeature
import com.norvivex.flex.features.indoor.common_entities.LocationWithLevel
import com.norvivex.flex.features.indoor.common_entities.SimplePoint
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorFragment
import com.norvivex.flex.features.indoor.presentation.ui_blocks.view_panel.IndoorDropList
import com.norvivex.flex.utils.CrashSilentHandler
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

abstract class IndoorFragment<DROP_LIST: IndoorDropList>: Fragment(), IIndoorFragment {

    companion object {
        /**
         * Minimum gap in milliseconds between accepted menu item clicks; see
         * onOptionsItemSelected.
         */
        private const val MENU_CLICK_TIMEOUT = 500
    }

    protected val mCompositeDisposable = CompositeDisposable()
    val featureHelper = FeatureHelper(IndoorFeature::class.java)
    /**
     * Time of the last accepted menu click; its start value of zero lets the first click through.
     */
    private var lastMenuClickTime = 0L

    protected var mapView: View? = null
    var dropList: DROP_LIST? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both views are fetched only here, so IIndoorFragment calls made earlier find null fields
        // and do nothing.
        dropList = getDropListInstance()
        mapView = getMapViewInstance()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // A click within 500 ms of the last accepted one returns false and leaves the timestamp
        // unchanged; for example, clicks at 1000, 1300 and 1600 ms give true, false, true.
        return if (System.currentTimeMillis() - lastMenuClickTime < MENU_CLICK_TIMEOUT) {
            false
        } else {
            lastMenuClickTime = System.currentTimeMillis()
            true
        }
    }

    abstract fun getDropListInstance(): DROP_LIST?
    abstract fun getMapViewInstance(): View?

    // IIndoorFragment
    override fun setMapFile(fileUri: String) {
        try {
            if (mapView != null && mapView is MapView) {
                // just(0) only carries the work across the schedulers; setImage itself runs on the
                // main thread, and stream errors go to CrashSilentHandler.
                val sub = Observable.just(0)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            (mapView as MapView).setImage(ImageSource.uri(fileUri))
                        }, {
                            CrashSilentHandler(it)
                        })
                // Held so that onPause can cancel a load that has not yet reached the main thread.
                mCompositeDisposable.add(sub)
            } else if (mapView != null && mapView is com.prisaza.dm.android.mapsdk.MapView) {
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Exceptions thrown while building the subscription are reported to the subclass;
            // errors inside the stream go to the error callback above instead.
            onMapLoadingFailed()
        }
    }

    abstract fun onMapLoadingFailed()

    override fun toggleUiVisibility(show: Boolean) {
        // GONE rather than INVISIBLE, so hidden views also stop taking layout space.
        val visibility = if (show) View.VISIBLE else View.GONE
        mapView?.visibility = visibility
        dropList?.visibility = visibility
    }

    override fun setMarker(marker: DrawMarker) {
        if (mapView != null && mapView is MapView) {
            (mapView as MapView).setMarker(marker)
        }
    }

    override fun setMarkers(markers: Collection<DrawMarker>) {
        if (mapView != null && mapView is MapView) {
            (mapView as MapView).setMarkers(markers)
        }
    }

    override fun clearMap() {
        if (mapView != null && mapView is MapView) {
            (mapView as MapView).clearMap()
        }
    }

    override fun setScaleCenterState(scaleReg: Float, centerReq: SimplePoint) {
        val point = PointF(centerReq.x, centerReq.y)
        if (mapView != null && mapView is MapView) {
            // Starts an animation only when the scale or the center differs from the current
            // state, so a repeated identical request does not restart it.
            if (((mapView as MapView).scale != scaleReg) ||
                    ((mapView as MapView).center != point)) {
                (mapView as MapView).scaleAndCenterWhenReady(scaleReg, point)
            }
        }
    }

    override fun onPause() {
        // clear() rather than dispose() keeps the container usable when the fragment resumes and
        // loads again.
        mCompositeDisposable.clear()
        super.onPause()
    }

    override fun setLevelsList(data: Collection<LocationWithLevel>) {
        // An empty level list also removes all markers from the map.
        if (data.isEmpty()) clearMap()
        dropList?.setData(data)
    }
}
