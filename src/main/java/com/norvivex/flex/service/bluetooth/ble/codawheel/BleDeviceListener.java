/*
 * Gesture callbacks that BleButton calls from the GATT callback thread or from its own timer
 * threads, so implementations may run off the main thread.
 */
package com.norvivex.flex.service.bluetooth.ble.codawheel;

import android.bluetooth.BluetoothDevice;

public interface BleDeviceListener
{
    void onButtonPressed(BluetoothDevice device);
    void onButtonReleased(BluetoothDevice device);
    void onButtonClicked(BluetoothDevice device);
    void onButtonDoubleClicked(BluetoothDevice device);
    void onButtonTripleClicked(BluetoothDevice device);
    void onButtonLongPressed(BluetoothDevice device);
    void onButtonLongReleased(BluetoothDevice device);
}
