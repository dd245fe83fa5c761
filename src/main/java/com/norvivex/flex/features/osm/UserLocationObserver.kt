/*
 * Gets one location fix for the device and publishes it once. Construction with a non-null context
 * starts listening on the available providers. The first non-null fix stops all updates, stores
 * the position on the current user unless it is mocked or lacks accuracy, then emits the position
 * on locationSubject and completes it. With a null context, locationSubject is never initialised,
 * and reading it throws.
 */
package com.norvivex.flex.features.osm

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.norvivex.flex.common.extension.hasGpsSensor
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.GeoPoint
import io.reactivex.subjects.BehaviorSubject
import org.osmdroid.api.IGeoPoint

class UserLocationObserver(ctx: Context?) : LocationListener {
    private val mUserManager: UserManager? = ServiceManagers.get(UserManager::class.java)
    private var mLocationManager: LocationManager? = null
    private var mContext: Context? = ctx

    /**
     * Emits at most one position, then completes. If permission is missing, it never emits.
     */
    lateinit var locationSubject: BehaviorSubject<IGeoPoint>
        private set

    init {
        mContext?.let {
            mLocationManager = it.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationSubject = BehaviorSubject.create()
            startLocationManager()
        }
    }

    override fun onLocationChanged(location: Location?) {
        location?.let {
            // Updates are removed first so that later fixes are not processed. A callback that
            // still arrives after completion calls onNext, which the completed subject ignores.
            stopLocationManager()
            updateOwnLocation(it)
            locationSubject.onNext(locationToGeoPoint(it))
            locationSubject.onComplete()
        }
    }

    override fun onStatusChanged(provider: String?, i: Int, bundle: Bundle?) {}

    override fun onProviderEnabled(s: String?) {}

    override fun onProviderDisabled(s: String?) {}

    private fun startLocationManager() {
        // Without fine-location permission, no updates are requested and the subject stays silent.
        if (ContextCompat.checkSelfPermission(mContext!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager?.apply {
                if (hasGpsSensor(mContext)) {
                    // A minimum time of 0 ms and distance of 0 m asks for every update. GPS is
                    // used only on devices with the sensor, while the network and passive
                    // providers are always requested.
                    requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0F, this@UserLocationObserver)
                }
                requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0F, this@UserLocationObserver)
                requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0F, this@UserLocationObserver)
            }
        }
    }

    private fun stopLocationManager() {
        mLocationManager?.let {
            it.removeUpdates(this)
            // Clearing the reference makes a second stop call do nothing.
            mLocationManager = null
        }
    }

    /**
     * Converts degrees to integer microdegrees, so 52.1234567 becomes 52123456; toInt truncates
     * toward zero.
     */
    private fun locationToGeoPoint(location: Location) = GeoPoint(
            (location.latitude * 1E6).toInt(),
            (location.longitude * 1E6).toInt())

    @SuppressLint("NewApi")
    private fun updateOwnLocation(location: Location) {
        // Test is fake GPS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && location.isFromMockProvider) {
            return
        }
        // A fix with no accuracy, or an accuracy of 0, is not stored. This requires UserManager to
        // be registered, or the !! throws.
        if (location.hasAccuracy() && location.accuracy != 0f) {
            mUserManager!!.currentUser.geoPoint = locationToGeoPoint(location)
        }
    }
}
