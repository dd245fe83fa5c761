/*
 * Turns notifications from a Bluetooth LE push-button into PTT requests and emergency alerts. A
 * connected state starts service discovery and tells the listener. A successful discovery enables
 * notifications on one characteristic by also writing its descriptor. Each later value change
 * carries a key code in its first byte, which is sent to PttManager or to a delayed emergency
 * timer. Any state other than connected releases PTT and reports a disconnect.
 */
package com.norvivex.flex.service.bluetooth.ble.midland

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import com.norvivex.flex.features.emergency.EmergencyFeatureHelper
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.bluetooth.IBTDeviceConnectionListener
import com.norvivex.flex.service.managers.ptt.PttManager
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * API 18 is the level where the Bluetooth LE GATT classes used here first exist.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class MidlandGattCallback(val deviceName: String,
                          val deviceConnectionCallback: IBTDeviceConnectionListener) : BluetoothGattCallback() {

    private val TAG = MidlandGattCallback::class.java.simpleName

    /**
     * May be null; every call goes through a safe call, so PTT events are silently dropped when no
     * PttManager is registered.
     */
    private val pttManager = ServiceManagers.get(PttManager::class.java)

    private val emergencyCallFeature = EmergencyFeatureHelper()
    /**
     * The only state shared between an SOS press and its release; it holds the pending timer so
     * that the release can cancel it.
     */
    private var emergencyDispose: Disposable? = null

    companion object {
        var DEVICE_NAME = "Midland BTT Button"
        val UUID_MIDLAND_SERVICE: UUID = UUID.fromString("b26c1523-94cb-414b-b448-262f1c613e67")
        val UUID_MIDLAND_SERVICE_CHARACTERISTIC: UUID = UUID.fromString("b26c1524-94cb-414b-b448-262f1c613e67")
        val UUID_MIDLAND_CHARACTERISTIC_DESCRIPTOR: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Compared only against the first byte of each notification; any other value is ignored.
         */
        var SOS_PRESS: Byte = 0x06
        var RELEASE_SOS: Byte = 0x07

        var PTT_PRESS: Byte = 0x66
        var PTT_RELEASE: Byte = 0x67
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        Log.d(TAG, "onConnectionStateChange() called $newState")
        super.onConnectionStateChange(gatt, status, newState)

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Discovery completes later in onServicesDiscovered, which turns on notifications;
            // until then no key events arrive, even though the listener already hears of the
            // connection.
            gatt?.discoverServices()

            deviceConnectionCallback.onBTConnected(deviceName)
        } else {
            // Every state other than connected, including connecting and disconnecting, is
            // reported as disconnected, and a PTT held by the button is released.
            pttManager?.requestPtt(false, PttManager.PTT_FROM_BLUETOOTH)
            deviceConnectionCallback.onBTDisconnected(deviceName)
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
        Log.d(TAG, "onCharacteristicChanged() called ${characteristic?.value}")
        super.onCharacteristicChanged(gatt, characteristic)

        try {
            // An empty value makes get(0) throw, which the catch below absorbs.
            val keyCode = characteristic?.value?.get(0)

            if (keyCode != null && keyCode == SOS_PRESS) {
                // Emergency is raised only if the SOS button is held for two seconds
                emergencyDispose = Observable
                        .timer(2, TimeUnit.SECONDS)
                        .subscribe {
                            // The timer emits on RxJava's computation scheduler, so this call runs
                            // off the Bluetooth callback thread.
                            emergencyCallFeature.throwEmergency(
                                    false,
                                    true)
                        }
            } else if (keyCode != null && keyCode == RELEASE_SOS) {
                // A release with no pending timer, or with one that has already fired, does
                // nothing.
                if (emergencyDispose != null && !emergencyDispose!!.isDisposed) {
                    emergencyDispose?.dispose()
                }
            } else if (keyCode != null && keyCode == PTT_PRESS) {
                pttManager?.requestPtt(true, PttManager.PTT_FROM_BLUETOOTH)
            } else if (keyCode != null && keyCode == PTT_RELEASE) {
                pttManager?.requestPtt(false, PttManager.PTT_FROM_BLUETOOTH)
            }
        } catch (ex: Exception) {
            // Exceptions thrown while dispatching a key are printed, not passed back to the GATT
            // callback.
            ex.printStackTrace()
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        Log.d(TAG, "onServicesDiscovered() called $status")
        super.onServicesDiscovered(gatt, status)

        // On any other status nothing is enabled and the button sends no events.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val service = gatt.getService(UUID_MIDLAND_SERVICE)
            val characteristic = service?.getCharacteristic(UUID_MIDLAND_SERVICE_CHARACTERISTIC)

            // Enabling notifications locally only routes them to this callback; the descriptor
            // write below asks the device to send them.
            gatt.setCharacteristicNotification(characteristic, true)
            val descriptor = characteristic?.getDescriptor(UUID_MIDLAND_CHARACTERISTIC_DESCRIPTOR)
            descriptor?.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

            gatt.writeDescriptor(descriptor)
        }
    }

}
