/*
 * Drives a Zebra EMDK barcode scanner for a LoginActivity and passes each decoded barcode to it.
 * The constructor requests the EMDK manager. onOpened then gets the BarcodeManager, listens for
 * connection changes and starts reading. The activity's onPause, onResume and onDestroy tear the
 * scanner down and rebuild it. Scans arrive in onData and are forwarded on the main thread.
 * onStatus starts a new read each time the scanner goes idle, but only while continuous mode is
 * on. emdkManager, barcodeManager and scanner are shared by all these callbacks and set to null as
 * their resources are released.
 */
package com.norvivex.flex.service.zebra

import android.util.Log

import com.symbol.emdk.EMDKManager
import com.symbol.emdk.EMDKResults
import com.symbol.emdk.barcode.BarcodeManager
import com.symbol.emdk.barcode.ScanDataCollection
import com.symbol.emdk.barcode.Scanner
import com.symbol.emdk.barcode.ScannerException
import com.symbol.emdk.barcode.ScannerInfo
import com.symbol.emdk.barcode.ScannerResults
import com.symbol.emdk.barcode.StatusData
import com.norvivex.flex.app.main.view.LoginActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class ZebraBarcodeScaner(private val loginActivity: LoginActivity) : EMDKManager.EMDKListener, Scanner.StatusListener,
        BarcodeManager.ScannerConnectionListener, Scanner.DataListener {
    private var emdkManager: EMDKManager? = null
    private var barcodeManager: BarcodeManager? = null
    private var scanner: Scanner? = null
    /**
     * While true, every IDLE status starts another read, so scanning continues without further
     * calls. stopScan clears it before cancelling so a later IDLE does not restart reading.
     */
    private var bContinuousMode = true
    val TAG = ZebraBarcodeScaner::class.java.simpleName
    init {
        // Request the EMDK manager
        val results = EMDKManager.getEMDKManager(loginActivity, this)
        // On failure no manager is stored, so onResume and onPause skip their manager-dependent
        // steps; the activity gets the failing result through onScannerError.
        if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
            loginActivity.onScannerError(results)
        }
    }
    /**
     * Cancels reading and releases the scanner before dropping the connection listener and the
     * barcode feature. emdkManager is kept so onResume can get the BarcodeManager again.
     */
    fun onPause() {
        stopScan()
        deInitScanner()
        barcodeManager?.removeConnectionListener(this)
        if (emdkManager != null) {
            emdkManager!!.release(EMDKManager.FEATURE_TYPE.BARCODE)
        }
    }

    /**
     * Does nothing until onOpened has stored the manager. It sets continuous mode back on after
     * stopScan cleared it, and initScanner only enables the scanner; reading resumes when the next
     * IDLE status reaches onStatus.
     */
    fun onResume() {
        if (emdkManager != null) {
            barcodeManager = emdkManager!!.getInstance(EMDKManager.FEATURE_TYPE.BARCODE) as? BarcodeManager
            barcodeManager?.addConnectionListener(this)
            bContinuousMode = true
            initScanner()
        }
    }

    override fun onOpened(emdkManager: EMDKManager) {
        this.emdkManager = emdkManager
        // Acquire the barcode manager resources
        barcodeManager = emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE) as? BarcodeManager
        // Add connection listener
        barcodeManager?.addConnectionListener(this)
        startScan()
    }

    /**
     * Clears all three fields, so later onPause and onResume calls fall through their null checks.
     */
    override fun onClosed() {
        if (emdkManager != null) {
            barcodeManager?.removeConnectionListener(this)
            // Release the barcode manager resources
            emdkManager!!.release()
            scanner = null
            barcodeManager = null
            emdkManager = null
        }
    }

    override fun onData(scanDataCollection: ScanDataCollection?) {
        if (scanDataCollection != null) {
            // Collections whose result is not SUCCESS are dropped without logging.
            val scanData = if (scanDataCollection.result ==
                    ScannerResults.SUCCESS) scanDataCollection else null
            if (scanData != null) {
                // Each ScanData item is emitted in turn. With two barcodes, scannerResult and
                // setUserAndPassword each run twice, in order, on the main thread. Errors are only
                // logged.
                Observable.fromIterable(scanData.scanData)
                        .observeOn(AndroidSchedulers.mainThread())
                        .map { it.data }
                        .subscribe(Consumer { data ->
                            loginActivity.scannerResult(data)
                            loginActivity.setUserAndPassword()
                        }, Consumer { _ -> Log.e(TAG, "Error parsing data") })
            }
        }
    }

    override fun onStatus(statusData: StatusData) {
        val state = statusData.state
        when (state) {
            StatusData.ScannerStates.IDLE -> {
                Log.d(TAG, statusData.friendlyName + " is enabled and idle...")
                if (bContinuousMode) {
                    scanner?.read()
                }
            }
            StatusData.ScannerStates.WAITING -> Log.d(TAG, "Scanner is waiting for trigger press...")
            StatusData.ScannerStates.SCANNING -> Log.d(TAG, "Scanning...")
            StatusData.ScannerStates.DISABLED -> Log.d(TAG, statusData.friendlyName + " is disabled.")
            StatusData.ScannerStates.ERROR -> Log.d(TAG, "An error has occurred.")
            else -> {
            }
        }


    }

    /**
     * Acts only when the changed device has the same friendly name as the default scanner,
     * ignoring case. For example, default "Imager" and an event for "imager" with CONNECTED calls
     * initScanner. If several devices are marked default, the last one in the list wins.
     */
    override fun onConnectionChange(scannerInfo: ScannerInfo, connectionState: BarcodeManager.ConnectionState) {
        val friendlyName = scannerInfo.friendlyName
        var deviceName = ""
        // Get the default device name
        val scannerInfoList = barcodeManager?.supportedDevicesInfo
        if (scannerInfoList != null) {
            for (i in scannerInfoList) {
                if (i.isDefaultScanner) {
                    deviceName = i.friendlyName
                }
            }
        }
        if (scannerInfoList != null && deviceName.equals(friendlyName, ignoreCase = true)) {
            when (connectionState) {
                BarcodeManager.ConnectionState.CONNECTED -> initScanner()
                BarcodeManager.ConnectionState.DISCONNECTED -> deInitScanner()
            }

        }

    }

    /**
     * read() runs before the trigger type is set. If read throws, the exception is logged and
     * bContinuousMode and the trigger type are left unchanged.
     */
    private fun startScan() {
        if (scanner == null) {
            initScanner()
        }
        if (scanner != null) {
            try {
                scanner!!.read()
                bContinuousMode = true
                // Set the trigger type
                scanner!!.triggerType = Scanner.TriggerType.HARD
            } catch (e: ScannerException) {
                Log.e(TAG, e.localizedMessage)
            }
        }
    }

    private fun stopScan() {
        if (scanner != null) {
            try {
                bContinuousMode = false
                scanner!!.cancelRead()
            } catch (e: ScannerException) {
                Log.e(TAG, e.localizedMessage)
            }
        }
    }

    /**
     * Does nothing while a scanner exists. If no default device is found, scanner stays null and
     * the safe calls below do nothing. Listeners are attached before enable().
     */
    private fun initScanner() {
        if (scanner == null) {
            if (barcodeManager != null) {
                // Get default Scanner device from BarcodeManager
                val scannerInfoList = barcodeManager!!.supportedDevicesInfo
                if (scannerInfoList != null) {
                    for (i in scannerInfoList) {
                        if (i.isDefaultScanner) {
                            scanner = barcodeManager?.getDevice(i)
                        }
                    }
                }
            }
            // Add data listener
            scanner?.addDataListener(this)
            // Add status listener
            scanner?.addStatusListener(this)
            try {
                // Enable the scanner
                scanner?.enable()
            } catch (e: ScannerException) {
                Log.e(TAG, e.localizedMessage)
            }
        }
    }

    /**
     * The two try blocks are separate, so a failing cancelRead or disable still lets the listeners
     * be removed and the device released. The field is nulled either way, so the next initScanner
     * fetches a new device.
     */
    private fun deInitScanner() {
        if (scanner != null) {
            try {
                scanner!!.cancelRead()
                scanner!!.disable()
            } catch (e: ScannerException) {
                Log.e(TAG, e.localizedMessage)
            }
            try {
                scanner!!.removeDataListener(this)
                scanner!!.removeStatusListener(this)
                scanner!!.release()
            } catch (e: ScannerException) {
                Log.e(TAG, e.localizedMessage)
            }
            scanner = null
        }
    }

    /**
     * Unlike onPause, this calls release() with no feature argument and leaves the fields set.
     */
    fun onDestroy() {
        deInitScanner()
        if (barcodeManager != null) {
            barcodeManager!!.removeConnectionListener(this)
        }
        // Release all the BarcodeManager resources
        if (emdkManager != null) {
            emdkManager!!.release()
        }
    }
}
