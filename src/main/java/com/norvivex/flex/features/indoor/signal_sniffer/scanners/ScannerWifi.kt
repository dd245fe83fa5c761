/*
 * Requests a Wi-Fi scan every scanInterval seconds and publishes each completed scan as a map from
 * upper-cased BSSID to signal level. startScan registers a receiver for the scan-results broadcast
 * and starts a timer on the io scheduler whose ticks only request scans. Results arrive separately
 * through WiFiBroadcastReceiver, which reads the manager's latest results. stopScan unregisters
 * the receiver and clears the started flag, and the timer then ends at its next tick.
 */
package com.norvivex.flex.features.indoor.signal_sniffer.scanners

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager

import com.norvivex.connectiongateway.retrofit.beans.BeaconMeasureValue
import com.norvivex.flex.features.indoor.common_entities.BeaconsMeasured
import com.norvivex.flex.features.indoor.common_entities.InResult

import io.reactivex.Observable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ScannerWifi: IBeaconsScanner{

    override fun getObservableBeacons(): PublishSubject<InResult<BeaconsMeasured>> {
        return mBeaconsObservable
    }

    /**
     * One receiver instance is kept so stopScan unregisters the same object that startScan
     * registered.
     */
    private val mWifiReceiver = WiFiBroadcastReceiver()
    private var mContext: Context?= null
    private var wifiManager: WifiManager?= null
    private val mBeaconsObservable: PublishSubject<InResult<BeaconsMeasured>> = PublishSubject.create()
    private var isStarted: AtomicBoolean = AtomicBoolean(false)


    override fun startScan(context: Context, scanInterval: Long) {
        mContext = context

        val appContext = context.applicationContext
        // The service comes from the application context, while the receiver is registered on the
        // context that was passed in.
        wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        mContext?.registerReceiver( mWifiReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) )

        isStarted.set(true)

        Observable.interval(scanInterval, TimeUnit.SECONDS)
                .takeWhile { isStarted.get() }
                .subscribeOn(Schedulers.io())
                .subscribe(object: DisposableObserver<Long>() {
                    override fun onComplete() {}
                    override fun onError(e: Throwable) {}
                    override fun onNext(t: Long) {
                        // The return value is ignored; a refused request just produces no
                        // broadcast for this tick.
                        wifiManager?.startScan()
                    }
                })
    }

    override fun stopScan(){
        mContext?.unregisterReceiver(mWifiReceiver)
        isStarted.set(false)
        mContext = null
    }

    private fun onWifiScanResultsReceived(wifiScanResults: List<ScanResult>){
        val beaconMeasures = HashMap<String, BeaconMeasureValue>()

        wifiScanResults.forEach {
            // Upper-casing with the default locale maps one access point reported in different
            // letter case to the same entry.
            val beaconCodeWifi = it.BSSID.toUpperCase(Locale.getDefault())
            val beaconMeasureVal = BeaconMeasureValue( beaconCodeWifi, it.level.toDouble(), IBeaconsScanner.BeaconType.WIFI.value.toString() )

            // Entries with the same BSSID overwrite each other, and the last one in the list is
            // kept.
            beaconMeasures[it.BSSID.toUpperCase(Locale.getDefault())] = beaconMeasureVal
        }

        mBeaconsObservable.onNext( InResult(BeaconsMeasured(beaconMeasures)) )
    }

    inner class WiFiBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null && action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
                // Scan results from scans started elsewhere also arrive here, so a batch can be
                // published without a tick.
                wifiManager?.scanResults?.let { onWifiScanResultsReceived(it) }
            }
        }
    }
}
