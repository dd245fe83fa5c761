/*
 * Handles GATT events from a Bluetooth LE push-to-talk button and turns its notifications into PTT
 * requests on the shared PttManager. On connect it starts service discovery and reports the
 * connection. Once services are found it subscribes to the button characteristic, and each change
 * notification is then decoded and mapped to PTT on or off. On disconnect it requests PTT off
 * before reporting the disconnection, so a lost link does not leave PTT held.
 */
package com.norvivex.flex.service.bluetooth.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.util.Log

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.bluetooth.IBTDeviceConnectionListener
import com.norvivex.flex.service.managers.ptt.PttManager

import java.util.UUID

class SeecodeButtonCallback(private val deviceName: String, private val deviceConnectionCallback : IBTDeviceConnectionListener): BluetoothGattCallback() {

    /**
     * May be null; every use goes through ?., so PTT requests are then dropped.
     */
    private val pttManager = ServiceManagers.get(PttManager::class.java)

    private var mClickCondition: Boolean = false

    companion object {
        var DEVICE_NAME = "SHP-612Plus 98 or SHM-612 00bf"

        @JvmField val UUID_SEECODE_SERVICE = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb")
        @JvmField val UUID_SEECODE_BUTTON_CHARACTERISTIC = UUID.fromString("0000ffa8-0000-1000-8000-00805f9b34fb")

        var PTT_MASK = 1
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.d("BluetoothManager", "STATE_CONNECTED")
            // Discovery finishes asynchronously in onServicesDiscovered, where the button
            // subscription is set up.
            gatt.discoverServices()

            deviceConnectionCallback.onBTConnected(deviceName)
        }

        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d("BluetoothManager", "STATE_DISCONNECTED")
            pttManager?.requestPtt(false, PttManager.PTT_FROM_BLUETOOTH)
            deviceConnectionCallback.onBTDisconnected(deviceName)
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic) {
        Log.d("BluetoothManager", "onCharacteristicChanged state ${ch.properties} device $deviceName")
        super.onCharacteristicChanged(gatt, ch)

        // Bit 0x01 is PROPERTY_BROADCAST; when it is set the value is read as a 16-bit unsigned
        // integer, otherwise as 8-bit, in both cases from offset 0.
        val formatType = when {
            ch.properties and 0x01 != 0 -> BluetoothGattCharacteristic.FORMAT_UINT16
            else -> BluetoothGattCharacteristic.FORMAT_UINT8
        }
        val value = ch.getIntValue(formatType, 0)

        // PTT is on only when every bit of PTT_MASK is set; with mask 1, value 3 gives on and
        // value 2 gives off.
        if (PTT_MASK and value == PTT_MASK) {
            // PTT ON
            pttManager?.requestPtt(true, PttManager.PTT_FROM_BLUETOOTH)
        } else {
            // PTT OFF
            pttManager?.requestPtt(false, PttManager.PTT_FROM_BLUETOOTH)
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        var dstService = gatt.getService(UUID_SEECODE_SERVICE)
        if (dstService != null) {
            var characteristic: BluetoothGattCharacteristic? = dstService.getCharacteristic(UUID_SEECODE_BUTTON_CHARACTERISTIC)
            if (characteristic != null) {
                // This only enables local delivery. The descriptor write below asks the device to
                // actually send notifications.
                gatt.setCharacteristicNotification(characteristic, true)
                // 0x2902 is the standard Client Characteristic Configuration descriptor; if the
                // device lacks it, nothing is written and no button changes arrive.
                characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))?.let {
                    it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(it)
                }
            }
        }
        super.onServicesDiscovered(gatt, status)
    }
}
