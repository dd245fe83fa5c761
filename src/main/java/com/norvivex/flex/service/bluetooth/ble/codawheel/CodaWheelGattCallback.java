/*
 * Handles GATT events for the wheel device and turns its button gestures into app actions. On
 * connect it starts service discovery and reports the connection, and any other state releases PTT
 * and reports a disconnect. After a successful discovery it enables button notifications through
 * BleButton and writes the settings packet. Every later characteristic change is decoded to an int
 * and passed to BleButton.process. The inner listener maps gestures to actions: a press answers
 * the lone worker check, a triple click raises an emergency, and long press and release request
 * and release PTT.
 */
package com.norvivex.flex.service.bluetooth.ble.codawheel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.RequiresApi;

import com.norvivex.flex.features.emergency.EmergencyFeatureHelper;
import com.norvivex.flex.features.lone_worker.LoneWorkerFeature;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.bluetooth.IBTDeviceConnectionListener;
import com.norvivex.flex.service.managers.feature.FeatureManager;
import com.norvivex.flex.service.managers.ptt.PttManager;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class CodaWheelGattCallback extends BluetoothGattCallback {
    public static String DEVICE_NAME = "CODAWheel";

    public final PttManager mPttManager;
    public final BleButton mBleButton;
    public final Handler mHandler;

    public final String deviceName;
    public final IBTDeviceConnectionListener deviceConnectionCallback;

    public EmergencyFeatureHelper emergencyCallFeature = new EmergencyFeatureHelper();

    /**
     * Both Handlers use the constructing thread's Looper, so the constructor must run on a thread
     * that has one. The Handler given to BleButton runs the delayed settings write, and mHandler
     * runs the listener's posted actions.
     */
    public CodaWheelGattCallback(String deviceName, IBTDeviceConnectionListener deviceConnectionCallback){
        this.deviceName = deviceName;
        this.deviceConnectionCallback = deviceConnectionCallback;

        mPttManager = ServiceManagers.get(PttManager.class);

        mBleButton = new BleButton(new Handler(), new BleDeviceListenerImpl());
        mHandler = new Handler();
    }

    /**
     * Only STATE_CONNECTED counts as connected. Connecting, disconnecting and disconnected all
     * take the else path, which releases any PTT request before reporting the disconnect.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();

            if (deviceConnectionCallback != null) {
                deviceConnectionCallback.onBTConnected(deviceName);
            }

            return;
        } else {
            if (mPttManager != null) mPttManager.requestPtt(false, 6);
            if (deviceConnectionCallback != null) {
                deviceConnectionCallback.onBTDisconnected(deviceName);
            }

            return;
        }
    }

    /**
     * Reads the first value of any changed characteristic, as a 16-bit unsigned value when it has
     * the broadcast property and as 8-bit otherwise. A state notification of 0x01 becomes value 1
     * and is handled as BUTTON_PRESSED. Errors, such as an empty value, are caught and dropped.
     */
    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        try {
            int format = -1;

            int properties = characteristic.getProperties();
            if ((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }

            int value = characteristic.getIntValue(format, 0);

            mBleButton.process(gatt.getDevice(), value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Settings are written only when discovery succeeded and hasService found the button
     * characteristics and queued the notification request; the write itself happens 500 ms later.
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (mBleButton.hasService(gatt)) {

                // Passes fcn 0x0A and 0x8000 for all four durations, which packs as 0A 00 80 00 80
                // 00 80 00 80.
                mBleButton.writeSettings(gatt,
                        0x0A,
                        0x8000,
                        0x8000,
                        0x8000,
                        0x8000);

            }
        }
    }

    /**
     * Receives gestures from BleButton on GATT or Timer threads. Press and triple click are posted
     * to mHandler, while long press and long release call mPttManager on the calling thread.
     */
    public class BleDeviceListenerImpl implements BleDeviceListener {
        private BleDeviceListenerImpl() {}

        @Override
        public void onButtonPressed(BluetoothDevice device) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoneWorkerFeature feature = ServiceManagers.get(FeatureManager.class).getFeature(LoneWorkerFeature.class);
                    if (feature != null) {
                        feature.loneWorkerRespond();
                    }
                }
            });
        }

        /**
         * Release, click and double click trigger no action here.
         */
        @Override
        public void onButtonReleased(BluetoothDevice device) {

        }

        @Override
        public void onButtonClicked(BluetoothDevice device) {

        }

        @Override
        public void onButtonDoubleClicked(BluetoothDevice device) {

        }

        @Override
        public void onButtonTripleClicked(BluetoothDevice device) {
            mHandler.post(() -> emergencyCallFeature.throwEmergency(false, false));
        }

        /**
         * Reached from the long-press timer or from a firmware long-press code; 6 is the same
         * argument used when the link drops.
         */
        @Override
        public void onButtonLongPressed(BluetoothDevice device) {
            mPttManager.requestPtt(true, 6);
        }

        @Override
        public void onButtonLongReleased(BluetoothDevice device) {
            mPttManager.requestPtt(false, 6);
        }
    }
}
