/*
 * Contract for the periodic signal scanners: start a scan that repeats every scanInterval seconds,
 * stop it, and expose a stream of measured batches or failures.
 */
package com.norvivex.flex.features.indoor.signal_sniffer.scanners

import android.content.Context

import com.norvivex.flex.features.indoor.common_entities.BeaconsMeasured
import com.norvivex.flex.features.indoor.common_entities.InResult

import io.reactivex.Observable

interface IBeaconsScanner{

    fun startScan(context: Context, scanInterval: Long)
    fun stopScan()

    fun getObservableBeacons(): Observable<InResult<BeaconsMeasured>>

    /**
     * The value is turned into a string and stored as the type tag of each measure.
     */
    enum class BeaconType(val value: Int?) {
        WIFI(0),
        BLUETOOTH(1)
    }
}
