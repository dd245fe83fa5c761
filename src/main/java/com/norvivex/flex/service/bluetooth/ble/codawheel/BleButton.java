/*
 * Turns raw button state codes from a GATT notification into gestures, and holds the GATT
 * identifiers and lookup helpers for the button, battery and device-information services. Callers
 * first run hasService after service discovery; it checks the button service and enables
 * notifications on its state characteristic, and each notified value then goes to process. Press
 * and release codes drive a small state machine kept in the m-prefixed fields, where a 200 ms
 * click timer and a 1000 ms long-press timer decide between click, double, triple and long press.
 * The other codes are passed straight to the listener. Settings writes and reads are queued on the
 * supplied Handler after a 500 ms delay.
 */
package com.norvivex.flex.service.bluetooth.ble.codawheel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.norvivex.flex.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleButton {

    public static final String LOG_TAG = "NORVIVEX_LE";

    /**
     * State codes read from the state characteristic and dispatched by process; 0x02 has no
     * constant, so process ignores it.
     */
    public static final int BUTTON_RELEASED = 0x00;
    public static final int BUTTON_PRESSED = 0x01;
    public static final int BUTTON_CLICKED = 0x03;
    public static final int BUTTON_DOUBLE_CLICKED = 0x04;
    public static final int BUTTON_TRIPLE_CLICKED = 0x05;
    public static final int BUTTON_LONG_PRESSED = 0x06;
    public static final int BUTTON_LONG_RELEASED = 0x07;
    /**
     * CLICK_TIMER_MS is the click timer's window and the base unit of the maxTime limit in
     * buttonReleased. LONG_PRESS_TIMER_MS is how long a press must go without a release before
     * onButtonLongPressed fires.
     */
    public static final int CLICK_TIMER_MS = 200;
    public static final int LONG_PRESS_TIMER_MS = 1000;

    /**
     * One function byte plus four 16-bit values: 1 + 4 * 2 = 9 bytes, as built by
     * getSettingsByteArray.
     */
    public static final int SETTINGS_PACKET_SIZE = 9;

    public static final UUID UUID_SERVICE_BUTTON = UUID.fromString("2320AE58-8394-4652-95F7-0A872AC0958F");
    public static final UUID UUID_SERVICE_BUTTON_CHARATERISTIC_STATE = UUID.fromString("A0547DEC-3B67-4D22-980D-48B700801DC5");
    public static final UUID UUID_SERVICE_BUTTON_CHARATERISTIC_SETTINGS = UUID.fromString("481DE929-8D4C-4D9E-A574-772A73E63977");
    public static final UUID UUID_SERVICE_BUTTON_CHARATERISTIC_CONFIG = UUID.fromString("43587B6F-E912-4AAD-9F5B-30A32EAC1918");

    /**
     * Standard Client Characteristic Configuration descriptor, which setNotification writes to
     * turn notifications on or off.
     */
    public static final UUID UUID_SERVICE_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_SERVICE_HID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_SERVICE_BATTERY = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SERVICE_BATTERY_CHARATERISTIC_BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_SERVICE_DEVICE_INFORMATION = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SERVICE_DEVICE_INFORMATION_CHARATERISTIC_MANUFACTURER_NAME = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SERVICE_DEVICE_INFORMATION_CHARATERISTIC_SOFTWARE_REVISION = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SERVICE_DEVICE_INFORMATION_CHARATERISTIC_MODEL_NUMBER  = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");

    /**
     * Byte order of the 16-bit fields in the settings packet.
     */
    public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    /**
     * Gesture state, guarded by this object's monitor in buttonPressed, buttonReleased and the
     * click-timer task. init resets all of it except mPressed.
     */
    public Timer mClickTimer = null;
    public Timer mLongPressTimer = null;
    /**
     * Time of the first press in a sequence, or null while no sequence is running; buttonReleased
     * measures elapsed time from it.
     */
    public Long mButtonFirstPressedTime = null;
    public boolean mPressed = false;
    public boolean mLongPressed = false;
    /**
     * mPressedCount counts presses and mClickCount counts releases within one sequence; the click
     * timer reports a gesture only when both agree.
     */
    public int mPressedCount = 0;
    public int mClickCount = 0;

    /**
     * Set by hasService when the config characteristic exists, and never cleared afterwards.
     */
    public boolean mHasConfigInFirmware = false;

    /**
     * Runs the delayed settings read and write, so it must be non-null before writeSettings or
     * readSettings is called.
     */
    public Handler mHandler = null;

    public BleDeviceListener mDeviceListener = null;

    public BleButton(Handler handler, BleDeviceListener listener){
        mHandler = handler;

        mDeviceListener = listener;

        Log.d(LOG_TAG, "connect BleButton");
    }

    /**
     * Packs the settings into a 9-byte little-endian array, where fcn keeps its low 8 bits and
     * each other value keeps its low 16 bits. For fcn 0x0A and four values of 0x8000, the bytes
     * are 0A 00 80 00 80 00 80 00 80. Returns null if packing throws.
     */
    public static byte[] getSettingsByteArray(int fcn, int click, int doubleClick, int tripleClick, int longClick){
        byte[] payload = null;

        try
        {
            ByteBuffer buffer = ByteBuffer.allocate(SETTINGS_PACKET_SIZE);
            buffer.order(BYTE_ORDER);

            buffer.put((byte)fcn);
            buffer.putShort((short)click);
            buffer.putShort((short)doubleClick);
            buffer.putShort((short)tripleClick);
            buffer.putShort((short)longClick);
            payload = buffer.array();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return payload;
    }

    public boolean hasConfigInFirmware(){
        return mHasConfigInFirmware;
    }

    public void setBleListener(BleDeviceListener listener){
        mDeviceListener = listener;
    }



    /**
     * Checks the button service for its state and settings characteristics and, when both exist,
     * enables notifications on the state characteristic. Returns true only when that notification
     * request was accepted, and returns false on any exception. It records whether the config
     * characteristic exists even when it returns false.
     */
    public boolean hasService(BluetoothGatt bluetoothGatt){
        try {
            Log.d(LOG_TAG, "check hasService");

            BluetoothGattService service = bluetoothGatt.getService(UUID_SERVICE_BUTTON);
            if (service != null){
                BluetoothGattCharacteristic charStateCharacteristic = service.getCharacteristic(UUID_SERVICE_BUTTON_CHARATERISTIC_STATE);
                BluetoothGattCharacteristic charSettingsCharacteristic = service.getCharacteristic(UUID_SERVICE_BUTTON_CHARATERISTIC_SETTINGS);

                BluetoothGattCharacteristic charConfigCharacteristic = service.getCharacteristic(UUID_SERVICE_BUTTON_CHARATERISTIC_CONFIG);
                if (charConfigCharacteristic != null)
                    mHasConfigInFirmware = true;

                if (charStateCharacteristic != null && charSettingsCharacteristic != null){
                    if (setNotification(bluetoothGatt, charStateCharacteristic, true))
                        return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the settings characteristic, or null when the service or characteristic is missing
     * or the lookup throws.
     */
    private BluetoothGattCharacteristic getCharacteristicSettings(BluetoothGatt bluetoothGatt){
        BluetoothGattCharacteristic characteristic = null;

        try {
            BluetoothGattService service = bluetoothGatt.getService(UUID_SERVICE_BUTTON);
            if (service != null){
                characteristic = service.getCharacteristic(UUID_SERVICE_BUTTON_CHARATERISTIC_SETTINGS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return characteristic;
    }

    /**
     * Same lookup pattern as getCharacteristicSettings, here for the config characteristic; this
     * getter and the ones below only find characteristics and issue no read.
     */
    public BluetoothGattCharacteristic getCharacteristicConfig(BluetoothGatt bluetoothGatt){
        BluetoothGattCharacteristic characteristic = null;

        try {
            BluetoothGattService service = bluetoothGatt.getService(UUID_SERVICE_BUTTON);
            if (service != null) {
                characteristic = service.getCharacteristic(UUID_SERVICE_BUTTON_CHARATERISTIC_CONFIG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return characteristic;
    }

    public BluetoothGattCharacteristic getCharacteristicBatteryLevel(BluetoothGatt bluetoothGatt){
        BluetoothGattCharacteristic characteristic = null;

        try {
            BluetoothGattService service = bluetoothGatt.getService(UUID_SERVICE_BATTERY);
            if (service != null) {
                characteristic = service.getCharacteristic(UUID_SERVICE_BATTERY_CHARATERISTIC_BATTERY_LEVEL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return characteristic;
    }

    public BluetoothGattCharacteristic getCharacteristicManufacturerName(BluetoothGatt bluetoothGatt){
        BluetoothGattCharacteristic characteristic = null;

        try {
            BluetoothGattService service = bluetoothGatt.getService(UUID_SERVICE_DEVICE_INFORMATION);
            if (service != null) {
                characteristic = service.getCharacteristic(UUID_SERVICE_DEVICE_INFORMATION_CHARATERISTIC_MANUFACTURER_NAME);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return characteristic;
    }

    public BluetoothGattCharacteristic getCharacteristicSoftwareRevision(BluetoothGatt bluetoothGatt){
        BluetoothGattCharacteristic characteristic = null;

        try {
            BluetoothGattService service = bluetoothGatt.getService(UUID_SERVICE_DEVICE_INFORMATION);
            if (service != null) {
                characteristic = service.getCharacteristic(UUID_SERVICE_DEVICE_INFORMATION_CHARATERISTIC_SOFTWARE_REVISION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return characteristic;
    }

    public BluetoothGattCharacteristic getCharacteristicModelNumber(BluetoothGatt bluetoothGatt){
        BluetoothGattCharacteristic characteristic = null;

        try {
            BluetoothGattService service = bluetoothGatt.getService(UUID_SERVICE_DEVICE_INFORMATION);
            if (service != null) {
                characteristic = service.getCharacteristic(UUID_SERVICE_DEVICE_INFORMATION_CHARATERISTIC_MODEL_NUMBER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return characteristic;
    }

    /**
     * Enables or disables notifications both locally and on the device by writing the
     * configuration descriptor. Returns false if the local call fails, the descriptor is absent or
     * the write request is refused. True means the write was started, not that the device
     * confirmed it.
     */
    private boolean setNotification(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, boolean enable){
        try {
            if (bluetoothGatt.setCharacteristicNotification(characteristic, enable)) {

                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_SERVICE_NOTIFICATION_DESCRIPTOR);
                if (descriptor != null) {
                    if (enable)
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    else
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                    if (bluetoothGatt.writeDescriptor(descriptor)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds the settings packet and writes it to the settings characteristic 500 ms later on
     * mHandler's thread; a null gatt does nothing. The boolean from writeCharacteristic is
     * ignored, and completion is reported through the GATT callback.
     */
    public void writeSettings(BluetoothGatt bluetoothGatt, final int fcn, final int click, final int doubleClick, final int tripleClick, final int longClick){
        if (bluetoothGatt != null){
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] payload = getSettingsByteArray(fcn, click, doubleClick, tripleClick, longClick);
                        if (payload != null){
                            BluetoothGattCharacteristic characteristic = getCharacteristicSettings(bluetoothGatt);
                            if (characteristic != null) {
                                characteristic.setValue(payload);
                                bluetoothGatt.writeCharacteristic(characteristic);
                                Log.d(LOG_TAG, "[BleConnect] [" + bluetoothGatt.getDevice().getAddress() + "] writeSettings(): " + Utils.INSTANCE.bytesToHexString(payload, true));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // In onServicesDiscovered this follows the descriptor write started by hasService, so
            // the delay separates the two GATT requests.
            mHandler.postDelayed(r, 500);
        }
    }

    /**
     * Requests a read of the settings characteristic after the same 500 ms delay. The value comes
     * back through the GATT read callback, not from this method.
     */
    public void readSettings(BluetoothGatt bluetoothGatt){
        if (bluetoothGatt != null){
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        BluetoothGattCharacteristic characteristic = getCharacteristicSettings(bluetoothGatt);
                        if (characteristic != null) {
                            Log.d(LOG_TAG, "[BleConnect] [" + bluetoothGatt.getDevice().getAddress() + "] readSettings()");
                            bluetoothGatt.readCharacteristic(characteristic);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            mHandler.postDelayed(r, 500);
        }
    }

    /**
     * Dispatches one state code. Press and release feed the timer-based recognizer, while click,
     * double, triple and long codes go straight to the listener without touching the recognizer's
     * state. Any other value is ignored.
     */
    public void process(final BluetoothDevice device, int value){
        switch (value){
            case BUTTON_PRESSED:
                Log.d(LOG_TAG, "[BleButton] [" + device.getAddress() + "] onButtonPressed");

                buttonPressed(device, value);
                break;

            case BUTTON_RELEASED:
                Log.d(LOG_TAG, "[BleButton] [" + device.getAddress() + "] onButtonReleased");

                buttonReleased(device, value);
                break;

            case BUTTON_CLICKED:
                Log.d(LOG_TAG, "[BleButton] [" + device.getAddress() + "] onButtonClicked");

                if (mDeviceListener != null)
                    mDeviceListener.onButtonClicked(device);
                break;

            case BUTTON_LONG_PRESSED:
                Log.d(LOG_TAG, "[BleButton] [" + device.getAddress() + "] onButtonLongPressed");

                if (mDeviceListener != null)
                    mDeviceListener.onButtonLongPressed(device);
                break;

            case BUTTON_LONG_RELEASED:
                Log.d(LOG_TAG, "[BleButton] [" + device.getAddress() + "] onButtonLongReleased");

                if (mDeviceListener != null)
                    mDeviceListener.onButtonLongReleased(device);
                break;

            case BUTTON_DOUBLE_CLICKED:
                Log.d(LOG_TAG, "[BleButton] [" + device.getAddress() + "] onButtonDoubleClicked");

                if (mDeviceListener != null)
                    mDeviceListener.onButtonDoubleClicked(device);
                break;

            case BUTTON_TRIPLE_CLICKED:
                Log.d(LOG_TAG, "[BleButton] [" + device.getAddress() + "] onButtonTripleClicked");

                if (mDeviceListener != null)
                    mDeviceListener.onButtonTripleClicked(device);
                break;
        }
    }

    /**
     * Starts or extends a gesture sequence. A press that arrives while a press is already
     * recorded, or after a long press, resets the sequence through init and leaves mPressedCount
     * at 0 for this press.
     */
    private synchronized void buttonPressed(final BluetoothDevice device, int value){
        if (mDeviceListener != null)
            mDeviceListener.onButtonPressed(device);

        if (mPressed || mLongPressed){
            init();
        }
        else
            mPressedCount++;

        mPressed = true;

        // The first press of a sequence fixes the start time that all later releases measure from.
        if (mButtonFirstPressedTime == null){
            Log.d(LOG_TAG, "[BleButton] [" + device.getAddress() + "] BUTTON_FIRST_PRESSED");
            mButtonFirstPressedTime = System.currentTimeMillis();
        }
        else{
            Log.d(LOG_TAG, "[BleButton] [" + device.getAddress() + "] BUTTON_PRESSED");
        }

        // Both timers restart on every press. Restarting the click timer cancels any gesture
        // report pending from the previous release, and holding the button for 1000 ms now reports
        // a long press.
        setClickTimer(device);
        setLongPressTimer(device);
    }

    /**
     * Ends a press; a release outside a sequence, when there is no start time, only notifies the
     * listener.
     */
    private synchronized void buttonReleased(final BluetoothDevice device, int value){
        if (mDeviceListener != null)
            mDeviceListener.onButtonReleased(device);

        mPressed = false;

        if (mButtonFirstPressedTime != null) {
            Log.d(LOG_TAG, "[BleButton] [" + device.getAddress() + "] BUTTON_RELEASED");

            // A release stops a pending long press. If a long press already fired, the whole
            // sequence is dropped and no click is counted.
            cancelLongPressTimer();

            if (mLongPressed) {
                init();
            } else {
                mClickCount++;
                long clickTime = System.currentTimeMillis() - mButtonFirstPressedTime;

                // The nth release must come within (2n - 1) * 200 ms of the first press: 200 ms
                // for a click, 600 for a double, 1000 for a triple, 1400 for a fourth. For
                // example, press at 0, release at 100, press at 250 and release at 350 gives
                // clickCount 2 with 350 <= 600, so the timer restarts and later reports a double
                // click.
                int maxTime = (2 * mClickCount - 1) * CLICK_TIMER_MS;
                // All four branches act the same: within the limit the click timer restarts, and
                // otherwise the sequence resets with no callback.
                if (mClickCount == 1) {   //CLICK
                    if (clickTime <= maxTime)
                        setClickTimer(device);
                    else
                        init();
                } else if (mClickCount == 2) {   //DOUBLE CLICK
                    if (clickTime <= maxTime)
                        setClickTimer(device);
                    else
                        init();
                } else if (mClickCount == 3) {   //TRIPLE CLICK
                    if (clickTime <= maxTime)
                        setClickTimer(device);
                    else
                        init();
                } else if (mClickCount >= 4) {
                    if (clickTime <= maxTime)
                        setClickTimer(device);
                    else
                        init();
                }
            }
        }
    }

    /**
     * Resets the sequence and cancels both timers. mPressed is left unchanged, so callers set it
     * themselves.
     */
    private void init(){
        mButtonFirstPressedTime = null;

        cancelClickTimer();
        cancelLongPressTimer();

        mLongPressed = false;
        mPressedCount = 0;
        mClickCount = 0;
    }

    /**
     * Schedules the gesture decision 200 ms from now on a fresh Timer, replacing any pending one.
     */
    private void setClickTimer(final BluetoothDevice device){
        cancelClickTimer();

        mClickTimer = new Timer();
        final Timer timer = mClickTimer;

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (BleButton.this) {
                // A task whose Timer was replaced after the task started running sees a different
                // mClickTimer and exits, so only the latest timer can report.
                if (mClickTimer != timer)
                    return;
                // Reports only when presses and releases match, meaning the button is up: one pair
                // is a click, two a double and three a triple. If the button is still held past
                // 200 ms, the counts differ and nothing happens. init runs before the callback, so
                // the listener sees a fresh state.
                if (mPressedCount == 1 && mClickCount == mPressedCount){
                    init();

                    if (mDeviceListener != null) {
                        Log.d(LOG_TAG, "[BleButton] [" + device.getAddress() + "] onButtonClicked");
                        mDeviceListener.onButtonClicked(device);
                    }
                }
                else if (mPressedCount == 2 && mClickCount == mPressedCount){
                    init();

                    if (mDeviceListener != null) {
                        Log.d(LOG_TAG, "[BleButton] [" + device.getAddress() + "] onButtonDoubleClicked");
                        mDeviceListener.onButtonDoubleClicked(device);
                    }
                }
                else if (mPressedCount == 3 && mClickCount == mPressedCount){
                    init();

                    if (mDeviceListener != null) {
                        Log.d(LOG_TAG, "[BleButton] [" + device.getAddress() + "] onButtonTripleClicked");
                        mDeviceListener.onButtonTripleClicked(device);
                    }
                }
                else if (mPressedCount >= 4 && mClickCount >= mPressedCount){
                    init();
                }
                }
            }
        };

        mClickTimer.schedule(task, CLICK_TIMER_MS);
    }

    private void cancelClickTimer(){
        if (mClickTimer != null){
            mClickTimer.cancel();
            mClickTimer = null;
        }
    }

    /**
     * Fires 1000 ms after the latest press unless a release or init cancels it first. It sets
     * mLongPressed, so the next release or press resets the sequence.
     */
    private void setLongPressTimer(final BluetoothDevice device){
        cancelLongPressTimer();

        mLongPressTimer = new Timer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                mLongPressed = true;

                if (mDeviceListener != null) {
                    Log.d(LOG_TAG, "[BleButton] [" + device.getAddress() + "] onButtonLongPressed");
                    mDeviceListener.onButtonLongPressed(device);
                }
            }
        };

        mLongPressTimer.schedule(task, LONG_PRESS_TIMER_MS);
    }

    private void cancelLongPressTimer(){
        if (mLongPressTimer != null){
            mLongPressTimer.cancel();
            mLongPressTimer = null;
        }
    }
}
