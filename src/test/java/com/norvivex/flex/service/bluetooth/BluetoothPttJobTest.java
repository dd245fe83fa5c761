package com.norvivex.flex.service.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;

import com.norvivex.flex.service.LoggedInAppTest;
import com.norvivex.flex.service.bluetooth.ble.SeecodeButtonCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Bluetooth PTT devices: headset vendor events, an SPP button's messages and a BLE button's notifications. */
public class BluetoothPttJobTest extends LoggedInAppTest {

    private void headsetEvent(String name, int value) {
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                .addCategory("android.bluetooth.headset.intent.category.companyid.85")
                .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[]{name, value}));
        idle();
    }

    @Test
    public void headsetVendorEventsTalk() throws Exception {
        headsetEvent("TALK", 1);
        awaitTalking();
        headsetEvent("TALK", 0);
        awaitReleased();
        // events of other kinds or values are not PTT
        headsetEvent("CALL", 1);
        headsetEvent("TALK", 7);
        assertFalse(ptt().isPttRequested());
    }

    @Test
    public void sppButtonMessagesTalk() throws Exception {
        List<String> connected = new ArrayList<>();
        SavoxPTTService spp = new SavoxPTTService(app, new IBTDeviceConnectionListener() {
            @Override public void onBTConnected(String deviceName) { connected.add(deviceName); }
            @Override public void onBTDisconnected(String deviceName) { connected.remove(deviceName); }
        });
        spp.parseBytes("+PTT=P\r\n".getBytes(StandardCharsets.UTF_8));
        awaitTalking();
        spp.parseBytes("+PTT=R\r\n".getBytes(StandardCharsets.UTF_8));
        awaitReleased();
        spp.parseBytes(new byte[]{60, 0, 0, 2, 0, 0, 62});   // the binary frame of the other button model
        awaitTalking();
        spp.parseBytes(new byte[]{60, 2, 0, 7, 0, 0, 62});
        awaitReleased();
        spp.parseBytes("hello".getBytes(StandardCharsets.UTF_8));
        assertFalse(ptt().isPttRequested());
        assertEquals(0, connected.size());
    }

    @Test
    public void sppAtReleaseMessageReleases() throws Exception {
        SavoxPTTService spp = new SavoxPTTService(app, new IBTDeviceConnectionListener() {
            @Override public void onBTConnected(String deviceName) { }
            @Override public void onBTDisconnected(String deviceName) { }
        });
        spp.parseBytes("AT+PTT=P\r\n".getBytes(StandardCharsets.UTF_8));
        awaitTalking();
        spp.parseBytes("AT+PTT=R\r\n".getBytes(StandardCharsets.UTF_8));
        awaitReleased();
    }

    @Test
    public void bleButtonNotificationTalks() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        List<String> events = new ArrayList<>();
        SeecodeButtonCallback callback = new SeecodeButtonCallback("SHP-612Plus", new IBTDeviceConnectionListener() {
            @Override public void onBTConnected(String deviceName) { events.add("up " + deviceName); }
            @Override public void onBTDisconnected(String deviceName) { events.add("down " + deviceName); }
        });
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, 2 /* STATE_CONNECTED */);
        assertEquals("up SHP-612Plus", events.get(0));

        BluetoothGattCharacteristic button = new BluetoothGattCharacteristic(
                SeecodeButtonCallback.UUID_SEECODE_BUTTON_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        button.setValue(new byte[]{3});
        callback.onCharacteristicChanged(gatt, button);
        awaitTalking();
        button.setValue(new byte[]{2});
        callback.onCharacteristicChanged(gatt, button);
        awaitReleased();
    }

    @Test
    public void bleButtonDisconnectWhileHeldReleases() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        SeecodeButtonCallback callback = new SeecodeButtonCallback("SHP-612Plus", new IBTDeviceConnectionListener() {
            @Override public void onBTConnected(String deviceName) { }
            @Override public void onBTDisconnected(String deviceName) { }
        });
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, 2 /* STATE_CONNECTED */);
        BluetoothGattCharacteristic button = new BluetoothGattCharacteristic(
                SeecodeButtonCallback.UUID_SEECODE_BUTTON_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        button.setValue(new byte[]{3});
        callback.onCharacteristicChanged(gatt, button);
        awaitTalking();
        // the button goes out of range while held: no release notification comes
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, 0 /* STATE_DISCONNECTED */);
        awaitReleased();
    }
}
