/*
 * Scans for a Bluetooth LE advertiser whose name equals that of a given device and reports the
 * first match to the listener. scanLe stops any running scan, installs a fresh callback and calls
 * processBtScan. That method fetches the scanner on first use, arms a 15-second timeout on the
 * main looper and starts scanning. isScanning and mScanCallback are shared by the result callback,
 * the timeout and the next scanLe call. One process-wide instance is handed out through
 * double-checked locking on a volatile field.
 */
package com.norvivex.flex.service.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

public class BleScannerDevice {
    public volatile static BleScannerDevice mInstance = null;
    public OnBleDevicesListener mOnBleDevicesListener;
    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothLeScanner mLeScanner;
    public ScanCallback mScanCallback = null;
    public boolean isScanning = false;

    public BleScannerDevice(OnBleDevicesListener onBleDevicesListener, BluetoothAdapter bluetoothAdapter) {
        mOnBleDevicesListener = onBleDevicesListener;
        mBluetoothAdapter = bluetoothAdapter;
    }

    /**
     * Only the first call's listener and adapter are kept, and arguments passed on later calls are
     * ignored.
     */
    public static BleScannerDevice getInstance(OnBleDevicesListener onBleDevicesListener, BluetoothAdapter bluetoothAdapter) {
        if (mInstance == null) {
            synchronized (BleScannerDevice.class) {
                if (mInstance == null) {
                    mInstance = new BleScannerDevice(onBleDevicesListener, bluetoothAdapter);
                }
            }
        }
        return mInstance;
    }
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void scanLe(final BluetoothDevice boundedDevice) {
        // Each call replaces mScanCallback, stopping a scan that is still running. On the first
        // name match the callback stops the scan and reports the device.
        if (isScanning && mScanCallback != null && mLeScanner != null && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // stopScan must get the same callback object that started the scan, so the old scan is
            // stopped before mScanCallback is replaced.
            mLeScanner.stopScan(mScanCallback);
        }
        mScanCallback = new ScanCallback() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Matching is by name, not address. When both names are null, TextUtils.equals
                // treats them as equal.
                if (TextUtils.equals(result.getDevice().getName(), boundedDevice.getName())) {
                    isScanning = false;
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        // This callback instance is the one registered with startScan, so passing
                        // this stops exactly that scan.
                        mLeScanner.stopScan(this);
                    }
                    mOnBleDevicesListener.onDeviceFounded(result.getDevice());
                }
            }
        };
        processBtScan();
    }

    /**
     * Scan bluetooth low energy devices
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void processBtScan() {

        if (mLeScanner == null) {
            mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        // Captured so the timeout affects only the scan it was armed for. Example: scan A starts
        // at 0 s and scan B at 10 s. A's timeout at 15 s sees a different mScanCallback and
        // returns, leaving B running until its own timeout at 25 s.
        final ScanCallback callback = mScanCallback;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (callback != mScanCallback) {
                return;
            }
            if (isScanning && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mLeScanner != null) {
                mLeScanner.stopScan(callback);
            }
            isScanning = false;
        }, 15000);

        // Set even when the adapter is disabled and no scan starts, so isScanning stays true until
        // the timeout clears it.
        isScanning = true;
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mLeScanner.startScan(mScanCallback);
        }
    }

    /**
     * Called on the scan callback's thread with the first matching device, after the scan has been
     * stopped.
     */
    public interface OnBleDevicesListener {
        void onDeviceFounded(BluetoothDevice device);
    }
}
