/*
 * Gathers a snapshot of device state as a string-to-string map: battery percentage and charging
 * flag, a 0–5 signal level, the active network's type name, and whether GPS and Bluetooth are on.
 * Construction starts GSM signal monitoring through a SignalStrengthListener. Each
 * getDeviceDetails call reads that listener's latest level, and stop ends the monitoring.
 */
package com.norvivex.flex.features.device_details;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import java.util.HashMap;

public class DeviceDetailsCollector {
    public Context mCtx;
    public SignalStrengthListener signalStrengthListener;

    public DeviceDetailsCollector(Context ctx) {
        this.mCtx = ctx;
        // Listening starts at construction rather than per request, so a later request reads
        // whatever updates arrived in between; before the first update the level is -1.
        signalStrengthListener = new SignalStrengthListener(ctx);
        signalStrengthListener.startListeningGsm();
    }

    public void stop() {
        signalStrengthListener.stopListening();
    }


    public HashMap<String, String> getDeviceDetails() {
        HashMap<String, String> deviceDetails = new HashMap<>();

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering with a null receiver only returns the last sticky battery broadcast without
        // subscribing, so there is nothing to unregister afterwards.
        Intent batteryStatus = mCtx.registerReceiver(null, ifilter);

        // Are we charging / charged?
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL);

        // How far is Battery?
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // The raw level is scaled to a percentage: level 45 with scale 100 gives 45.0, stored as
        // the string "45.0".
        double batteryPct = level * 100.0 / (double) scale;
        deviceDetails.put("battery", Double.toString(batteryPct));
        deviceDetails.put("charger", Boolean.toString(isCharging));
        deviceDetails.put("signal", Integer.toString(signalStrengthListener.getSignalLevel()));

        ConnectivityManager connectivityManager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Stays empty unless a network is connected and is Wi-Fi or mobile; Wi-Fi stores the type
        // name, while mobile stores the subtype name for the radio technology.
        String serviceType = "";
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                serviceType = activeNetworkInfo.getTypeName();
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                serviceType = activeNetworkInfo.getSubtypeName();
            }
        }
        deviceDetails.put("services", serviceType);

        LocationManager service = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        deviceDetails.put("GPS", Boolean.toString(enabled));

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter, and that case is reported as "false".
        deviceDetails.put("bluetooth", Boolean.toString(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()));

        return deviceDetails;
    }
}
