/*
 * Collects beacon measurements from a Wi-Fi scanner, a Bluetooth scanner or both, and republishes
 * them as InResult values through one shared PublishSubject. Callers must call setMode before
 * startScan, which checks GPS, builds scanners in selectScanMode and subscribes to them in
 * startScanner; stopScan stops and drops them. Successful readings are kept per key in one map per
 * scanner and pruned through checkAlive1 or checkAlive2 before they are emitted, while failures
 * are forwarded at once. When an update interval is set, beaconsObservable groups emissions into
 * time windows and merges each window into one result.
 */
package com.norvivex.flex.features.indoor.signal_sniffer

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.os.Build

import com.norvivex.connectiongateway.retrofit.beans.BeaconMeasureValue
import com.norvivex.flex.features.indoor.common_entities.ApiVersionIsNotSupportedExc
import com.norvivex.flex.features.indoor.common_entities.BeaconsMeasured
import com.norvivex.flex.features.indoor.common_entities.GpsNotEnabledExc
import com.norvivex.flex.features.indoor.common_entities.InResult
import com.norvivex.flex.features.indoor.common_entities.IndoorException
import com.norvivex.flex.features.indoor.common_entities.IndoorScanResultsEmptyError
import com.norvivex.flex.features.indoor.common_entities.TempScanResult
import com.norvivex.flex.features.indoor.signal_sniffer.ISignalSniffer.TypeSignal
import com.norvivex.flex.features.indoor.signal_sniffer.scanners.IBeaconsScanner
import com.norvivex.flex.features.indoor.signal_sniffer.scanners.ScannerClassicBluetooth
import com.norvivex.flex.features.indoor.signal_sniffer.scanners.ScannerIBeacons
import com.norvivex.flex.features.indoor.signal_sniffer.scanners.ScannerWifi
import com.norvivex.flex.utils.CrashSilentHandler

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * scanBuffer is compared with differences of currentTimeMillis, so it is in milliseconds. With the
 * default 0, the bufferClearedTime check always passes, so each successful callback emits pruned
 * data.
 */
class SignalSniffer(private val context: Context, private val scanBuffer: Long = 0L): ISignalSniffer {

    private var mIsScanning: Boolean = false
    /**
     * Holds the Wi-Fi scanner or the single Bluetooth scanner; mScannerBeacons2 is set only in
     * combined mode on SDK 21 or above.
     */
    private var mScannerBeacons1: IBeaconsScanner? = null
    private var mScannerBeacons2: IBeaconsScanner? = null
    private var mSelectedMode: TypeSignal? = null
    /**
     * Stays 0 until startScan runs, and beaconsObservable reads it at access time, so a caller
     * that gets the observable before startScan receives the unbuffered subject.
     */
    private var updateInterval: Long = 0
    private var isCompatClassicBluetooth = true
    /**
     * Keyed by beacon key, with one map per scanner so the two sources prune independently;
     * concurrent maps let clearBufferedResults run alongside the scanner callbacks.
     */
    private val tempResults1: MutableMap<String, TempScanResult> = ConcurrentHashMap()
    private val tempResults2: MutableMap<String, TempScanResult> = ConcurrentHashMap()
    private var lastUpdate1 = System.currentTimeMillis()
    private var lastUpdate2 = System.currentTimeMillis()
    private var bufferClearedTime = System.currentTimeMillis()
    /**
     * Every source writes here; as a PublishSubject it does not replay earlier items to late
     * subscribers.
     */
    private var mBeaconsObservable: PublishSubject<InResult<BeaconsMeasured>> = PublishSubject.create()

    override fun setMode(typeSignal: TypeSignal, compatClassicBluetooth: Boolean) {
        mSelectedMode = typeSignal
        isCompatClassicBluetooth = compatClassicBluetooth
    }

    override val mode: TypeSignal? get() {
        return mSelectedMode
    }

    override val isGpsEnabled: Boolean get() {
        val manager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    @Synchronized
    @Throws(ISignalSniffer.TypeSignalNotSelectedExc::class)
    override fun startScan(intervalScan: Long) {
        // The mode check throws before the scanning flag is tested, so a missing mode is reported
        // even on a repeated call.
        if (mSelectedMode == null) {
            throw ISignalSniffer.TypeSignalNotSelectedExc()
        }
        if (mIsScanning) {
            return
        }

        // mIsScanning stays false here, so a later startScan can retry once GPS is on.
        if (!isGpsEnabled) {
            mBeaconsObservable.onNext(InResult.failure(GpsNotEnabledExc()))
            return
        }

        mIsScanning = true
        updateInterval = intervalScan
        selectScanMode(intervalScan)
    }

    @Synchronized
    override fun stopScan() {
        if (!mIsScanning) {
            return
        }
        mIsScanning = false
        mScannerBeacons1?.stopScan()
        // Clearing the references makes the next startScan build fresh scanners through
        // selectScanMode.
        mScannerBeacons1 = null
        mScannerBeacons2?.stopScan()
        mScannerBeacons2 = null
    }

    override val beaconsObservable: Observable<InResult<BeaconsMeasured>> get() {
        // Example: after startScan(5) this returns a stream that emits one merged result every 5
        // seconds.
        return if (updateInterval == 0L)
                mBeaconsObservable
        else
                bufferedBeaconsObservable()
    }

    override fun clearBufferedResults() {
        tempResults1.clear()
        tempResults2.clear()
        // Restarts the scanBuffer wait, so callbacks only prune until scanBuffer ms have passed
        // again.
        bufferClearedTime = System.currentTimeMillis()
    }

    // Merges the results collected during each update interval into a single result
    private fun bufferedBeaconsObservable(): Observable<InResult<BeaconsMeasured>> {
        return mBeaconsObservable.buffer(updateInterval, TimeUnit.SECONDS)
            .map { beaconsBuffer: List<InResult<BeaconsMeasured>> ->
                when {
                    // A single item is passed through unchanged, whether it is a success or a
                    // failure.
                    beaconsBuffer.size == 1 -> beaconsBuffer[0]
                    beaconsBuffer.size > 1 -> {
                        var lastErr: IndoorException? = null
                        val beaconData: HashMap<String, BeaconMeasureValue> = HashMap()
                        for (result in beaconsBuffer) {
                            if (result.isSuccess) {
                                // putAll lets a key from a later result in the window overwrite
                                // the same key from an earlier one.
                                result.getOrNull()?.let { beaconData.putAll(it.beacons) }
                            } else {
                                result.getErrorOrNull()?.let { err ->
                                    CrashSilentHandler(err)
                                    // Only the last failure is kept, and it is reported only when
                                    // no success in the window carried beacons.
                                    lastErr = err
                                }
                            }
                        }
                        when {
                            beaconData.isNotEmpty() ->
                                InResult.success(BeaconsMeasured(beaconData))
                            else ->
                                InResult.failure(lastErr ?: IndoorScanResultsEmptyError())
                        }
                    }
                    else -> InResult.failure(IndoorScanResultsEmptyError())
                }
            }
    }

    private fun selectScanMode(intervalScan: Long) {
        // WiFi and BT return early; any other mode falls through to the combined Wi-Fi plus
        // Bluetooth setup below.
        when (mSelectedMode) {
            TypeSignal.WiFi -> {
                mScannerBeacons1 = ScannerWifi()
                startScanner(intervalScan)
                return
            }
            TypeSignal.BT -> {
                enableBluetoothAdapter()
                // The adapter has already been enabled at this point; resetting mIsScanning lets
                // startScan be called again after the error.
                if (Build.VERSION.SDK_INT < 21) {
                    mIsScanning = false
                    mBeaconsObservable.onNext(InResult.failure(ApiVersionIsNotSupportedExc()))
                    return
                }
                mScannerBeacons1 = getBluetoothByModeScanner()
                startScanner(intervalScan)
                return
            }
            else -> {
            }
        }
        mScannerBeacons1 = ScannerWifi()
        // Below SDK 21, combined mode runs Wi-Fi alone and emits no error.
        if (Build.VERSION.SDK_INT >= 21) {
            enableBluetoothAdapter()
            mScannerBeacons2 = getBluetoothByModeScanner()
        }
        startScanner(intervalScan)
    }

    private fun enableBluetoothAdapter() {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        bluetoothAdapter?.let {
            // Enables the adapter only when it is fully off; a null adapter, as on a device
            // without Bluetooth, is skipped.
            if (it.state == BluetoothAdapter.STATE_OFF) it.enable()
        }
    }

    private fun getBluetoothByModeScanner(): IBeaconsScanner {
        // Uses the flag passed to setMode, which defaults to true, so the classic scanner is
        // chosen unless setMode says otherwise.
        return if (isCompatClassicBluetooth) {
            ScannerClassicBluetooth()
        } else {
            ScannerIBeacons()
        }
    }

    private fun startScanner(intervalScan: Long) {
        mScannerBeacons1?.let {
            // Subscribing before startScan on the scanner means no emission is missed.
            it.getObservableBeacons().subscribe { result ->
                if (result.isFailure) {
                    // Failures skip the map and the pruning and reach subscribers at once.
                    mBeaconsObservable.onNext(result)
                    return@subscribe
                }

                lastUpdate1 = System.currentTimeMillis()
                // Each reported beacon replaces its entry; lifetimeIncrement is the larger of
                // scanBuffer and intervalScan, for example 3 when scanBuffer is 0 and intervalScan
                // is 3.
                result?.data?.beacons?.forEach { beacon ->
                    tempResults1[beacon.key] = TempScanResult(
                            lifetimeIncrement = scanBuffer.coerceAtLeast(intervalScan),
                            beaconCode = beacon.value.beaconCode,
                            signalLevel = beacon.value.signalLevel,
                            beaconType = beacon.value.beaconType)
                }
                // Emits the raw result when more than intervalScan ms have passed since
                // lastUpdate1; otherwise emission depends on the scanBuffer wait.
                if (System.currentTimeMillis() - lastUpdate1 > intervalScan) {
                    mBeaconsObservable.onNext(result)
                } else {
                    // Example: with scanBuffer 2000 and a clear at time t, a callback at t+1500
                    // only prunes, while one at t+2500 emits the pruned map.
                    if (System.currentTimeMillis() - bufferClearedTime >= scanBuffer) {
                        mBeaconsObservable.onNext(checkAlive1())
                    } else {
                        checkAlive1()
                    }
                }
            }
            // Started only after the subscription above is in place.
            it.startScan(context, intervalScan)
        }
        mScannerBeacons2?.let {
            // Mirrors the first block for the second scanner, using tempResults2 and lastUpdate2.
            it.getObservableBeacons().subscribe { result ->
                if (result.isFailure) {
                    mBeaconsObservable.onNext(result)
                    return@subscribe
                }
                lastUpdate2 = System.currentTimeMillis()
                result?.data?.beacons?.forEach { beacon ->
                    tempResults2[beacon.key] = TempScanResult(
                            lifetimeIncrement = scanBuffer.coerceAtLeast(intervalScan),
                            beaconCode = beacon.value.beaconCode,
                            signalLevel = beacon.value.signalLevel,
                            beaconType = beacon.value.beaconType)
                }
                // Unlike the first block, this gap is measured against scanBuffer rather than
                // intervalScan.
                if (System.currentTimeMillis() - lastUpdate2 > scanBuffer) {
                    mBeaconsObservable.onNext(result)
                } else {
                    if (System.currentTimeMillis() - bufferClearedTime >= scanBuffer) {
                        mBeaconsObservable.onNext(checkAlive2())
                    } else {
                        checkAlive2()
                    }
                }
            }
            it.startScan(context, intervalScan)
        }
    }

    // Drops expired entries and returns the remaining measurements
    private fun checkAlive1(): InResult<BeaconsMeasured> {
        // The map is rebuilt in place rather than reassigned because the same instance is cleared
        // by clearBufferedResults.
        val newTempResults = tempResults1
                .filter { it.value.isAlive }
        tempResults1.clear()
        tempResults1.putAll(newTempResults)
        // When every entry has expired, this still returns data with an empty map rather than a
        // failure.
        return InResult(
                data = BeaconsMeasured(
                        newTempResults.map { beacon -> beacon.key to beacon.value.value }
                            .toMap()
                )
        )
    }

    /**
     * Same pruning as checkAlive1, applied to the second scanner's map.
     */
    private fun checkAlive2(): InResult<BeaconsMeasured> {
        val newTempResults = tempResults2
                .filter { it.value.isAlive }
        tempResults2.clear()
        tempResults2.putAll(newTempResults)
        return InResult(
                data = BeaconsMeasured(
                        newTempResults.map { beacon -> beacon.key to beacon.value.value }
                            .toMap()
                )
        )
    }
}
