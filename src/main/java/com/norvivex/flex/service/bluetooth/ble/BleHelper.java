/*
 * Picks the GATT callback class for a Bluetooth LE accessory from its advertised name. Two device
 * types match by exact name, Aina matches on its first three characters, and Seecode matches when
 * the whole name occurs inside its DEVICE_NAME. On platforms below API 18, or when nothing
 * matches, it returns null.
 */
package com.norvivex.flex.service.bluetooth.ble;

import android.bluetooth.BluetoothGattCallback;
import android.os.Build;

import com.norvivex.flex.service.bluetooth.IBTDeviceConnectionListener;
import com.norvivex.flex.service.bluetooth.ble.aina.AinaGattCallback;
import com.norvivex.flex.service.bluetooth.ble.codawheel.CodaWheelGattCallback;
import com.norvivex.flex.service.bluetooth.ble.midland.MidlandGattCallback;

public class BleHelper
{
    public static BluetoothGattCallback getCallback(String deviceName, IBTDeviceConnectionListener callback)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            if (CodaWheelGattCallback.DEVICE_NAME.equals(deviceName)) return new CodaWheelGattCallback(deviceName, callback);
            if (MidlandGattCallback.Companion.getDEVICE_NAME().equals(deviceName)) return new MidlandGattCallback(deviceName, callback);
            // Names shorter than three characters, or null, skip both the Aina and Seecode checks
            // and fall through to null.
            if (deviceName != null && deviceName.length() >= 3)
            {
                String temp = deviceName.substring(0, 3);
                if (AinaGattCallback.Companion.getDEVICE_NAME1().equals(temp)
                        || AinaGattCallback.Companion.getDEVICE_NAME2().equals(temp)) {
                    return new AinaGattCallback(deviceName, callback);
                }else {
                    // The containment runs in reverse: the device name must be a substring of
                    // DEVICE_NAME, not the other way round.
                    if( SeecodeButtonCallback.Companion.getDEVICE_NAME().contains(deviceName) ) {
                        return new SeecodeButtonCallback(deviceName, callback);
                    }
                }
            }
        }

        // Null means the device has no dedicated callback or the platform lacks the LE GATT API.
        return null;
    }
}
