package com.norvivex.flex.common.extension

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes

fun Context.toast(@StringRes resId: Int) {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * True when the device declares a GPS receiver.
 */
fun hasGpsSensor(context: Context?): Boolean =
        context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) == true

/**
 * True when the device declares a GPS receiver and the location manager offers its provider.
 */
fun hasGpsSensor(locationManager: LocationManager, context: Context?): Boolean =
        hasGpsSensor(context) && locationManager.allProviders.contains(LocationManager.GPS_PROVIDER)
