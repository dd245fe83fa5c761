/*
 * Tracks whether the GPS provider is enabled. On each providers-changed broadcast it compares the
 * provider's state with gpsEnabled. Only a change is stored and pushed to gpsSubject, so
 * subscribers see transitions and never repeats.
 */
package com.norvivex.flex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager

import io.reactivex.subjects.PublishSubject

// This Receiver hands over the GPS-Sensor connection state
class GpsLocationReceiver : BroadcastReceiver() {

    /**
     * Starts false, so a first broadcast with GPS off emits nothing, while one with GPS on emits
     * true.
     */
    var gpsEnabled = false
    /**
     * Subscribers only receive values emitted after they subscribe.
     */
    val gpsSubject: PublishSubject<Boolean> = PublishSubject.create()

    override fun onReceive(context: Context?, intent: Intent?) {

        if (LocationManager.PROVIDERS_CHANGED_ACTION == intent?.action) {

            val locationManager:LocationManager = context?.applicationContext?.getSystemService(Context.LOCATION_SERVICE)
                    as LocationManager

            val providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (providerEnabled != gpsEnabled) {

                gpsEnabled = providerEnabled
                gpsSubject.onNext(gpsEnabled)
            }
        }
    }
}
