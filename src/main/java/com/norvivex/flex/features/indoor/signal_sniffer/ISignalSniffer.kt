/*
 * Declares the contract for a signal scanner: a signal type is chosen with setMode, scanning runs
 * at the given interval, and measurements arrive through an RxJava Observable wrapped in InResult;
 * startScan may throw TypeSignalNotSelectedExc, so setMode comes first.
 */
package com.norvivex.flex.features.indoor.signal_sniffer

import com.norvivex.flex.features.indoor.common_entities.BeaconsMeasured
import com.norvivex.flex.features.indoor.common_entities.InResult
import io.reactivex.Observable

interface ISignalSniffer {

    /**
     * @param typeSignal Type of the signal to scan
     */
    fun setMode(typeSignal: TypeSignal, compatClassicBluetooth: Boolean)
    /**
     * Nullable, so callers must handle the case where no signal type is reported.
     */
    val mode: TypeSignal?

    /**
     * @param intervalScan Scan interval
     * @throws TypeSignalNotSelectedExc
     */
    @Throws(TypeSignalNotSelectedExc::class)
    fun startScan(intervalScan: Long)

    val beaconsObservable: Observable<InResult<BeaconsMeasured>>
    fun clearBufferedResults()
    fun stopScan()

    val isGpsEnabled: Boolean

    class TypeSignalNotSelectedExc()
        : Exception("Type signal Not selected") {}

    enum class TypeSignal { STUB, WiFi, BT, Mixed }
}
