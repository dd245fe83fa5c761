/*
 * Collects BLE advertisement strengths per device address and publishes one batch per interval.
 * startScan starts a timer on the io scheduler. On each tick, processBtScan restarts the LE scan,
 * or a failure is published if the adapter is off. The scan callback fills btValues, and
 * processBtScan drains it under the same lock, so each published batch holds the readings gathered
 * between two ticks. stopScan clears the started flag, which ends the timer at its next tick, and
 * stops the LE scan.
 */
package com.norvivex.flex.features.indoor.signal_sniffer.scanners

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi

import com.norvivex.connectiongateway.retrofit.beans.BeaconMeasureValue
import com.norvivex.flex.features.indoor.common_entities.BeaconsMeasured
import com.norvivex.flex.features.indoor.common_entities.InResult
import com.norvivex.flex.features.indoor.common_entities.IndoorExceptionUnknown
import com.norvivex.flex.features.indoor.common_entities.NotAvailableBtAdapterExc

import io.reactivex.Observable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ScannerClassicBluetooth: IBeaconsScanner{

    override fun getObservableBeacons(): Observable<InResult<BeaconsMeasured>> {
        return mBeaconsObservable
    }
    private val btAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Keyed by device address, so repeated advertisements from one device within an interval keep
     * only the latest RSSI.
     */
    private val btValues : HashMap<String, BeaconMeasureValue> = HashMap()
    private val mBeaconsObservable: PublishSubject<InResult<BeaconsMeasured>> = PublishSubject.create()

    private var leScanner: BluetoothLeScanner? = null
    private var leScanCallback: ScanCallback? = null
    private var isStarted: AtomicBoolean = AtomicBoolean(false)
    /**
     * Marks the first tick, which only starts the scan because there is nothing yet to publish.
     */
    private var firstScanFlag = true


    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun startScan(context: Context, scanInterval: Long) {
        leScanCallback = BtLeScanCallback()
        isStarted.set(true)

        // The first tick fires after scanInterval seconds, not at once, so the first batch is
        // published about two intervals after startScan.
        Observable.interval(scanInterval, TimeUnit.SECONDS)
                .takeWhile { isStarted.get() }
                .subscribeOn(Schedulers.io())
                .subscribe(object: DisposableObserver<Long>() {
                    override fun onComplete() {}
                    // Timer errors are dropped; failures inside onNext are caught and forwarded as
                    // failure results instead, so the timer keeps running.
                    override fun onError(e: Throwable) {}
                    override fun onNext(t: Long) {
                        try {
                            if( btAdapter.isEnabled ) {
                                processBtScan()
                            } else{
                                mBeaconsObservable.onNext(InResult.failure(NotAvailableBtAdapterExc()))
                            }
                        }catch (e: Exception){
                            mBeaconsObservable.onNext(InResult.failure(IndoorExceptionUnknown().apply { initCause(e) }))
                        }
                    }
                })
    }

    override fun stopScan() {
        isStarted.set(false)
        // With the adapter off, stopScan throws, and the system has already ended the scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            try { leScanCallback?.let { leScanner?.stopScan(it) } } catch (e: IllegalStateException) {}
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun processBtScan(){
        // The LE scanner is fetched on first use; if it is still null, this tick does nothing and
        // the next tick tries again.
        if(leScanner == null)
            leScanner = btAdapter.getBluetoothLeScanner()

        leScanner?.let {
            // Add old values
            if( firstScanFlag == false ){
                // Stopping and restarting the scan on each tick limits each batch to one interval.
                leScanner?.stopScan(leScanCallback)

                synchronized(btValues) {
                    if( btValues.isNotEmpty() )
                        // An interval with no results publishes nothing, so subscribers only see
                        // batches with at least one device.
                        mBeaconsObservable.onNext( InResult(BeaconsMeasured(btValues)) )

                    btValues.clear()
                }
            }

            firstScanFlag = false

            leScanner?.startScan(leScanCallback)
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    inner class BtLeScanCallback: ScanCallback(){
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            val beaconMeasureVal = BeaconMeasureValue(result.device.address, result.rssi.toDouble(), IBeaconsScanner.BeaconType.BLUETOOTH.value.toString())
            synchronized(btValues) {
                // A later result for the same address replaces the earlier one.
                btValues.put(beaconMeasureVal.beaconCode ?: "", beaconMeasureVal)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)

            // Bt scanning has failed: switch off the adapter and report it
            if( errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ){
                btAdapter.disable() // Just switch off bt adapter
                mBeaconsObservable.onNext(InResult.failure(NotAvailableBtAdapterExc()))
            }
        }
    }
}
