/*
 * Turns Android location-provider callbacks into the current user's position and paces how often a
 * send is recorded. enable stores the context, mirrors the emergency feature's flag, starts the
 * interactor's throttle, registers the GPS, network and passive providers, and subscribes to user
 * changes. disable undoes these steps. Each fix goes from LocationListener.onLocationChanged into
 * updateOwnLocation, which filters it, stamps the satellite count, updates the user's geo point
 * and decides whether it replaces lCurrentLocation. It then calls sendLocationUpdate once the
 * interval has passed. The interval is the user's "sl_time" config in seconds, and changing it
 * restarts the providers and the throttle.
 */
package com.norvivex.flex.features.share_location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GpsStatus
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.R
import com.norvivex.flex.common.extension.hasGpsSensor
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.IUserObserver
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.GeoPoint
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.runOnMainThread

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

class ShareLocationFeature : IFeature {

    /**
     * The latest fix that passed the mock and accuracy checks, set whether or not it replaced
     * lCurrentLocation.
     */
    @Volatile var lastKnownLocation: Location? = null
        private set
    /**
     * The reference fix. It is replaced only by a newer, more accurate fix or by one that moved
     * farther than both accuracies combined. disable clears it, so the first fix after the next
     * start is taken as it is.
     */
    @Volatile var lCurrentLocation: Location? = null
    /**
     * Written by updateSatellites from GPS status callbacks and copied into each accepted fix's
     * extras.
     */
    @Volatile private var satellitesInFix: Int = 0

    /**
     * Milliseconds: 30000 after enable, or sl_time × 1000 once a config value is applied.
     */
    private var locationUpdateInterval: Int = 0
    /**
     * Zero means nothing has been recorded since the last reset, which forces the next accepted
     * fix to call sendLocationUpdate.
     */
    private var locationLastSentTime: Long = 0
    private var locationSent: Boolean = false

    /**
     * The last raw sl_time string applied, compared so that an unchanged config does not restart
     * the providers. It is nulled in disable so the next start applies the value again.
     */
    private var mUpdateInterval: String? = null
    /**
     * Gates onLocationChanged, so fixes delivered after endLocationManager are ignored.
     */
    private var started: Boolean = false

    private var mCtx: Context? = null
    private val mUserManager = ServiceManagers.get(UserManager::class.java)
    private val mObserver = UpdateUserObserver()

    private var mHandler: Handler? = null
    private var locationManager: LocationManager? = null
    private var mStatus: GpsStatus? = null
    private var locationListener: LocationListener? = null
    private var gpsStatusListener: GpsStatus.Listener? = null

    private val emergencyCallFeature = FeatureHelper(EmergencyCallFeature::class.java)
    private var emergencySubscribe: Disposable? = null
    /**
     * Mirrors the emergency feature's flag and lets sendLocationUpdate ignore
     * forbidden_to_send_gps.
     */
    @Volatile private var isEmergencyStarted = false

    /**
     * Emits true for each fix with accuracy under 1000 m and false for coarser fixes.
     */
    var updateLocationSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()

    /**
     * Reports enable and disable for any registered provider, not only GPS.
     */
    var gpsListener: BehaviorSubject<Boolean> = BehaviorSubject.create()

    override fun getActions(screen: Any?): List<IAction>? = null

    override fun <T> getStatuses(screen: T?): List<IStatus<T>>? = null

    override fun getProtocolHandler(): IProtocolHandler? = null

    override fun getEventsFilter(): Collection<Event>? = null

    override fun getDrawerAction(): IAction? = null

    override fun requestEnable(context: Context) = true

    /**
     * The context must be stored before startLocationManager, which does nothing while mCtx is
     * null.
     */
    override fun enable(context: Context) {
        mCtx = context
        mHandler = Handler()
        locationUpdateInterval = DEFAULT_LOCATION_UPDATE_INTERVAL
        emergencyCallFeature.wt {
            emergencySubscribe = it.isEmergencyStarted.doOnNext {
                isEmergencyStarted = it
                // With a 30000 ms interval and the last send 50 s ago, 50 s falls within 90 s, so
                // an emergency start records a send at once. When locationLastSentTime is 0 the
                // test is false.
                if (it && locationLastSentTime > System.currentTimeMillis() - (locationUpdateInterval * 3)) {
                    sendLocationUpdate()
                }
            }.subscribe()
        }
        // The throttle takes seconds: 30000 / 1000 = 30.
        shareLocationInteractor.startGpsSendingWithThrottle(locationUpdateInterval/1000)
        sendLocationUpdate()

        // May read sl_time and call onLocationUpdateIntervalChanged, which restarts the providers
        // and the throttle again.
        startLocationManager()
        ServiceManagers.registerObserver(mObserver)
        mUserManager?.currentUser?.shareLocation = true
    }

    override fun disable() {
        shareLocationInteractor.stop()
        ServiceManagers.unregisterObserver(mObserver)
        emergencySubscribe?.let {
            it.dispose()
            emergencySubscribe = null
        }
        emergencyCallFeature.pause()
        mUserManager?.currentUser?.shareLocation = false
        endLocationManager()
        // endLocationManager has just reset locationLastSentTime to 0, and this call stamps it
        // again unless sending is forbidden.
        sendLocationUpdate()
        mHandler?.let {
            it.removeCallbacks(minSend)
            mHandler = null
        }
        mCtx = null
        lCurrentLocation = null
        mUpdateInterval = null
    }

    /**
     * Removed from the handler in disable.
     */
    private val minSend = Runnable { sendLocationUpdate() }

    private fun updateOwnLocation(currentLocation: Location) {

        // The mock-provider flag exists only from API 18, so older devices accept mock fixes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && currentLocation.isFromMockProvider) {
            return
        }

        // Android reports accuracy 0 when it has none, so both tests reject fixes without usable
        // accuracy.
        if (!currentLocation.hasAccuracy() || currentLocation.accuracy == 0.0f) {
            return
        }

        // The extras are mutated in place, and the same Location object is then passed to the
        // interactor.
        if (currentLocation.extras == null) currentLocation.extras = Bundle()
        currentLocation.extras.putInt(SATELLITES, satellitesInFix)
        lastKnownLocation = currentLocation

        // Degrees are converted to integer microdegrees, so 52.520008 becomes 52520008.
        mUserManager?.currentUser?.geoPoint = GeoPoint((currentLocation.latitude * 1e6).toInt(), (currentLocation.longitude * 1e6).toInt())

        if (lCurrentLocation == null) {
            lCurrentLocation = currentLocation
            locationSent = false

            locationLastSentTime = 0
        } else {
            // only allow it as good when time difference is > 0
            if (currentLocation.time - lCurrentLocation!!.time > 0 && currentLocation.accuracy - lCurrentLocation!!.accuracy < 0) {

                lCurrentLocation = currentLocation
                locationSent = false

            } else {
                // A fix that is not both newer and more accurate still wins if it moved past the
                // combined error. With accuracies of 20 m and 30 m, a 60 m jump replaces the
                // reference, while a 40 m jump does not.
                if (currentLocation.accuracy < 1000) {
                    val distance = distance(currentLocation, lCurrentLocation!!)
                    if (distance > currentLocation.accuracy + lCurrentLocation!!.accuracy) {
                        lCurrentLocation = currentLocation
                        locationSent = false
                    }
                }
            }
        }

        // With a 30000 ms interval, a fix arriving 31 s after the last send triggers
        // sendLocationUpdate.
        if (locationLastSentTime == 0L || (System.currentTimeMillis() - locationLastSentTime) > locationUpdateInterval) {
            sendLocationUpdate()
        }

    }

    /**
     * Returns without stamping when the user config forbids GPS and no emergency is active.
     * Otherwise it records the time and sets locationSent. It is called from enable, disable, the
     * emergency subscriber and updateOwnLocation.
     */
    fun sendLocationUpdate() {
        if (mUserManager?.currentUser?.getConfig("forbidden_to_send_gps", "0") == "1" && !isEmergencyStarted) {
            return
        }

        locationLastSentTime = System.currentTimeMillis()
        locationSent = true
    }

    /**
     * Requests location updates from the GPS (when present), network and passive providers.
     */
    private fun startLocationManager() {
        mCtx?.let {
            locationManager = it.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            locationSent = false

            // Both early returns leave started false and register no listener.
            if (ContextCompat.checkSelfPermission(it, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                runOnMainThread { Toast.makeText(it, R.string.t_gps_permission_denyed, Toast.LENGTH_SHORT).show() }
                return
            }
            if (locationManager == null) {
                runOnMainThread { Toast.makeText(it, R.string.t_gps_not_alowed, Toast.LENGTH_SHORT).show() }
                return
            }

            locationManager?.apply {
                if (hasGpsSensor(this@apply, mCtx)) {
                    gpsStatusListener = GpsStatus.Listener { updateSatellites() }
                    addGpsStatusListener(gpsStatusListener)
                }
            }

            locationListener = LocationListener()
            try {
                locationManager?.apply {
                    if (hasGpsSensor(this@apply, mCtx)) {
                        // A zero time and zero distance deliver every fix the provider reports,
                        // and pacing happens later in updateOwnLocation.
                        requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener)
                    }
                    // The network provider has its own try so that a failure there does not skip
                    // the passive registration.
                    try {
                        requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                    requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0f, locationListener)
                }
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

            // Set even when a registration above threw.
            started = true
            val updateInterval = mUserManager?.currentUser?.getConfig(USER_CONFIG_LOCATION_INTERVAL) ?: DEFAULT_LOCATION_INTERVAL
            // The nested restart in onLocationUpdateIntervalChanged reaches this point again, but
            // mUpdateInterval then matches, so it does not recurse further.
            if (updateInterval != null && updateInterval != mUpdateInterval) {
                mUpdateInterval = updateInterval
                onLocationUpdateIntervalChanged(updateInterval)
            }
        }
    }

    // Counts the satellites used in the current GPS fix.
    private fun updateSatellites() {
        if (locationManager == null) return

        mCtx?.let {
            if (ContextCompat.checkSelfPermission(it, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                runOnMainThread { Toast.makeText(it, R.string.t_gps_permission_denyed, Toast.LENGTH_SHORT).show() }
                return
            }

            // The local counter shadows the field, and the field is written only after the loop
            // completes, so a NullPointerException keeps the previous count.
            var satellitesInFix = 0
            try {
                // Passing the previous GpsStatus lets the platform fill in that object rather than
                // allocate a new one.
                mStatus = locationManager?.getGpsStatus(mStatus)
                for (sat in mStatus!!.satellites) {
                    if (sat.usedInFix()) {
                        satellitesInFix++
                    }
                }
                this.satellitesInFix = satellitesInFix

            } catch (enp: NullPointerException) {
            }

        }
    }

    /**
     * Zeroing locationLastSentTime makes the first accepted fix after a restart count as due.
     */
    private fun endLocationManager() {
        locationLastSentTime = 0
        locationSent = false

        locationManager?.let { manager ->
            gpsStatusListener?.let {
                manager.removeGpsStatusListener(it)
                gpsStatusListener = null
            }
            // locationManager is nulled only when a location listener was registered.
            locationListener?.let {
                manager.removeUpdates(it)
                locationListener = null
                locationManager = null
            }
        }
        started = false
    }

    /**
     * Converts seconds to milliseconds, so "45" becomes 45000, and a non-numeric value falls back
     * to 30000. The restart happens only when the millisecond value differs, so "30" against the
     * default does nothing.
     */
    private fun onLocationUpdateIntervalChanged(updateIntervalString: String) {
        var updateInterval = DEFAULT_LOCATION_UPDATE_INTERVAL
        try {
            updateInterval = Integer.parseInt(updateIntervalString) * 1000
        } catch (ignore: NumberFormatException) {
        }

        if (updateInterval != locationUpdateInterval) {
            locationUpdateInterval = updateInterval
            endLocationManager()
            startLocationManager()

            shareLocationInteractor.startGpsSendingWithThrottle(locationUpdateInterval/1000)
        }
    }

    inner class LocationListener : android.location.LocationListener {

        override fun onLocationChanged(location: Location?) {
            location?.apply {
                if (started) {
                    // A fix without accuracy reports 0 and passes this check, but
                    // updateOwnLocation then rejects it.
                    if (location.accuracy < 1000) {
                        updateOwnLocation(this)
                        // The interactor receives every fix under 1000 m, including those that
                        // updateOwnLocation returned early on.
                        shareLocationInteractor.updateOwnLocation(this)
                        updateLocationSubject.onNext(true)
                    } else {
                        updateLocationSubject.onNext(false)
                    }
                }
            }
        }

        override fun onProviderDisabled(provider: String) {
            gpsListener.onNext(false)
        }

        override fun onProviderEnabled(provider: String) {
            gpsListener.onNext(true)
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
    }

    /**
     * Re-reads sl_time on each current-user update and applies it only when the string changed.
     */
    inner class UpdateUserObserver : IUserObserver {

        override fun onCurrentUserUpdate() {
            val updateInterval = mUserManager?.currentUser?.getConfig(USER_CONFIG_LOCATION_INTERVAL) ?: DEFAULT_LOCATION_INTERVAL
            if (updateInterval != null && updateInterval != mUpdateInterval) {
                mUpdateInterval = updateInterval
                onLocationUpdateIntervalChanged(updateInterval)
            }
        }

        override fun onUserAdd(user: User) {}

        override fun onUserUpdate(user: User) {}

        override fun onUserRemove(user: User) {}

        override fun onListUpdated() {}
    }

    /**
     * Great-circle distance in metres, with R as the Earth's diameter because the formula takes
     * 2·radius·asin. Two points 0.001° of latitude apart give a = sin²(8.73e-6), so the result is
     * 12742000 × 8.73e-6 ≈ 111 m.
     */
    private fun distance(l1: Location, l2: Location): Double {
        val R = 6371000.0 * 2 // meters * 2
        val lat1 = l1.latitude
        val lon1 = l1.longitude
        val lat2 = l2.latitude
        val lon2 = l2.longitude
        val dLat = (lat2 - lat1) * (Math.PI / 180)
        val dLon = (lon2 - lon1) * (Math.PI / 180)
        val a = 0.5 - Math.cos(dLat) / 2 + Math.cos(lat1 * (Math.PI / 180)) * Math.cos(lat2 * (Math.PI / 180)) * (1 - Math.cos(dLon)) / 2
        return R * Math.asin(Math.sqrt(a))
    }

    private var shareLocationInteractor = ShareLocationInteractor()

    companion object {
        @JvmField
        val TAG = ShareLocationFeature::class.java.simpleName

        // Milliseconds.
        private const val DEFAULT_LOCATION_UPDATE_INTERVAL = 30 * 1000
        const val USER_CONFIG_LOCATION_INTERVAL = "sl_time"
        // Seconds, as a string that matches the sl_time format.
        private const val DEFAULT_LOCATION_INTERVAL = "30"

        // The extras key under which each accepted fix stores its satellite count.
        @JvmField
        var SATELLITES = "satellites_fix"

    }
}
