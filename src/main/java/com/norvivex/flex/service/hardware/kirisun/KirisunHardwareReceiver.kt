/*
 * Turns Kirisun M50 hardware input into app actions, through two separate paths. Broadcasts go to
 * onReceive, which maps the two PTT actions to press and release requests on PttManager. Key
 * events go to onKeyDown, which only acts on an M50 and decides whether a key is consumed. onKeyUp
 * then gives every key-up to the registered listener and dispatches it by key code, scan code or
 * event source to menu, channel, call, mute and emergency actions. The volume-push flag is set on
 * key-down and cleared on key-up, so volume keys change channels only while the knob is held; one
 * shared instance comes from getInstance.
 */
package com.norvivex.flex.service.hardware.kirisun

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.view.View

import com.norvivex.flex.app.main.view.MainDrawerActivity
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.channel_list.ChannelListFeature
import com.norvivex.flex.features.emergency.EmergencyFeatureHelper
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.mute.MuteFeature
import com.norvivex.flex.features.user_list.UserListFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.IHardwarePTT
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.utils.Utils

class KirisunHardwareReceiver : BroadcastReceiver(), IHardwarePTT {
    /**
     * True between the down and up of KEYCODE_VOLUME_PUSH; while true, volume keys are consumed on
     * down and change channel on up.
     */
    private var isVolumePushed: Boolean = false

    private val muteFeature = FeatureHelper(MuteFeature::class.java)
    /**
     * May be null, since it is used with ?. below; muting the current channel is then skipped.
     */
    private val channelManager = ServiceManagers.get(ChannelManager::class.java)

    private val channelListFeature = FeatureHelper(ChannelListFeature::class.java)
    private val pttManager = ServiceManagers.get(PttManager::class.java)

    private val emergencyFeature = EmergencyFeatureHelper()
    private val individualCallFeature = FeatureHelper(IndividualCallFeature::class.java)
    private val userListFeature = FeatureHelper(UserListFeature::class.java)

    /**
     * Never holds more than one listener, because addOnKeyListener clears the list before adding.
     */
    private val listeners: MutableList<View.OnKeyListener> = ArrayList()

    override fun onCreate(ctx: Context) {
        super.onCreate(ctx)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Replaces rather than adds: after two calls only the second listener receives key-ups.
     */
    fun addOnKeyListener(listener: View.OnKeyListener) {
        Log.d(TAG, "addOnKeyListener")
        listeners.clear()
        listeners.add(listener)
    }

    fun removeOnKeyListener(listener: View.OnKeyListener) {
        Log.d(TAG, "removeOnKeyListener")
        listeners.remove(listener)
    }

    /**
     * Only the two PTT actions act; a null intent or any other action is just logged, and a null
     * PttManager skips the request.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG, "Kirisun receiver action=" + intent?.action + " intent=" + Utils.logIntent(intent))
        when (intent?.action) {
            PTT_PRESS -> pttManager?.requestPtt(true, PttManager.PTT_FROM_HW_PTT)
            PTT_RELEASE -> pttManager?.requestPtt(false, PttManager.PTT_FROM_HW_PTT)
        }
    }

    /**
     * Returns true when the key counts as handled; on any model other than M50 it returns false
     * without touching isVolumePushed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (!osBuildCorresponds()) {
            return false
        }

        Log.v(
            TAG,
            "Kirisun KeyDown model=${Build.MODEL} keyCode=$keyCode keyEvent=$event source=${event.source}"
        )

        when (keyCode) {
            KEYCODE_VOLUME_PUSH -> {
                isVolumePushed = true
            }

            // P2 is consumed on down so that its mute toggle runs once, on key-up.
            KEYCODE_P2 -> return true

            // Consumed only while the knob is pushed; otherwise false leaves the key unhandled.
            KEYCODE_VOLUME_UP -> return isVolumePushed

            KEYCODE_VOLUME_DONW -> return isVolumePushed

            // digit keys open the user list unless it is already shown
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                if (event.source == SOURCE_USER_LIST) {
                    return false
                }
                openUserList()
            }

            else -> return false
        }

        // Reached only from the volume-push and digit branches.
        return true
    }

    /**
     * Unlike onKeyDown, there is no model check here; the listener is called with a null view
     * before dispatch, whether or not the key is then handled.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        Log.v(TAG, "Kirisun KeyUp model=${Build.MODEL} keyCode=$keyCode keyEvent=$event")

        listeners.forEach { it.onKey(null, keyCode, event) }

        return when (keyCode) {
            // Clearing the flag ends channel mode, so a volume key released after the knob returns
            // false.
            KEYCODE_VOLUME_PUSH -> {
                isVolumePushed = false
                true
            }

            // Key code 21 equals Android's DPAD_LEFT and comes from two pads; the scan code
            // decides: 66 closes the menu, 103 moves the channel up, and any other returns false.
            KEYCODE_SELECT_PREVIOUS_USER -> {
                when (event.scanCode) {
                    SCANCODE_DEVICE_DPAD_LEFT -> {
                        closeMainMenu()
                        true
                    }

                    SCANCODE_KEYPAD_DPAD_LEFT -> {
                        channelUp(true)
                        true
                    }

                    else -> false
                }
            }

            // Same split for key code 22 (DPAD_RIGHT): scan code 65 opens the menu, 108 moves the
            // channel down.
            KEYCODE_SELECT_NEXT_USER -> {
                when (event.scanCode) {
                    SCANCODE_DEVICE_DPAD_RIGHT -> {
                        openMainMenu()
                        true
                    }

                    SCANCODE_KEYPAD_DPAD_RIGHT -> {
                        channelDown(true)
                        true
                    }

                    else -> false
                }
            }

            // The handler's result decides consumption, so on the user list this key stays
            // unhandled.
            KEYCODE_GREEN_BUTTON -> {
                onGreenButtonClick(event)
            }

            KEYCODE_RED_BUTTON -> {
                onRedButtonClick(event)
            }

            // Directions cross: volume up calls channelDown. For example, with the knob held,
            // releasing volume up calls changeChannelDown and returns true; without it, false.
            KEYCODE_VOLUME_UP -> {
                channelDown(isVolumePushed)
            }

            KEYCODE_VOLUME_DONW -> {
                channelUp(isVolumePushed)
            }

            KEYCODE_EMERGENCY -> {
                toggleEmergency()
                true
            }

            KEYCODE_P1 -> {
                makeIndividualCallToDispatcher()
                true
            }

            KEYCODE_P2 -> {
                muteToggleCurrentChannel()
                true
            }

            KEYCODE_P3 -> {
                toggleMainMenu()
                true
            }

            // Pound sends the call broadcast with direct=true, not a name.
            KEYCODE_POUND_KEY -> {
                makeIndividualCallToSelectedUser(true)
                true
            }

            else -> false
        }
    }

    /**
     * Compares event.source with the app's own source values: on the user list it returns false,
     * while ringing in it accepts the call, and in any other case it opens the user list.
     */
    private fun onGreenButtonClick(event: KeyEvent): Boolean {
        Log.d(TAG, "Kirisun onGreenButtonClick source=${event.source}")
        return when (event.source) {
            SOURCE_USER_LIST -> false

            SOURCE_INCOMING_RINGING -> {
                acceptRinging()
                true
            }

            else -> {
                openUserList()
                true
            }
        }
    }

    /**
     * The presenter is updated before the accepting response (true) is sent.
     */
    private fun acceptRinging() {
        individualCallFeature.use {
            it.callDialogPresenter.onAcceptCall()
            it.manager.sendCallResponse(true)
        }
    }

    /**
     * Sends the same action as makeIndividualCallToDispatcher, but carries a "direct" extra in
     * place of a name.
     */
    private fun makeIndividualCallToSelectedUser(direct: Boolean = false) {
        Log.d(TAG, "Kirisun makeIndividualCallToSelectedUser direct=$direct")
        val intent = Intent().apply {
            action = "com.norvivex.api.call.user"
            putExtra("direct", direct)
        }
        ServiceManagers.getApplicationContext().sendBroadcast(intent)
    }

    private fun openUserList() {
        Log.d(TAG, "Kirisun openUserList")
        MainDrawerActivity.openUserList()
    }

    /**
     * Acts only in the two ringing states or an individual call; any other source returns false so
     * the key is left unhandled.
     */
    private fun onRedButtonClick(event: KeyEvent): Boolean {
        Log.d(TAG, "Kirisun onRedButtonClick source=${event.source}")
        return when (event.source) {
            SOURCE_INCOMING_RINGING,
            SOURCE_OUTGOING_RINGING,
            SOURCE_INDIVIDUAL_CALL -> {
                // Rejects the call first, then clears the back stack to return to the main screen.
                cancelRinging()
                openMainScreen()
                true
            }

            else -> false
        }
    }

    private fun openMainScreen() {
        Log.d(TAG, "Kirisun openMainScreen")
        MainDrawerActivity.clearBackStack()
    }

    private fun cancelRinging() {
        individualCallFeature.use {
            it.callDialogPresenter.onRejectCall()
            it.manager.sendCallResponse(false)
        }
    }

    private fun toggleEmergency() {
        Log.d(TAG, "Kirisun toggleEmergency")
        emergencyFeature.throwEmergency(false, true)
    }

    /**
     * Does nothing when channelManager is null; otherwise toggles mute on whichever channel is
     * current at that moment.
     */
    private fun muteToggleCurrentChannel() {
        Log.d(TAG, "Kirisun muteToggleCurrentChannel")
        muteFeature.use { mute ->
            channelManager?.let { manager ->
                mute.muteToggleChannel(manager.currentChannel)
            }
        }
    }

    private fun makeIndividualCallToDispatcher() {
        Log.d(TAG, "Kirisun makeIndividualCallToDispatcher")
        val intent = Intent().apply {
            action = "com.norvivex.api.call.user"
            putExtra("name", DISPATCHER)
        }
        ServiceManagers.getApplicationContext().sendBroadcast(intent)
    }

    /**
     * The parameter shadows the field: volume keys pass the field, while the keypad d-pad passes
     * true, so the keypad changes channel without the knob.
     */
    private fun channelUp(isVolumePushed: Boolean): Boolean {
        if (!isVolumePushed) {
            return false
        }
        Log.d(TAG, "Kirisun channelUp isVolumePushed=$isVolumePushed")
        channelListFeature.use { it.changeChannelUp(true) }
        return true
    }

    private fun channelDown(isVolumePushed: Boolean): Boolean {
        if (!isVolumePushed) {
            return false
        }
        Log.d(TAG, "Kirisun channelDown")
        channelListFeature.use { it.changeChannelDown(true) }
        return true
    }

    private fun toggleMainMenu(): Boolean {
        Log.d(TAG, "Kirisun toggleMainMenu")
        MainDrawerActivity.toggleMainMenuAction()
        return true
    }

    private fun openMainMenu() {
        Log.d(TAG, "Kirisun openMainMenu")
        MainDrawerActivity.openMainMenu()
    }

    private fun closeMainMenu() {
        Log.d(TAG, "Kirisun closeMainMenu")
        MainDrawerActivity.closeMainMenu()
    }

    companion object {
        const val TAG = "KirisunHardwareReceiver"

        /**
         * Evaluated once, when the companion initializes, by exact match on Build.MODEL.
         */
        private val isKirisunM50 = Build.MODEL == "M50"
        var isRegistered = false

        fun osBuildCorresponds(): Boolean {
            return isKirisunM50
        }

        /**
         * Same two actions that onReceive handles; a filter built from this array covers both PTT
         * edges.
         */
        val KIRISUN_INTENT_FILTERS = arrayOf(
            PTT_PRESS,
            PTT_RELEASE,
        )

        @Volatile
        private var INSTANCE: KirisunHardwareReceiver? = null

        @JvmStatic
        fun getInstance(): KirisunHardwareReceiver {
            // Double-checked locking: @Volatile makes the stored instance visible across threads,
            // and the second check inside the lock stops two racing threads from each creating
            // one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: KirisunHardwareReceiver().also {
                    INSTANCE = it
                }
            }
        }

        /**
         * onKeyUp has no branch for KEYCODE_PTT, so PTT reaches this class only through these
         * broadcasts.
         */
        const val PTT_PRESS = "android.intent.action.EXT_PTT.down"
        const val PTT_RELEASE = "android.intent.action.EXT_PTT.up"

        // volume
        const val KEYCODE_VOLUME_PUSH = 0x3b
        const val KEYCODE_VOLUME_UP = 0x18
        const val KEYCODE_VOLUME_DONW = 0x19

        // channel selection
        const val KEYCODE_SELECT_PREVIOUS_USER = 21
        /**
         * 21 and 22 equal Android's DPAD_LEFT and DPAD_RIGHT, so KEYCODE_CLOSE_MENU,
         * KEYCODE_OPEN_MENU, KEYCODE_CHANNEL_UP and KEYCODE_CHANNEL_DOWN share these values;
         * dispatch in onKeyUp uses only these two names.
         */
        const val KEYCODE_SELECT_NEXT_USER = 22

        const val KEYCODE_DEVICE_SELECT_PREVIOUS_USER = KeyEvent.KEYCODE_DPAD_UP
        const val KEYCODE_DEVICE_SELECT_NEXT_USER = KeyEvent.KEYCODE_DPAD_DOWN

        const val SCANCODE_KEYPAD_DPAD_LEFT = 103
        const val SCANCODE_KEYPAD_DPAD_RIGHT = 108
        const val SCANCODE_DEVICE_DPAD_LEFT = 66
        const val SCANCODE_DEVICE_DPAD_RIGHT = 65
        const val SCANCODE_DEVICE_DPAD_UP = 68
        const val SCANCODE_DEVICE_DPAD_DOWN = 67

        const val KEYCODE_GREEN_BUTTON = 23
        const val KEYCODE_RED_BUTTON = 4
        const val KEYCODE_P1 = 131
        const val KEYCODE_P2 = 132
        const val KEYCODE_P3 = 133

        const val KEYCODE_PTT = 261

        const val KEYCODE_EMERGENCY = 260

        const val KEYCODE_OPEN_MENU = 22
        const val KEYCODE_CLOSE_MENU = 21

        const val KEYCODE_CHANNEL_UP = KeyEvent.KEYCODE_DPAD_LEFT
        const val KEYCODE_CHANNEL_DOWN = KeyEvent.KEYCODE_DPAD_RIGHT

        const val KEYCODE_POUND_KEY = KeyEvent.KEYCODE_POUND
        const val KEYCODE_STAR_KEY = KeyEvent.KEYCODE_STAR

        /**
         * Compared with KeyEvent.source by the digit branch and by the green and red handlers to
         * tell ringing, call and user-list states apart.
         */
        const val SOURCE_OUTGOING_RINGING = 0xc9
        const val SOURCE_INCOMING_RINGING = 0xca
        const val SOURCE_INDIVIDUAL_CALL = 0xcb
        const val SOURCE_USER_LIST = 0xcc

        const val DISPATCHER = "Dispatcher"
    }
}
