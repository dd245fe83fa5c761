/*
 * Manages one Bluetooth push-to-talk device, picked by the address stored under "bt_device_uuid",
 * plus GATT links to bonded LE or dual-mode devices, and ties their state to the audio manager's
 * Bluetooth flag and a status notification. The companion keeps a single instance: start()
 * registers a broadcast receiver and calls connectToPttDevice, and later adapter, SCO, ACL and
 * bond broadcasts trigger reconnects or teardown. connectToPttDevice chooses, for the stored
 * device, between a BLE scan, an SPP link through SavoxPTTService and the HEADSET profile proxy.
 * The classic and GATT listeners both end in notificationUpdate, which rebuilds the notification
 * text from isPttConnected and the GATT map.
 */
package com.norvivex.flex.service.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.bluetooth.ble.BleHelper
import com.norvivex.flex.service.bluetooth.ble.BleScannerDevice
import com.norvivex.flex.service.bluetooth.ble.SeecodeButtonCallback
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.utils.Utils

class BluetoothManager(private var context: Context) {
    /**
     * Null until startManager runs, so getRemoteDevice and connectPttOnlyDevices do nothing before
     * then.
     */
    var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Set by connectToPttDevice only once the stored device is bonded, and cleared by
     * disconnectPttDevice; the profile listener and notificationUpdate read it.
     */
    var bluetoothDevice: BluetoothDevice? = null
    /**
     * A new instance is made on each connect attempt, and its state is what lets
     * connectToPttDevice return early.
     */
    var bluetoothPTTConnnection: SavoxPTTService? = null
    /**
     * The HEADSET proxy is kept so that disconnectPttDevice or a later proxy callback can close
     * it.
     */
    var bluetoothProfile: BluetoothProfile? = null
    private var preferences: SharedPreferences
    /**
     * Set by deviceConnectionListener; the classic device's name goes into the notification only
     * while this is true.
     */
    var isPttConnected = false
    private var isSupportLE: Boolean
    private var notification: BluetoothNotification? = null
    private var audioManager: AudioManager

    private val handler = Handler()
    val bluetoothReceiver = BluetoothBroadcastReceiver()
    private val deviceConnectionListener = BTDeviceConnectionListener()
    private val deviceProfileListener = BTProfileListener()
    /**
     * Keyed by device address, so each address gets at most one GATT link; only
     * disconnectGattDevices empties it.
     */
    private val mGattConnections = HashMap<String, BluetoothGattData>()
    private val deviceGattConnectionListener = BTDeviceGattConnectionListener()

    /**
     * Checked by the receiver and by posted delayed tasks, so work that runs after stopManager
     * does nothing.
     */
    private var isStarted = false
    /**
     * Tracks SCO audio state from broadcasts; the delayed SCO retry reads it to skip a retry once
     * SCO has come back.
     */
    private var isConnected = false

    /**
     * isConnected is flipped by BTDeviceGattConnectionListener, which finds the entry by matching
     * deviceName.
     */
    data class BluetoothGattData(val deviceName: String, val gatt: BluetoothGatt, var isConnected: Boolean = false)

    @Synchronized
    fun startManager() {
        Log.i(TAG, "=>startManager")
        /**
         * The adapter must be fetched before connectToPttDevice runs, since every lookup goes
         * through it.
         */
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        filter.priority = 1000
        context.applicationContext.registerReceiver(bluetoothReceiver, filter)
        /**
         * Set before connecting, because the profile listener closes any proxy that arrives while
         * isStarted is false.
         */
        isStarted = true
        connectToPttDevice()
    }

    @Synchronized
    fun stopManager() {
        // Stopping a manager that never started would unregister a receiver that was never
        // registered, which throws.
        if (!isStarted) {
            return
        }
        // Cleared first so that notificationUpdate below takes its stop branch and drops the
        // notification.
        isStarted = false
        context.applicationContext.unregisterReceiver(bluetoothReceiver)
        disconnectGattDevices()
        disconnectPttDevice()
        notificationUpdate()
        switchToPhone(false)
        Log.i(TAG, "<=stopManager")
    }

    /**
     * Joins the names of connected devices with ", ": a connected classic device "A" and a
     * connected GATT entry "B" give "A, B". Empty text stops the notification, and a new one is
     * built only when the text differs from the shown one.
     */
    @Synchronized
    private fun notificationUpdate() {
        if (!isStarted) {
            notification?.stop()
            notification = null
            return
        }
        var deviceName = ""
        var separator = ""
        bluetoothDevice?.let {
            if (isPttConnected) {
                deviceName += it.name
                separator = ", "
            }
        }
        mGattConnections.values.forEach {
            if (it.isConnected) {
                deviceName += separator + it.deviceName
                separator = ", "
            }
        }
        Log.i(TAG, "notificationUpdate $deviceName")
        if (deviceName.isEmpty()) {
            notification?.stop()
            notification = null
        } else if (notification?.mDevice != deviceName) {
            notification?.stop()
            notification = BluetoothNotification(context, deviceName)
        }
    }

    /**
     * The connection is torn down first so that connectToPttDevice's state check cannot return
     * early.
     */
    private fun reconnectBtIntInCom() {
        Log.i(TAG, "=>reconnectBtInCom BT RECEIVER CONNECTION ")
        disconnectPttDevice()
        connectToPttDevice()
    }

    /**
     * Only sets the audio manager's Bluetooth flag; the SPP link and profile proxy are left alone.
     */
    fun reconnectBtScoInt() {
        Log.i(TAG, "=>reconnectBtSco BT RECEIVER CONNECTION reconnecting ${bluetoothDevice}")
        switchToPhone(true)
    }

    private fun switchToPhone(toPhone: Boolean) {
        // Does nothing when no NorvivexAudioManager is registered.
        ServiceManagers.get(NorvivexAudioManager::class.java)?.isBluetooth = toPhone
    }

    init {
        Log.i(TAG, "=>init")
        // LE support is read once here and gates every BLE path below.
        isSupportLE = context.packageManager
            .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    inner class BluetoothBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                intent.action?.let { action ->
                    Log.i(TAG, "=>action=" + action + " " + Utils.logIntent(intent))
                    when (action) {
                        BluetoothAdapter.ACTION_STATE_CHANGED -> {
                            // With the default Int.MIN_VALUE no branch below matches.
                            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
                            Log.i(TAG, "=state=$state")
                            if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                                // PTT held through Bluetooth is released before the adapter goes
                                // down.
                                ServiceManagers.get(PttManager::class.java)!!.requestPtt(false, PttManager.PTT_FROM_BLUETOOTH)
                            } else if (state == BluetoothAdapter.STATE_ON) {
                                // The reconnect waits one second and checks isStarted again,
                                // because stop may have come in between.
                                handler.postDelayed({
                                    if (isStarted) {
                                        connectToPttDevice()
                                    }
                                }, 1000)
                            }
                        }
                        AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> {
                            val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
                            Log.i(TAG, "BT RECEIVER ACTION_SCO_AUDIO_STATE_CHANGED state=$state")
                            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                                Log.i(TAG, "BT RECEIVER AudioManager mode=" + audioManager.mode)
                                isConnected = true
                            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED //either the connection was intentionally closed or it was lost
                                || state == AudioManager.SCO_AUDIO_STATE_ERROR) { //for example, Bluetooth was turned off
                                Log.i(TAG, "BT RECEIVER AudioManager state bad$state")
                                isConnected = false
                                // On a plain SCO disconnect the stored device is looked up again.
                                // A GATT device is skipped. If the device is still connected, SCO
                                // is retried after 3 seconds unless it has reconnected or the
                                // manager has stopped; otherwise the loss is reported as a
                                // disconnect.
                                if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                                    Log.i(TAG, "BT RECEIVER AudioManager try to reconnect SCO")
                                    preferences.getString("bt_device_uuid", null)
                                        ?.let { streamString ->
                                            this@BluetoothManager.getRemoteDevice(streamString)?.let {
                                                if (isGattDevice(it)) {
                                                    null
                                                } else {
                                                    it
                                                }
                                            }?.let {
                                                if (isDeviceConnected(it)) {
                                                    handler.postDelayed({
                                                        if (isStarted && !isConnected) {
                                                            reconnectBtScoInt()
                                                        }
                                                    }, 3000)
                                                } else {
                                                    // onBTDisconnected does not read its name argument,
                                                    // so passing bluetoothDevice's name rather than the
                                                    // looked-up device makes no difference.
                                                    deviceConnectionListener.onBTDisconnected(bluetoothDevice?.name)
                                                }
                                            }
                                        }
                                } else if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
                                    deviceConnectionListener.onBTDisconnected(bluetoothDevice?.name)
                                }
                            }
                        }
                        BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                            // No reconnect is tried while SCO audio is already on.
                            if (isStarted && !audioManager.isBluetoothScoOn) {
                                connectToPttDevice()
                            }
                        }
                        BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                            val device = intent.extras?.get(BluetoothDevice.EXTRA_DEVICE) as? BluetoothDevice
                            // Only a disconnect of the device this manager holds tears down the
                            // PTT link.
                            if (isStarted && device == bluetoothDevice) {
                                disconnectPttDevice()
                            }
                        }
                        BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                            val e = intent.getExtras()
                            // A missing extra falls back to 0, which is not BOND_BONDED; a bond
                            // completing on any device starts a connect attempt.
                            if ((e?.getInt(BluetoothDevice.EXTRA_BOND_STATE, 0) ?: 0) == BluetoothDevice.BOND_BONDED) {
                                connectToPttDevice()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null address, for a manager with no adapter yet, or when the adapter
     * rejects a malformed address with IllegalArgumentException.
     */
    private fun getRemoteDevice(address: String?): BluetoothDevice? {
        var result: BluetoothDevice? = null
        try {
            if (address != null) {
                bluetoothAdapter?.let { adapter ->
                    result = adapter.getRemoteDevice(address)
                }
            }
        } catch (e: IllegalArgumentException) {
        }
        return result
    }

    fun connectToPttDevice() {
        Log.d(TAG, "=>connectToPttDevice")
        // The check returns early when state is 2 or 3; otherwise any earlier link is torn down
        // before a new attempt.
        if (bluetoothPTTConnnection?.state == 2
            || bluetoothPTTConnnection?.state == 3
        ) {
            Log.i(TAG, "<=connectToPttDevice already connected, state=${bluetoothPTTConnnection?.state}")
            return
        }

        disconnectPttDevice()

        // Starts from the "bt_headset_mode" preference; once it is true the SPP connect below is
        // skipped.
        var deviceIsConnected = preferences.getBoolean("bt_headset_mode", false)

        // GATT links are opened first, so that isGattDevice and isAInaGatt below can see them.
        connectPttOnlyDevices()
        preferences.getString("bt_device_uuid", null)?.let { address ->
            getRemoteDevice(address)?.let { device ->
                if (device.bondState != BluetoothDevice.BOND_BONDED) {
                    // An unbonded stored device ends the attempt with bluetoothDevice still null
                    // from disconnectPttDevice.
                    return
                }
                bluetoothDevice = device
                Log.d(TAG, "=connectToPttDevice name=${device.name} address=$address")
                val deviceName = device.name ?: ""
                val isAIna = deviceName.contains("APTT")
                // isAIna matches names containing "APTT", while isAInaGatt needs a GATT entry
                // whose address resolves to a name starting with "APTT".
                val isAInaGatt = isAIna && mGattConnections.entries.firstOrNull { getRemoteDevice(it.key)?.name?.startsWith("APTT") == true } != null

                val isGattDevice = isGattDevice(device)
                bluetoothPTTConnnection = SavoxPTTService(context, deviceConnectionListener)
                // An APTT device that SPP cannot take, on LE-capable API 21+ hardware, starts a
                // BLE scan only if no APTT GATT link exists yet. Either way deviceIsConnected is
                // set, which rules out SPP.
                if (isAIna && isSupportLE && bluetoothPTTConnnection?.isCanConnect(device) == false) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.d(TAG, "=connectToPttDevice AINA, try connect by BLE")
                        if (!isAInaGatt) {
                            Log.i(TAG, "=connectToPttDevice AINA, start BLE scan")
                            BleScannerDevice.getInstance(object : BleScannerDevice.OnBleDevicesListener {
                                override fun onDeviceFounded(device: BluetoothDevice) {
                                    addGattDevice(device)
                                }
                            }, bluetoothAdapter).scanLe(device)
                        }
                        deviceIsConnected = true
                    }
                }
                // An LE-only device is never offered to SPP.
                if (device.type == BluetoothDevice.DEVICE_TYPE_LE) {
                    deviceIsConnected = true
                }
                // SPP is used only when no earlier rule excluded it, the service accepts the
                // device, no APTT GATT link exists, and the name is not in
                // SeecodeButtonCallback.DEVICE_NAME.
                if (!deviceIsConnected && bluetoothPTTConnnection?.isCanConnect(device) == true
                    && !isAInaGatt
                    && device.name?.let { SeecodeButtonCallback.DEVICE_NAME.contains(it) } != true
                ) {
                    Log.i(TAG, "=connectToPttDevice connectSPP")
                    bluetoothPTTConnnection?.connect(device)
                }
                // The HEADSET proxy is requested for non-GATT devices, but for APTT devices only
                // when an APTT GATT link exists. For example, APTT with a GATT link skips SPP and
                // goes through the headset proxy.
                if (!isGattDevice && (!isAIna || isAInaGatt)) {
                    bluetoothAdapter?.getProfileProxy(context, deviceProfileListener, BluetoothProfile.HEADSET)
                    Log.i(TAG, "=connectToPttDevice BluetoothProfile.HEADSET")
                }
            }
        }
    }

    /**
     * Opens a GATT link to every bonded LE or dual-mode device on LE-capable hardware; an
     * exception while reading bonded devices is logged and ignored.
     */
    private fun connectPttOnlyDevices() {
        Log.i(TAG, "=>connectPttOnlyDevices isSupportLE $isSupportLE")
        bluetoothAdapter?.let {
            try {
                it.bondedDevices.forEach { device ->
                    if (isSupportLE && (device.type == BluetoothDevice.DEVICE_TYPE_LE || device.type == BluetoothDevice.DEVICE_TYPE_DUAL)
                    ) {
                        addGattDevice(device)
                    }
                }
            } catch (e: Exception) {
                Log.i(TAG, "ignore=" + e)
            }
        }
    }

    /**
     * A disconnect is reported only when a PTT connection existed, but the proxy, connection and
     * device fields are cleared every time.
     */
    private fun disconnectPttDevice() {
        bluetoothPTTConnnection?.let {
            it.stop()
            deviceConnectionListener.onBTDisconnected(it.mDeviceName)
            Log.i(TAG, "<=disconnectPttDevice")
        }
        bluetoothProfile?.let { profile ->
            bluetoothAdapter?.closeProfileProxy(BluetoothProfile.HEADSET, profile)
        }
        bluetoothProfile = null
        bluetoothPTTConnnection = null
        bluetoothDevice = null
    }

    /**
     * Skips addresses already in the map and any device for which BleHelper gives no callback;
     * connectGatt is called with autoConnect true.
     */
    private fun addGattDevice(bluetoothDevice: BluetoothDevice) {
        if (mGattConnections.containsKey(bluetoothDevice.address)) {
            return
        }
        BleHelper.getCallback(bluetoothDevice.name, deviceGattConnectionListener)?.let {
            mGattConnections[bluetoothDevice.address] = BluetoothGattData(
                bluetoothDevice.name,
                bluetoothDevice.connectGatt(context, true, it)
            )
        }
    }

    /**
     * Each link is disconnected and then closed before the map is emptied, and entries are marked
     * disconnected first.
     */
    private fun disconnectGattDevices() {
        mGattConnections.values.forEach {
            it.isConnected = false
            it.gatt.disconnect()
            it.gatt.close()
        }
        mGattConnections.clear()
    }

    inner class BTProfileListener : BluetoothProfile.ServiceListener {
        override fun onServiceConnected(
            profile: Int,
            proxy: BluetoothProfile?
        ) {
            Log.i(TAG, "=connectToPttDevice onServiceConnected profile=$profile")
            val device = bluetoothDevice
            // A proxy that arrives after teardown is closed right away.
            if (!isStarted || device == null) {
                proxy?.let { bluetoothAdapter?.closeProfileProxy(profile, it) }
                return
            }
            // An earlier proxy still held is closed, and the new one is kept so
            // disconnectPttDevice can close it later.
            bluetoothProfile?.let {
                if (it !== proxy) bluetoothAdapter?.closeProfileProxy(BluetoothProfile.HEADSET, it)
            }
            bluetoothProfile = proxy
            if (device != null && profile == BluetoothProfile.HEADSET) {
                val headset = proxy as BluetoothHeadset

                // When the device is not yet connected on the headset profile, the hidden connect
                // method is called through reflection. A failure is only printed, and
                // onBTConnected is still called.
                if (headset.getConnectionState(bluetoothDevice) != BluetoothProfile.STATE_CONNECTED) {
                    try {
                        val m = headset.javaClass.getMethod("connect", device.javaClass)
                        m.isAccessible = true
                        val ret = m.invoke(proxy, device) as Boolean
                        Log.e(TAG, "headset proxy connected $ret")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                deviceConnectionListener.onBTConnected(device.name)
            }
        }

        /**
         * Stops the SPP link and reports the disconnect, but leaves the fields set for
         * disconnectPttDevice to clear.
         */
        override fun onServiceDisconnected(profile: Int) {
            Log.i(TAG, "=connectToPttDevice onServiceDisconnected profile=$profile")
            val device = bluetoothDevice
            if (device != null && profile == BluetoothProfile.HEADSET) {
                bluetoothPTTConnnection?.stop()
                deviceConnectionListener.onBTDisconnected(device.name)
            }
        }

    }

    /**
     * Matching is by name, not address, so any GATT entry with the same name as the device counts.
     */
    private fun isGattDevice(device: BluetoothDevice) = mGattConnections.values.firstOrNull { it.deviceName == device.name } != null

    inner class BTDeviceConnectionListener : IBTDeviceConnectionListener {
        override fun onBTConnected(deviceName: String?) {
            Log.i(TAG, "=>onBTConnected BT RECEIVER CONNECTION connected")
            isPttConnected = true
            val device = bluetoothDevice
            // A GATT device not named with the "APTT" prefix has no audio route: only
            // isPttConnected is set, and the audio flag and notification are left alone.
            val hasAudioProfile = device != null && (!isGattDevice(device) || device.name?.startsWith("APTT") == true)
            if (!hasAudioProfile) {
                Log.i(TAG, "=onBTConnected BT RECEIVER CONNECTION BT without AUDIO profile")
                return
            }
            switchToPhone(true)
            notificationUpdate()
        }

        override fun onBTDisconnected(deviceName: String?) {
            isPttConnected = false
            switchToPhone(false)
            // PTT held through Bluetooth is released on every classic disconnect.
            ServiceManagers.get(PttManager::class.java)?.requestPtt(false, PttManager.PTT_FROM_BLUETOOTH)
            notificationUpdate()
        }
    }

    inner class BTDeviceGattConnectionListener : IBTDeviceConnectionListener {
        override fun onBTConnected(deviceName: String?) {
            // Only the first entry with a matching name is updated.
            mGattConnections.values.firstOrNull { it.deviceName == deviceName }?.isConnected = true
            notificationUpdate()
        }

        override fun onBTDisconnected(deviceName: String?) {
            mGattConnections.values.firstOrNull { it.deviceName == deviceName }?.isConnected = false
            notificationUpdate()
        }
    }

    /**
     * Calls the hidden BluetoothDevice.isConnected method through reflection to read the link
     * state.
     */
    private fun isDeviceConnected(btDevice: BluetoothDevice): Boolean {
        val m = btDevice.javaClass.getMethod("isConnected")
        m.isAccessible = true
        return m.invoke(btDevice) as Boolean
    }

    companion object {
        const val TAG = "BluetoothManager"
        /**
         * Kept across stop(), so a later start() reuses the same instance and the context it was
         * first given.
         */
        var sManager: BluetoothManager? = null


        @JvmStatic
        fun start(ctx: Context) {
            Log.i(TAG, "=>start")
            // The first context passed in is the one the instance keeps; later calls only restart
            // it.
            if (sManager == null) {
                sManager = BluetoothManager(ctx)
            }
            sManager?.startManager()
        }

        @JvmStatic
        fun stop() = sManager?.stopManager()


        @JvmStatic
        fun reconnectBtSco() = sManager?.reconnectBtScoInt()

        @JvmStatic
        fun reconnectBtInCom() = sManager?.reconnectBtIntInCom()
    }
}
