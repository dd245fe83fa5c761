package com.norvivex.flex.service.bluetooth

/**
 * Told when a Bluetooth PTT device (SPP, headset profile or BLE button) connects or drops, by its name.
 */
interface IBTDeviceConnectionListener {
    fun onBTConnected(deviceName: String?)
    fun onBTDisconnected(deviceName: String?)
}
