/*
 * Ranges iBeacon-layout advertisements through the AltBeacon library and publishes one map of
 * readings per ranging cycle. startScan configures the shared BeaconManager, adds the layout
 * parser and binds this object as consumer if the availability check passes. The library then
 * calls onBeaconServiceConnect, which installs the range notifier and starts ranging over a region
 * matching every identifier. The BeaconConsumer methods bind and unbind through the context given
 * in startScan, so they only work between startScan and stopScan.
 */
package com.norvivex.flex.features.indoor.signal_sniffer.scanners

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build

import com.norvivex.connectiongateway.retrofit.beans.BeaconMeasureValue
import com.norvivex.flex.features.indoor.common_entities.BeaconsMeasured
import com.norvivex.flex.features.indoor.common_entities.InResult

import io.reactivex.subjects.PublishSubject

import java.util.Locale

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.BleNotAvailableException
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region

class ScannerIBeacons: IBeaconsScanner, BeaconConsumer{

    override fun getObservableBeacons(): PublishSubject<InResult<BeaconsMeasured>> {
        return mBeaconsObservable
    }

    private val mIBeaconParserValue = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"
    private val mBeacons: HashMap<String, BeaconMeasureValue> = HashMap()
    private var mBeaconManager: BeaconManager?= null
    private var mContext: Context?= null
    private var mIsIBeaconsSupported = false;
    private val mBeaconsObservable: PublishSubject<InResult<BeaconsMeasured>> = PublishSubject.create()
    private var mRangeNotifier: RangeNotifier?= null

    override fun getApplicationContext(): Context {
        // Library calls that arrive before startScan or after stopScan throw here.
        if(mContext == null) throw NullPointerException("ScannerIBeacons context is null")

        return mContext!!
    }

    override fun unbindService(serviceConnection: ServiceConnection?) {
        serviceConnection?.let { mContext?.unbindService(it) }
    }

    override fun bindService(intent: Intent?, serviceConnection: ServiceConnection?,flags: Int): Boolean {
        return if(serviceConnection !=null) mContext?.bindService(intent, serviceConnection, flags) ?: false else false
    }

    override fun onBeaconServiceConnect() {
        // Removes any notifier left on the shared manager, so a reconnect does not deliver each
        // cycle twice.
        mBeaconManager?.removeAllRangeNotifiers()

        mRangeNotifier = object : RangeNotifier {
            override fun didRangeBeaconsInRegion(beacons: MutableCollection<Beacon>?, region: Region?) {
                beacons?.forEach {
                    // For example, identifiers a, 1 and 2 give the key A-1-2; the same beacon seen
                    // twice in one cycle keeps its last RSSI.
                    val beaconCode: String = "${it.id1}-${it.id2}-${it.id3}".toUpperCase(Locale.getDefault())

                    // Save beacons measures
                    mBeacons[beaconCode] = BeaconMeasureValue(beaconCode, it.rssi.toDouble(), IBeaconsScanner.BeaconType.BLUETOOTH.value.toString())
                }

                // Send beacons measures
                mBeaconsObservable.onNext(InResult(BeaconsMeasured(mBeacons)))

                // Reset values and start new cycle of scanning
                mBeacons.clear()
            }
        }

        mRangeNotifier?.let { mBeaconManager?.addRangeNotifier(it) }

        // Make range
        mBeaconManager?.startRangingBeaconsInRegion(Region("myRangingUniqueId", null, null, null));
    }

    override fun startScan(context: Context, scanInterval: Long) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw BleNotAvailableException("BLE not supported at this android version")
        }

        mContext = context

        mBeaconManager = BeaconManager.getInstanceForApplication(context)
        // Seconds are converted to milliseconds; this is the pause between foreground scan cycles.
        mBeaconManager?.foregroundBetweenScanPeriod = scanInterval * 1000L
        mBeaconManager?.beaconParsers?.add( BeaconParser().setBeaconLayout(mIBeaconParserValue) )

        // If the check fails, nothing is bound, no result is ever published, and stopScan skips
        // unbinding.
        mIsIBeaconsSupported = mBeaconManager?.checkAvailability() ?: false

        if( mIsIBeaconsSupported )
            mBeaconManager?.bind(this)
    }

    override fun stopScan() {

        if( mIsIBeaconsSupported ){
            mBeaconManager?.unbind(this)
            mRangeNotifier?.let { mBeaconManager?.removeRangeNotifier(it) }
        }

        // References are dropped whether or not a bind happened, so a new startScan is needed
        // before scanning again.
        mBeaconManager = null
        mRangeNotifier = null
        mContext = null
    }
}
