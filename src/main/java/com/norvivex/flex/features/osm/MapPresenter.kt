/*
 * Drives a map screen: it turns location fixes, user list changes and menu choices into actions on
 * the map fragment and its overlays for users, geozones and guard tours. Actions for the view are
 * pushed as lambdas into a PublishSubject, which `bindView` subscribes to on the main thread.
 * Events sent while no subscription is active are dropped, because a PublishSubject does not
 * replay. `bindView` creates the overlay controller and the zone and tour drawers, so menu toggles
 * only draw after it has run. The focused user (`mUser`) and focused point (`mGeoPoint`) decide
 * centering, menu item visibility and the title.
 */
package com.norvivex.flex.features.osm

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.norvivex.connectiongateway.retrofit.beans.GuardTour
import com.norvivex.flex.R
import com.norvivex.flex.app.StaticNorvivexTitle
import com.norvivex.flex.features.FeatureActionMode
import com.norvivex.flex.features.OnActionCallback
import com.norvivex.flex.features.guard_tour.GuardTourFeature
import com.norvivex.flex.features.osm.map.GuardTourDrawer
import com.norvivex.flex.features.osm.map.user.UserPresenter
import com.norvivex.flex.features.osm.map.user.UsersOverlaysController
import com.norvivex.flex.features.osm.map.user.UsersPresenterListener
import com.norvivex.flex.features.osm.map.waypoint.WaypointPresenter
import com.norvivex.flex.features.osm.map.zones.ZoneDrawer
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.rest.helpers.GatewayHelper
import com.norvivex.flex.service.managers.connection.rest.helpers.MaptoolHelper
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.GeoPoint
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Presenter
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import org.osmdroid.views.MapView

class MapPresenter : Presenter(), UsersPresenterListener {

    private val mUserPresenter = UserPresenter(this)
    private val mUserManager: UserManager? = ServiceManagers.get(UserManager::class.java)

    val waypointPresenter = WaypointPresenter(this)

    /**
     * User chosen for focus, from the screen arguments or `selectUserAndShowOnMap`; it is separate
     * from `mSelectedUser`, the marker picked for the action mode.
     */
    private var mUser: com.norvivex.flex.service.model.User? = null
    private var mSelectedUser: com.norvivex.flex.service.model.User? = null
    /**
     * Focused point in integer microdegrees; when set, it enables the "show object on map" item
     * and stops `centerSelectedUser` from recentering.
     */
    private var mGeoPoint: GeoPoint? = null

    private var mActionMode: FeatureActionMode? = null
    private var mCallback: OnActionCallback? = null

    /**
     * Queue of view actions; each emitted lambda is run against the bound fragment on the main
     * thread.
     */
    private val viewSubject = PublishSubject.create<(IMapFragment) -> Unit>()
    /**
     * Cold interval that ticks every 600 ms once subscribed; `bindView` uses it to refresh the
     * zoom display.
     */
    private val zoomTimerObservable = Observable.interval(600L,
            TimeUnit.MILLISECONDS)

    private lateinit var userLocationObserver: UserLocationObserver
    /**
     * Holds the waypoint dialog state, starting false; a new subscriber gets the latest value at
     * once, so a rebound view restores the dialog visibility.
     */
    private val dialogOpen = BehaviorSubject.createDefault(false)


    private var usersOverlaysController: UsersOverlaysController? = null

    private var geoZonesShown = false
    private var guardToursShown = false
    var isMapOpened: Boolean = false
        private set

    private val mapToolHelper = MaptoolHelper()
    private val gatewayHelper = GatewayHelper()

    private var guardTourDrawer: GuardTourDrawer? = null
    private var zoneDrawer: ZoneDrawer? = null
    private var zonesDisposable: Disposable? = null
    private var navigationMode = false

    private var selectedColor: Int = 0
    private var notSelectedColor: Int = 0
    private var showOnlyState: Boolean = false

    private var mapViewInvalidator = BehaviorSubject.createDefault(false)

    @SuppressLint("CheckResult")
    fun initDefaultUserGps(ctx: Context) {
        // Every fix overwrites the current user's point, converted to integer microdegrees, e.g.
        // latitude 55.751244 × 1E6 = 55751244. The map is then centered on the fix whatever
        // `navigationMode` is, and the current user's marker is updated.
        userLocationObserver = UserLocationObserver(ctx)
        userLocationObserver.locationSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _geoPoint ->
                    mUserManager?.currentUser?.apply {
                        this.geoPoint = GeoPoint(
                                (_geoPoint.latitude * 1E6).toInt(),
                                (_geoPoint.longitude * 1E6).toInt())
                    }
                    viewSubject.onNext { it.centerMap(_geoPoint) }
                    usersOverlaysController?.updateCurrentUser(mUserManager?.currentUser)
                }, { CrashSilentHandler(it) })
    }

    override fun onCurrentUserUpdate(user: com.norvivex.flex.service.model.User, userIconCondition: UserPresenter.UserIconCondition) {
        // Follows the current user only in navigation mode and only when the focused user is the
        // current one.
        if (mUser != null && navigationMode && user.geoPoint != null && mUser!!.isCurrent)
            viewSubject.onNext { it.centerMap(user.geoPoint) }
        usersOverlaysController?.updateCurrentUser(user, userIconCondition)
    }

    override fun onUserUpdate(user: com.norvivex.flex.service.model.User?, userIconCondition: UserPresenter.UserIconCondition?) {
        // Follows another user in navigation mode only when its id matches the focused user's id.
        if (mUser != null && user != null && navigationMode && user.geoPoint != null && this.mUser!!.id == user.id)
            viewSubject.onNext { it.centerMap(user.geoPoint) }
        usersOverlaysController?.updateUser(user, userIconCondition)
    }

    override fun onUserAdd(user: com.norvivex.flex.service.model.User?, userIconCondition: UserPresenter.UserIconCondition) {
        usersOverlaysController?.addUser(user, userIconCondition)
    }

    override fun onUserRemove(user: com.norvivex.flex.service.model.User?, userIconCondition: UserPresenter.UserIconCondition) {
        usersOverlaysController?.removeUser(user)
    }

    override fun onGpsIncorrectData() {
        viewSubject.onNext { it.showIncorrectGpsMessage() }
    }

    @SuppressLint("CheckResult")
    fun bindView(view: MapFragment, mapView: MapView?, args: Bundle?, markerCallback: MapFragment.MarkerCallback) {
        // The overlay controller is created first; user callbacks that arrive while it is null are
        // ignored by the safe calls.
        bindUsersOverlaysController(view.context, mapView, markerCallback)
        mUserPresenter.bind(view)

        if (mapView != null) {
            waypointPresenter.bind(mapView)
        }
        view.onActionCallback?.apply { addActionCallback(this) }

        // This subscription runs the queued view lambdas against this fragment.
        viewSubject.compose(bindToViewLifecycle(view))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ it(view) }, { CrashSilentHandler(it) })

        zoomTimerObservable.observeOn(AndroidSchedulers.mainThread())
                .compose(bindToViewLifecycle(view))
                .subscribe({ view.updateZoomMap() }, { CrashSilentHandler(it) })

        dialogOpen.compose(bindToViewLifecycle(view))
                .subscribe({ view.waypointDialogVisible(it) }, { it.printStackTrace() })

        // Without a MapView the drawers stay null, so zone and guard tour toggles change only the
        // flags.
        if (mapView != null) {
            guardTourDrawer = GuardTourDrawer(mapView)
            zoneDrawer = ZoneDrawer(mapView)
        }
        // Arguments decide the initial focus and centering; see `setSelectedUser`.
        if (args != null) {
            setSelectedUser(args)
        }
        waypointPresenter.loadWaypoints(view)
        isMapOpened = true
    }

    private fun bindUsersOverlaysController(context: Context?, mapView: MapView?, markerCallback: MapFragment.MarkerCallback) {
        if (mapView != null && context != null) {
            // If the pin drawable cannot be loaded, no controller is created and every later user
            // overlay call does nothing.
            ContextCompat.getDrawable(context, R.drawable.ic_pin_user)?.apply {
                usersOverlaysController = UsersOverlaysController(mapView, this, context)
            }
        }

        usersOverlaysController?.setMarkerActionCallback(markerCallback)

        // Tints for checked and unchecked menu icons; both stay 0 when there is no context.
        if (context != null && context.resources != null) {
            selectedColor = ContextCompat.getColor(context, R.color.green_3)
            notSelectedColor = ContextCompat.getColor(context, R.color.green_5)
        }

        mapView?.overlays
                ?.add(usersOverlaysController)
    }

    private fun addActionCallback(callback: OnActionCallback) {
        try {
            mCallback = callback
            // The callback must also be an AppCompatActivity; a failed cast is rethrown with an
            // explanatory message. Closing the action mode clears the tapped user.
            mActionMode = FeatureActionMode(mCallback as AppCompatActivity, callback, object : FeatureActionMode.OnCloseListener {
                override fun onClose() {
                    mSelectedUser = null
                }
            })
        } catch (e: ClassCastException) {
            throw ClassCastException("callback must implement OnActionCallback and AppCompatActivity")
        }

    }

    override fun unbindView(view: Any) {
        super.unbindView(view)
        if (view is IMapFragment) {
            isMapOpened = false
            mUserPresenter.unbindView(view)
            // Removes this presenter from the gateway's SSE filter set.
            gatewayHelper.sseFilter { it.removeAll(this) }
            mapToolHelper.pause()
            // Disposing stops a pending zone load and its 5 s retries after the view is gone.
            zonesDisposable?.dispose()
            zonesDisposable = null
            usersOverlaysController?.setMarkerActionCallback(null)
            mActionMode?.release()
            mActionMode = null
            mCallback = null
        }
    }

    /**
     * A null tour is ignored; otherwise the view is asked to show it.
     */
    fun setGuardTour(guardTour: GuardTour?) {
        if (guardTour != null) {
            viewSubject.onNext { it.showGuardTour(guardTour) }
        }
    }

    fun waypointDialogFinish() {
        dialogOpen.onNext(false)
    }

    fun waypointDialogStart() {
        dialogOpen.onNext(true)
    }

    /**
     * Centers on the focused user only if its "allow_sl" config is "1", it has a point and no
     * marker point was given. The point is then kept in `mGeoPoint`, so this centers once.
     */
    private fun centerSelectedUser() {
        mUser?.apply {
            // Проверка на доступ к геоточке
            val showOnMapConfig = mUser?.getConfig("allow_sl")
            if (showOnMapConfig == "1"
                    && mUser?.geoPoint != null
                    && mGeoPoint == null) {
                mUser?.geoPoint?.also { geoPoint ->
                    mGeoPoint = geoPoint
                    viewSubject.onNext { it.centerMap(geoPoint) }
                }
            }
        }
    }

    /**
     * A "marker" key fixes the focused point from lat/lon, e.g. lat 48.5 gives 48500000. Missing
     * lat/lon read as 0.0.
     */
    private fun setSelectedUser(bundle: Bundle) {
        if (bundle.containsKey("marker")) {
            mGeoPoint = GeoPoint((bundle.getDouble("lat") * 1E6).toInt(),
                    (bundle.getDouble("lon") * 1E6).toInt())
        }

        // -1 means no actor was passed; the map then centers on the current user's point, which
        // may be null.
        val actorId = bundle.getInt("actorId", -1)
        if (actorId != -1) {
            mUser = mUserManager?.getUser(actorId)
            centerSelectedUser()
        } else {
            viewSubject.onNext { it.centerMap(mUserManager?.currentUser?.geoPoint) }
        }
    }

    /**
     * Only a user other than the current one and other than the focused user starts a selection in
     * the action mode.
     */
    fun onMarkerTap(userId: Int) {
        this.mSelectedUser = ServiceManagers.get(UserManager::class.java)?.getUser(userId)
        if (mSelectedUser != null && mSelectedUser?.isCurrent != true && mSelectedUser != mUser)
            mActionMode?.selectItem(mSelectedUser, mSelectedUser?.name)
    }

    /**
     * The first empty tap clears an active selection. A later tap drops the focused user and
     * point, refreshes the UI and resets the title to the current user's channel name.
     */
    fun onEmptyTap() {
        if (mActionMode?.isSelected == true) {
            mSelectedUser = null
            mActionMode?.clearSelection()
        } else if (mUser != null || mGeoPoint != null) {
            mUser = null
            mGeoPoint = null
            viewSubject.onNext { it.updateUI() }
            mUserManager?.currentUser?.channel?.name?.apply { mCallback?.onTitleChange(StaticNorvivexTitle(this)) }
        }
    }

    /**
     * Reapplies stored toggle states each time the menu is prepared. The zone toggle is reapplied
     * here too, so a shown zone layer is requested again.
     */
    fun onPrepareOptionsMenu(menu: Menu) {
        val itemOnMap = menu.findItem(R.id.action_show_object_on_map)
        itemOnMap.isVisible = mGeoPoint != null

        // A new User stands in when there is no current user.
        val user = mUserManager?.currentUser ?: User()

        val itemShowOnMap = menu.findItem(R.id.action_show_on_map)
        itemShowOnMap.isVisible = user.getConfig("allow_sl") == "1"

        // While a user is focused, the title shows that user's name.
        mCallback?.let { callback -> mUser?.apply {  callback.onTitleChange(StaticNorvivexTitle(name)) } }

        // CheckMarks
        menu.findItem(R.id.action_show_geozones).icon
                .setColorFilter(if (geoZonesShown) selectedColor else notSelectedColor, PorterDuff.Mode.SRC_IN)
        menu.findItem(R.id.action_show_geozones).isChecked = geoZonesShown
        setZonesVisible(geoZonesShown)
        val guardTourEnabled = ServiceManagers.get(FeatureManager::class.java)?.isFeatureEnabled(GuardTourFeature::class.java) ?: false
        // The guard tour item is removed, and tours are hidden, when the feature is off or the
        // item is absent from this menu.
        if (guardTourEnabled && menu.findItem(R.id.action_show_guard_tours) != null) {
            menu.findItem(R.id.action_show_guard_tours).icon
                    .setColorFilter(if (guardToursShown) selectedColor else notSelectedColor, PorterDuff.Mode.SRC_IN)
            menu.findItem(R.id.action_show_guard_tours).isChecked = guardToursShown
            setGuardToursVisible(guardToursShown, null)
        } else {
            menu.removeItem(R.id.action_show_guard_tours)
            setGuardToursVisible(false, null)
        }

        usersOverlaysController?.showOnlyChannel = showOnlyState
        menu.findItem(R.id.users_group).isChecked = showOnlyState
        mapViewInvalidator.onNext(true)

        menu.findItem(R.id.navigation_mode).isChecked = navigationMode
    }

    fun onItemMenuSelected(item: MenuItem?) {
        // The checked state is flipped here first, so the branches below read the new value.
        if (item?.isCheckable == true) {
            item.isChecked = !item.isChecked
            if (item.icon != null)
                item.icon
                        .setColorFilter(if (item.isChecked) selectedColor else notSelectedColor, PorterDuff.Mode.SRC_IN)
        }

        // Обрабатываем нажатия на пункты
        when (item?.itemId) {
            R.id.action_show_object_on_map -> {
                mGeoPoint?.let { geoPoint ->
                    viewSubject.onNext { view -> view.centerMap(geoPoint) }
                }
            }
            R.id.action_show_on_map -> {
                mUserManager?.currentUser?.geoPoint?.let { geoPoint ->
                    viewSubject.onNext { view ->
                        view.centerMap(geoPoint)
                    }
                }
            }
            R.id.action_show_guard_tours -> setGuardToursVisible(item.isChecked, null)
            R.id.action_show_geozones -> setZonesVisible(item.isChecked)
            R.id.users_group -> {
                usersOverlaysController?.showOnlyChannel = item.isChecked
                showOnlyState = item.isChecked
                mapViewInvalidator.onNext(true)
            }
            R.id.navigation_mode -> {
                // Turning navigation mode on centers at once on the focused user's point, which
                // may be null.
                navigationMode = item.isChecked
                if (navigationMode) viewSubject.onNext { view -> view.centerMap(mUser?.geoPoint) }
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun setZonesVisible(checked: Boolean) {
        // Hiding is done at once; showing waits for the server reply before the flag is set.
        if (!checked) {
            zoneDrawer?.clear()
            geoZonesShown = false
            return
        }

        // Any earlier zone request is disposed, so only one load runs. One helper emission gives
        // the zone list. Each error resubscribes after 5 s, with no limit.
        zonesDisposable?.dispose()
        zonesDisposable = gatewayHelper.wt()
                .take(1)
                .map { it.mapRequests }
                .switchMap { it.zoneList() }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { zoneDrawer?.update(it) }
                .doOnNext { geoZonesShown = true }
                .doOnError { it.printStackTrace() }
                .retryWhen { errors -> errors.flatMap { Observable.timer(5L, TimeUnit.SECONDS) } }
                .subscribe()
    }

    @SuppressLint("CheckResult")
    private fun setGuardToursVisible(checked: Boolean, callback: (() -> Unit)?) {
        if (!checked) {
            guardTourDrawer?.clear()
            guardToursShown = false
            return
        }

        // A failed tour load is swapped for a source that never emits, so the `retryWhen` below
        // does not retry that failure. On success the drawer gets the tours, the flag is set, then
        // the callback runs.
        mapToolHelper.wt()
                .take(1)
                .map { it.guardTourPresenter }
                .switchMap { it.guardTours.take(1) }
                .doOnError { it.printStackTrace() }
                // On error switch to a source that never emits
                .onErrorResumeNext(ObservableSource<Collection<GuardTour>> { })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { guardTourDrawer?.onAdd(it) }
                .doOnNext { guardToursShown = true }
                .doOnNext { callback?.invoke() }
                .doOnError { it.printStackTrace() }
                .retryWhen { errors -> errors.flatMap { Observable.timer(5L, TimeUnit.SECONDS) } }
                .subscribe()
    }

    /**
     * Reloads the tours from scratch and centers on the given tour once they are drawn; nothing
     * happens without a drawer.
     */
    fun showGuardTour(guardTour: GuardTour) {
        guardTourDrawer?.apply {
            setGuardToursVisible(false, null)
            setGuardToursVisible(true) { guardTourDrawer?.centerOnMap(guardTour.id) }
        }
    }

    /**
     * Returns without changes if the point is null or the user is unknown. Centering and the UI
     * refresh share one lambda, so they run in that order on the same view.
     */
    fun selectUserAndShowOnMap(geoPoint: GeoPoint?, userId: Int) {
        geoPoint ?: return
        val user = mUserManager?.getUser(userId) ?: return
        mUser = user
        mGeoPoint = geoPoint

        viewSubject.onNext { view ->
            view.centerMap(geoPoint)
            view.updateUI()
        }
    }
}
