/*
 * Shows the user's indoor map and level droplist, and passes every user action on to the feature's
 * userPresenter. The view is bound to the presenter in onResume and unbound in onPause, and in
 * between the presenter drives the screen through toggleProgress, enableTraining and handleIntent.
 * Pan and zoom events go from the map view through MapStateChangeListener to onMapStateChanged.
 * The trainingEnabled flag links enableTraining to onPrepareOptionsMenu, since
 * invalidateOptionsMenu makes the menu be prepared again.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import android.content.res.Configuration
import android.graphics.Point
import android.graphics.PointF
import android.os.Bundle
import android.view.Display
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.norvivex.flex.R
import com.norvivex.flex.features.IFragment
import com.norvivex.flex.features.indoor.IndoorFeature
import com.norvivex.flex.features.indoor.common_entities.LocationWithLevel
import com.norvivex.flex.features.indoor.common_entities.SimplePoint
import com.norvivex.flex.features.indoor.presentation.RequestGPSDialog
import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorUserFragment
import com.norvivex.flex.features.indoor.presentation.ui_blocks.IndoorFragment
import com.norvivex.flex.features.indoor.presentation.ui_blocks.MapView
import android.content.Intent

class UserFragment : IndoorFragment<UserDroplist>(), IIndoorUserFragment, IFragment {

    override fun getArgs(): Bundle = Bundle()

    // ToDo: visibility control
    var trainingEnabled = true

    /**
     * Without setHasOptionsMenu(true), onCreateOptionsMenu and onPrepareOptionsMenu would not be
     * called for this fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_indoor_user, container, false)
    }

    override fun getClazz(): String = "UserFragment"

    override fun fullScreen(): Boolean = false

    override fun isSidePttMode(): Boolean = true

    /**
     * Only a GPS turn-off shows the dialog, and cancelling it acts as a Back press. When
     * fragmentManager is null, the elvis return leaves gpsChanged before show, so no dialog
     * appears.
     */
    override fun gpsChanged(isTurned: Boolean) {
        if (!isTurned) {
            RequestGPSDialog(object:RequestGPSDialog.OnRequestDialogClickListener {
                override fun onCancelClick() {
                    activity?.onBackPressed()
                }
            }).show(fragmentManager ?: return, RequestGPSDialog::class.java.name)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<MapView>(R.id.indoorMapView)?.run {
            setOnStateChangedListener(MapStateChangeListener())
            setMinimumScaleType(3)
            // PAN_LIMIT_INSIDE keeps the image edges inside the view while panning, and a double
            // tap zooms to 10, half of the maximum scale.
            setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_INSIDE)
            maxScale = 20.0f
            setDoubleTapZoomScale(10.0f)
        }

        requireView().findViewById<UserDroplist>(R.id.indoorUserDroplist)?.run {
            toggleViewMode(true)
        }

        // The levels list starts with the single placeholder item until real levels replace it.
        addNoLevelsText()

        // In landscape, the droplist width becomes half the display width, so a 1920 px wide
        // display gives 960 px. In portrait, or when there is no display, the layout width is left
        // as it is.
        val display: Display? = activity?.windowManager?.defaultDisplay
        val size = Point()
        display?.run {
            getSize(size)
            val width: Int = size.x
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val params: ConstraintLayout.LayoutParams =
                    (requireView().findViewById<UserDroplist>(R.id.indoorUserDroplist).layoutParams) as ConstraintLayout.LayoutParams
                params.width = width / 2
                requireView().findViewById<UserDroplist>(R.id.indoorUserDroplist).layoutParams = params
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.feature_indoor_user, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onResume() {
        super.onResume()
        // The listener is set on every resume so that it calls the presenter obtained in this use
        // block.
        featureHelper.use { feature ->
            feature.userPresenter.bindView(this, requireView().findViewById(R.id.indoorUserDroplist))

            requireView().findViewById<ImageButton>(R.id.indoorFabCenterMap)?.run {
                setOnClickListener {
                    feature.userPresenter.onFabCenterClick()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Unbinding here pairs with the bindView in onResume, so the presenter does not keep this
        // view while it is paused.
        featureHelper.use {
            it.userPresenter.unbindView(this)
        }
    }

    @Suppress("RedundantModalityModifier")
    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.action_ind_refresh -> {
                featureHelper.use {
                    it.userPresenter.onRefreshMapAndData()
                }
            }
            R.id.action_indoor_training -> {
                featureHelper.use {
                    it.userPresenter.onTrainModeClick()
                }
            }
        }
        return true
    }

    /**
     * Fills the levels list with a single "no levels" placeholder item.
     */
    private fun addNoLevelsText() {
        setLevelsList(listOf(LocationWithLevel.getNoLevelsStubItem(context?.applicationContext)))
    }

    override fun onMapLoadingFailed() {
        featureHelper.use { it.userPresenter.omMapFileSelectFail() }
    }

    override fun handleIntent(intent: Intent) {
        startActivity(intent)
    }

    /**
     * requireView throws IllegalStateException if the view is not created yet or is already
     * destroyed, and so does getDropListInstance.
     */
    override fun getMapViewInstance(): MapView? = requireView().findViewById(R.id.indoorMapView)

    override fun getDropListInstance(): UserDroplist? = requireView().findViewById(R.id.indoorUserDroplist)

    override fun toggleProgress(show: Boolean) {
        requireView().findViewById<ProgressBar>(R.id.indoorMapRefreshProgress)?.run {
            visibility = if (show) { View.VISIBLE } else { View.GONE }
        }
    }

    override fun enableTraining(enable: Boolean) {
        // The flag is only read in onPrepareOptionsMenu, so the menu has to be invalidated for the
        // change to show.
        trainingEnabled = enable
        // trigger options menu repopulation
        activity?.invalidateOptionsMenu()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The safe call skips the step when the inflated menu has no training item.
        menu.findItem(R.id.action_indoor_training)?.isVisible = trainingEnabled
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Each event reports one field and leaves the other null: a centre of (120.5, 40.0) sends
     * (null, SimplePoint(120.5, 40.0)), and a scale of 2.0 sends (2.0, null). A null centre sends
     * nothing.
     */
    inner class MapStateChangeListener : SubsamplingScaleImageView.OnStateChangedListener {
        override fun onCenterChanged(newCenter: PointF?, origin: Int) {
            featureHelper.use { feature: IndoorFeature ->
                if (newCenter != null) {
                    val userPoint = SimplePoint(newCenter.x, newCenter.y)
                    feature.userPresenter.onMapStateChanged(null, userPoint)
                }
            }
        }

        override fun onScaleChanged(newScale: Float, origin: Int) {
          featureHelper.use { it.userPresenter.onMapStateChanged(newScale, null) }
        }
    }
}
