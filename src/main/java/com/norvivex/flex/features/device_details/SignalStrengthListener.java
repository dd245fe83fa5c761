/*
 * Keeps one signal level on a 0–5 scale, fed either by Wi-Fi RSSI broadcasts or by telephony
 * signal-strength callbacks, and switches between the two sources. Each start method detaches the
 * other source and sets its own flag. The callbacks check their flag before writing, so an event
 * from the detached source does not overwrite the level. signalLevel stays -1 until the first
 * reading, and stopListening detaches whichever sources are flagged.
 */
package com.norvivex.flex.features.device_details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.norvivex.flex.Globals;

public class SignalStrengthListener {
    public Context mCtx;
    public GsmSignalStrengthListener gsmListener;
    public boolean wifiListening = false;
    public boolean gsmListening = false;
    /**
     * -1 means no reading yet; every reading maps into the range 0 to 5.
     */
    public int signalLevel = -1;

    public SignalStrengthListener(Context ctx) {
        this.mCtx = ctx;
        gsmListener = new GsmSignalStrengthListener();
    }

    public void startListeningWifi() {
        if (gsmListening) {
            try {
                TelephonyManager manager = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
                manager.listen(gsmListener, PhoneStateListener.LISTEN_NONE);
                gsmListening = false;
            } catch (IllegalArgumentException ex) {
                Globals.INSTANCE.logError(this, "Error unregistering GSM listener", ex);
            }
        }
        // wifiListener is set by a field initializer, which runs before the constructor body, so
        // it is already non-null here.
        mCtx.registerReceiver(wifiListener, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        wifiListening = true;
        // Takes a reading immediately instead of waiting for the first RSSI-change broadcast.
        checkWifi();
    }

    public void startListeningGsm() {
        if (wifiListening) {
            try {
                mCtx.unregisterReceiver(wifiListener);
                wifiListening = false;
            } catch (IllegalArgumentException ex) {
                Globals.INSTANCE.logError(this, "Error unregistering WIFI listener", ex);
            }
        }
        TelephonyManager manager = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_SIGNAL_STRENGTHS subscribes gsmListener to signal-strength callbacks; the other
        // methods pass LISTEN_NONE to remove that subscription.
        manager.listen(gsmListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        gsmListening = true;
    }

    public void stopListening() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is caught here so that stopping does not fail.
        if (wifiListening) {
            try {
                mCtx.unregisterReceiver(wifiListener);
            } catch (IllegalArgumentException ex) {
                // ignore
            }
        }
        if (gsmListening) {
            try {
                TelephonyManager manager = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
                manager.listen(gsmListener, PhoneStateListener.LISTEN_NONE);
            } catch (IllegalArgumentException ex) {
                // ignore
            }
        }
    }

    public void checkWifi() {
        if (wifiListening) {
            WifiManager wm = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
            onWifiSignalStrengthsChanged(wm.getConnectionInfo().getRssi());
        }
    }

    protected void onWifiSignalStrengthsChanged(int rssi) {
        int newLevel;
        // The bands are 7 dBm wide below -60. For example, an RSSI of -70 fails the -67 test and
        // passes the -74 test, giving level 3, and anything below -88 gives 0.
        if (rssi >= -60) {
            newLevel = 5;
        } else if (rssi >= -67) {
            newLevel = 4;
        } else if (rssi >= -74) {
            newLevel = 3;
        } else if (rssi >= -81) {
            newLevel = 2;
        } else if (rssi >= -88) {
            newLevel = 1;
        } else {
            newLevel = 0;
        }
        signalLevel = newLevel;
    }

    protected void onGsmSignalStrengthsChanged(int level) {
        int newlevel;
        // 99 is the ASU value for an unknown strength and maps to 0. Other values fall into steps
        // of 5: an ASU of 12 gives 3, and 20 or more gives 5.
        if (level == 99) {
            newlevel = 0;
        } else if (level >= 20) {
            newlevel = 5;
        } else if (level >= 15) {
            newlevel = 4;
        } else if (level >= 10) {
            newlevel = 3;
        } else if (level >= 5) {
            newlevel = 2;
        } else if (level >= 1) {
            newlevel = 1;
        } else {
            newlevel = 0;
        }
        signalLevel = newlevel;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public BroadcastReceiver wifiListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag check keeps a broadcast delivered after switching to GSM from overwriting
            // the GSM-based level.
            if (wifiListening) {
                WifiManager wm = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
                int rssi = wm.getConnectionInfo().getRssi();
                onWifiSignalStrengthsChanged(rssi);
            }
        }
    };

    public class GsmSignalStrengthListener extends PhoneStateListener {
        /**
         * The constructor is private, so only the enclosing class creates instances. As an inner
         * class it can read gsmListening and update signalLevel.
         */
        private GsmSignalStrengthListener() {
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength ss) {
            if (gsmListening) {
                onGsmSignalStrengthsChanged(ss.getGsmSignalStrength());
            }
            super.onSignalStrengthsChanged(ss);
        }
    }
}
