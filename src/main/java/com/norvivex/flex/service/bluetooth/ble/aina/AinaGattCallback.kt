/*
 * Bridges a Bluetooth LE push-to-talk accessory to the app's PTT, emergency, channel and call
 * features. A connection-state change to connected registers this object for preference changes,
 * loads the second-button settings, registers the user observer, starts service discovery and
 * reports the connection. Service discovery then enables notifications on the button
 * characteristic. Each notification is a bitmask that is turned into actions, but only the first
 * non-zero value after a release is acted on. Disconnecting unregisters both listeners, drops PTT
 * and clears the pressed state.
 */
package com.norvivex.flex.service.bluetooth.ble.aina

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi

import com.norvivex.flex.app.main.FlexApplication
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.channel_list.ChannelListFeature
import com.norvivex.flex.features.emergency.EmergencyFeatureHelper
import com.norvivex.flex.features.history_list.HistoryListFeature
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.bluetooth.IBTDeviceConnectionListener
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.connection.rest.helpers.LwpHelper
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.service.managers.user.IUserObserver
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.User

import java.util.UUID

/**
 * Implements both the GATT callback and the preference listener, so changing the second-button
 * settings during a connection takes effect without reconnecting.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class AinaGattCallback(
    private val deviceName: String,
    private val deviceConnectionCallback: IBTDeviceConnectionListener
) : BluetoothGattCallback(), SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        const val TAG = "BluetoothManagerAinaG"

        var DEVICE_NAME1 = "ASB"

        var DEVICE_NAME2 = "APT"

        /**
         * A notified value equal to this means every button has been released.
         */
        var PTT_OFF = 0

        @JvmField
        val UUID_AINA_SERVICE = UUID.fromString("127FACE1-CB21-11E5-93D0-0002A5D5C51B")
        @JvmField
        val UUID_AINA_BUTTON_CHARACTERISTIC =
            UUID.fromString("127FBEEF-CB21-11E5-93D0-0002A5D5C51B")
        /**
         * Standard Client Characteristic Configuration descriptor (0x2902), which the device must
         * have written before it sends notifications.
         */
        @JvmField
        val CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Bit flags inside the notified value; several can be set at once, for example 5 sets
         * PTT_MASK and PTT1_MASK, and each matching branch runs in turn.
         */
        var PTT_MASK = 1
        var EMERG_MASK = 2
        var PTT1_MASK = 4
        var DOWN_MASK = 8
        var UP_MASK = 16
    }

    /**
     * True from the first non-zero notification until a zero value or a disconnect, so repeated
     * press reports do not trigger the actions again.
     */
    internal var isBtnPressed = false

    private val pttManager: PttManager? = ServiceManagers.get(PttManager::class.java)
    private val emergencyCallFeature: EmergencyFeatureHelper =
        EmergencyFeatureHelper()

    private val channelListFeature =
        FeatureHelper(
            ChannelListFeature::class.java)

    /**
     * Channel to go back to after the second button moved the user to ptt2Channel; ptt2Channel is
     * looked up by ptt2ChannelName on the next second-button press after it is reset.
     */
    private var ptt1Channel: Channel? = null
    private var ptt2Channel: Channel? = null
    private var ptt2Action: String? = null
    private var ptt2ChannelName: String? = null

    private val channelManager = ServiceManagers.get(ChannelManager::class.java)
    private val userObserver = UserObserver()

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                FlexApplication.component.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
                applyPtt2Settings()
                ServiceManagers.registerObserver(userObserver)
                gatt.discoverServices()
                deviceConnectionCallback.onBTConnected(deviceName)
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                FlexApplication.component.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
                ServiceManagers.unregisterObserver(userObserver)
                pttManager?.requestPtt(false, PttManager.PTT_FROM_BLUETOOTH)
                isBtnPressed = false
                deviceConnectionCallback.onBTDisconnected(deviceName)
            }
        }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        ch: BluetoothGattCharacteristic
    ) {
        super.onCharacteristicChanged(gatt, ch)
        val flag = ch.properties
        // Reads a 16-bit value when bit 0x01 of the characteristic's properties is set, otherwise
        // an 8-bit value, always from offset 0.
        val format = if (flag and 0x01 != 0)
            BluetoothGattCharacteristic.FORMAT_UINT16
        else
            BluetoothGattCharacteristic.FORMAT_UINT8
        val value = ch.getIntValue(format, 0)
        Log.d(TAG, "onCharacteristicChanged flag=$flag format=$format value=$value")

        // Release ends any Bluetooth-driven transmission and re-arms the press handling.
        if (value == PTT_OFF) {
            pttManager?.requestPtt(false, PttManager.PTT_FROM_BLUETOOTH)
            isBtnPressed = false
            return
        }

        // A second non-zero report before the release is ignored, even if its bits differ.
        if (isBtnPressed)
            return
        isBtnPressed = true

        // The main PTT button first returns from the second-button channel to the saved channel,
        // if one was saved, then forgets it and starts transmitting.
        if (value and PTT_MASK == PTT_MASK) {
            if (channelManager?.currentChannel?.id == ptt2Channel?.id) {
                ptt1Channel?.let { channelManager?.joinChannel(it.id) }
            }
            ptt1Channel = null
            pttManager?.requestPtt(true, PttManager.PTT_FROM_BLUETOOTH)
        }
        if (value and EMERG_MASK == EMERG_MASK) {
            emergencyCallFeature.throwEmergency(false, true)
        }
        if (value and UP_MASK == UP_MASK) {
            channelListFeature.use { it.changeChannelUp(false) }
        }
        if (value and DOWN_MASK == DOWN_MASK) {
            channelListFeature.use { it.changeChannelDown(false) }
        }
        // The second button's behaviour comes from the "ptt2_option" preference; an unrecognised
        // value does nothing.
        if (value and PTT1_MASK == PTT1_MASK) {
            ptt2Action?.let {
                when (it) {
                    "second_ptt" -> {
                        try {
                            // Resolved lazily by name; if no channel has that name, ptt2Channel
                            // stays null.
                            if (ptt2Channel == null) {
                                channelManager?.channels?.firstOrNull { channel -> channel.name == ptt2ChannelName }?.let { channel ->
                                    ptt2Channel = channel
                                }
                            }
                            // Before switching, the observer is told the coming channel change is
                            // forced, and the current channel is saved so the main PTT button can
                            // later return to it.
                            if (channelManager?.currentChannel?.id != ptt2Channel?.id) {
                                userObserver.setForceChannel()
                                if (channelManager?.currentChannel?.id != ptt2Channel?.id) {
                                    ptt1Channel = channelManager?.currentChannel
                                    ptt2Channel?.let { channelManager?.joinChannel(it.id) }
                                }
                            }
                            // PTT is only requested if it is not already active, so pressing the
                            // second button while transmitting keeps the current request.
                            if (pttManager?.isPttRequested() == false) {
                                pttManager.requestPtt(true, PttManager.PTT_FROM_BLUETOOTH)
                            }
                            return
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    "respond_call" -> {
                        FeatureHelper(IndividualCallFeature::class.java)
                            .use {
                                it.manager.sendCallResponse(true)
                            }
                    }
                    "replay_history" -> {
                        FeatureHelper(HistoryListFeature::class.java)
                            .use {
                                it.manager.downloadAndPlay()
                            }
                    }
                    "keep_alive" -> {
                        // Restarts the yellow alarm presenter whenever the connection manager is
                        // delivered by the stream.
                        LwpHelper().wt().subscribe { connectionManager ->
                            connectionManager.yellowAlarmPresenter.restart()
                        }
                    }
                }
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        super.onServicesDiscovered(gatt, status)
        // Notifications need both the local setCharacteristicNotification call and the descriptor
        // write to the device; nothing happens if discovery failed or the service is absent.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val service = gatt.getService(UUID_AINA_SERVICE)
            if (service != null) {
                val chStateCharacteristic = service
                    .getCharacteristic(UUID_AINA_BUTTON_CHARACTERISTIC)

                Log.d(TAG, "chStateCharacteristic setCharacteristicNotification " + gatt.setCharacteristicNotification(chStateCharacteristic, true))

                val descriptor = chStateCharacteristic
                    .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
                if (descriptor != null) {
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    Log.d(TAG, "chStateCharacteristic write ENABLE_NOTIFICATION_VALUE " + gatt.writeDescriptor(descriptor)
                        + " " + descriptor.uuid + " " + descriptor)
                }
            }// UUID_AINA_SERVICE not found
        }// onServicesDiscovered failed

    }

    /**
     * Defaults are "respond_call" and an empty group name. Clearing ptt2Channel makes the next
     * second-button press look the channel up again under the new name.
     */
    private fun applyPtt2Settings() {
        ptt2Action = FlexApplication.component.getSharedPreferencesString("ptt2_option", "respond_call")
        ptt2ChannelName = FlexApplication.component.getSharedPreferencesString("ptt2_group", "")
        ptt2Channel = null
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Other preference keys are ignored.
        if (listOf("ptt2_option", "ptt2_group").contains(key)) {
            applyPtt2Settings()
        }
    }

    /**
     * Records the channel id of the current user whenever it changes. Its own ptt1Channel is an
     * Int id and is separate from the outer class's Channel field with the same name.
     */
    inner class UserObserver : IUserObserver {
        @Volatile var forceChannel: Boolean = false

        @Volatile var ptt1Channel: Int = 0

        private var oldChannel = 0

        override fun onListUpdated() { }

        override fun onUserUpdate(user: User) { }

        override fun onUserAdd(user: User) { }

        override fun onUserRemove(user: User) { }

        /**
         * Example: oldChannel 3 and new id 7 with forceChannel false stores 7 in ptt1Channel. With
         * forceChannel true, ptt1Channel keeps its value and the flag is cleared, so only one
         * change is skipped. A missing user or channel counts as id 0.
         */
        override fun onCurrentUserUpdate() {
            val id = ServiceManagers.get(UserManager::class.java)
                ?.currentUser?.channel?.id ?: 0
            if (oldChannel != id) {
                if (!forceChannel) {
                    ptt1Channel = id
                }
                forceChannel = false
            }
            oldChannel = id
        }

        /**
         * Called just before the second button joins its channel, so that switch does not replace
         * the recorded channel id.
         */
        fun setForceChannel() {
            forceChannel = true
        }
    }
}
