/*
 * Turns hardware-button broadcasts from many push-to-talk handsets, rugged phones and wired
 * headsets into push-to-talk requests, emergency alerts, channel switches, spoken channel names
 * and app screens. onReceive first checks the hardware-intents setting. It then tries branches
 * keyed on Build.MODEL or Build.MANUFACTURER; each one that matches returns early. Anything left
 * falls into one generic `when` over the intent action string. The work is handed to PttManager,
 * ChannelManager, TtsManager, SipManager and feature helpers looked up through ServiceManagers.
 * Media-button debounce and double-click timestamps live in the companion object, so every
 * instance in the process shares them; the last key-event time and headset state belong to each
 * instance.
 */
package com.norvivex.flex.service.intents

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import androidx.media.session.MediaButtonReceiver
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType
import com.norvivex.flex.Settings
import com.norvivex.flex.app.main.view.MainDrawerActivity
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.channel_list.ChannelListFeature
import com.norvivex.flex.features.chat.ChatFeature
import com.norvivex.flex.features.emergency.EmergencyFeatureHelper
import com.norvivex.flex.features.osm.OsmFeature
import com.norvivex.flex.features.sensor_check.SensorCheckFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.service.managers.sip.SipManager
import com.norvivex.flex.service.managers.tts.TtsManager
import com.norvivex.flex.utils.Utils
import com.norvivex.flex.utils.state_mashine.IStateMachine
import com.norvivex.flex.utils.state_mashine.SessionEvent
import io.reactivex.subjects.BehaviorSubject

/**
 * onReceive is overridden without calling super, so none of MediaButtonReceiver's own media-button
 * handling runs for broadcasts that reach this class.
 */
class WiredHeadsetReceiver : MediaButtonReceiver() {

    companion object {

        val TAG = WiredHeadsetReceiver::class.java.simpleName

        /**
         * Milliseconds, compared with differences of System.currentTimeMillis() values. Two
         * ACTION_DOWN media-button presses less than 600 ms apart count as a double click.
         */
        const val DOUBLE_CLICK_DELAY = 600

        /**
         * Key of the string extra read for ACTION_HAITANG_PPT. Only the exact values HAITANG_DOWN
         * and HAITANG_UP cause a press or a release.
         */
        const val HAITANG_EVENT = "action"
        const val HAITANG_DOWN = "down"
        const val HAITANG_UP = "up"

        /**
         * Key of the int extra shared by the Talkpod PTT and channel-key intents and by
         * ACTION_BUTTON1KEY and ACTION_BUTTON2KEY. Each reader supplies its own default when the
         * extra is missing.
         */
        const val TALKPOD_KEYCODE = "keycode"

        const val SOS_BUTTON = "android.intent.action.SOS_BUTTON"

        const val ZEBRA_R1 = "com.symbol.button.R1"

        const val ACTION_CAT_PTTKEY_HELD = "com.cei.PTTKEY_HELD"
        const val ACTION_CAT_PTTKEY_RELEASED = "com.cei.PTTKEY_RELEASED"

        const val CAT_R887_CALL_DOWN = "android.intent.action.call.down"
        const val CAT_R887_CALL_UP = "android.intent.action.call.up"

        /**
         * Compared for exact equality with Build.MODEL. The dial action strings below are the same
         * strings as CAT_R887_CALL_UP/DOWN. On these two models the early branch swallows them; on
         * any other model they reach the generic table and drive push-to-talk.
         */
        const val ETERA_E880 = "E880"
        const val ETERA_E980 = "E980"
        const val ETERA_DIAL_UP = "android.intent.action.call.up"
        const val ETERA_DIAL_DOWN = "android.intent.action.call.down"

        const val PTT_DOWN = "com.elektrobit.pttbutton.PTTBUTTON_DOWN"
        const val PTT_UP = "com.elektrobit.pttbutton.PTTBUTTON_UP"

        const val MANUFACTURER_SONIMTECH = "Sonimtech"

        /**
         * Boolean extra that ACTION_SOS_UP must carry as true before an emergency is stopped.
         */
        const val EXTRA_FORCE = "force"
        const val CHANNEL_UP = "android.intent.action.CHANNELUP"
        const val CHANNEL_DOWN = "android.intent.action.CHANNELDOWN"

        const val CHANNELUP_DOWN = "android.intent.action.CHANNELUP.down"
        const val CHANNELDOWN_DOWN = "android.intent.action.CHANNELDOWN.down"

        const val PTT_KEY_DOWN = "com.android.PTT_KEY_DOWN"
        const val PTT_KEY_UP = "com.android.PTT_KEY_UP"

        const val SOS_KEY_DOWN = "com.android.SOS_KEY_DOWN"

        const val MOTOROLLA_PTT_BUTTON_DOWN =
            "com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_DOWN"
        const val MOTOROLLA_PTT_BUTTON_UP =
            "com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_UP"

        const val ACTION_TORQUE_SPEAKER_KEY = "android.intent.action.PHONE_SPEAKER_KEY"
        const val ACTION_TORQUE_PTT = "android.intent.action.PHONE_DC_KEY"

        const val TREKKER_KEY_SOS_DOWN =
            "android.intent.action.FUNCTION_KEY1_DOWN_PRESSED"

        const val TREKKER_KEY_SOS_RELEASED =
            "android.intent.action.FUNCTION_KEY1_RELEASED"

        const val TREKKER_KEY_SOS_SHORT =
            "android.intent.action.FUNCTION_KEY1_SHORT_PRESSED"

        const val TREKKER_KEY_SOS_LONG =
            "android.intent.action.FUNCTION_KEY1_LONG_PRESSED"

        const val TREKKER_KEY_PTT_DOWN =
            "android.intent.action.FUNCTION_KEY_DOWN_PRESSED"

        const val TREKKER_KEY_PTT_RELEASED =
            "android.intent.action.FUNCTION_KEY_RELEASED"

        const val TREKKER_KEY_PTT_SHORT =
            "android.intent.action.FUNCTION_KEY_SHORT_PRESSED"

        const val TREKKER_KEY_PTT_LONG =
            "android.intent.action.FUNCTION_KEY_LONG_PRESSED"

        const val ACTION_KYOCERA_SPEAKER_KEY =
            "com.kyocera.android.intent.action.PHONE_SPEAKER_KEY"

        const val ACTION_TORQUE_XT_PTT =
            "com.kyocera.android.intent.action.PHONE_PTT_KEY"

        const val ACTION_SOFT_LEFT_BUTTON = "android.intent.action.SOFT_LEFT_BUTTON"

        /**
         * Several of these strings are shared with other devices' constants, for example
         * S700_PTT_DOWN and ACTION_RG500_PPT_DOWN. Which device's meaning applies is settled by
         * the Build.MODEL branches in onReceive, not by the string itself.
         */
        const val R881B_PTT_BUTTON_DOWN = "android.intent.action.PTT.down"
        const val R881B_SPK_BUTTON_DOWN = "android.intent.action.SPK.down"
        const val R881B_FUNC_BUTTON_DOWN = "android.intent.action.FUNC.down"
        const val R881B_SOS_BUTTON_DOWN = "android.intent.action.SOS.down"

        const val S700_PTT_UP = "android.intent.action.PTT.up"

        const val S700_KNOB_LEFT = "android.intent.action.pttUp.down"
        const val S700_KNOB_RIGHT = "android.intent.action.pttDown.down"

        const val S700_POC_DOWN = "android.intent.action.SWPOC.down"
        const val S700_POC_UP = "android.intent.action.SWPOC.up"

        const val KNOB_RIGHT = "android.intent.action.knob.right"
        const val KNOB_LEFT = "android.intent.action.knob.left"

        const val ACTION_LONG_PRESS = "android.intent.action.FUNC_LONG_PRESS"

        const val ACTION_TELO_PTT_BUTTON_UP = "com.dfl.a9.camup"
        const val ACTION_TELO_PTT_BUTTON_DOWN = "com.dfl.a9.camdown"

        const val ACTION_RUMBO_SOS_DOWN = "com.runbo.sos.key.down"
        const val ACTION_RUMBO_PTT_UP = "com.runbo.ptt.key.up"
        const val ACTION_RUMBO_PTT_DOWN = "com.runbo.ptt.key.down"
        const val ACTION_RUMBO_CHANNEL = "com.runbo.knobkey.channel"
        /**
         * Int extra holding a channel id, not a list position. It is matched against Channel.id.
         */
        const val ACTION_RUMBO_CHANNEL_EXTRA = "channel"
        const val ACTION_RUMBO_CHANNEL2 = "com.runbo.knobkey.channel2"

        const val ACTION_DAEHAP_PTT = "com.daehap.intent.action.PTT_BUTTON"
        const val ACTION_DAEHAP_PTT2 = "com.kodiak.intent.action.PTT_Button"
        const val ACTION_DAEHAP_PTT3 = "com.kodiak.intent.action.PTT_BUTTON"

        const val ACTION_T19_PTT_DOWN = "com.agold.hy.ptt.down"
        const val ACTION_T19_PTT_UP = "com.agold.hy.ptt.up"

        const val ACTION_EGO_PTT_DOWN = "com.yl.ptt.keydown"
        const val ACTION_EGO_PTT_UP = "com.yl.ptt.keyup"

        const val BITTIUM_SOS = "com.bittium.emergencybutton.EMERGENCY_DOWN"

        const val ACTION_DFL_PTT_DOWN = "com.dfl.f034.pttdown"
        const val ACTION_DFL_PTT_UP = "com.dfl.f034.pttup"

        const val S60_SOS_DOWN = "android.intent.LAUNCH_PRIVILEGED_APP"
        const val S60_PTT_DOWN = "com.zello.ptt.down"
        const val S60_PTT_UP = "com.zello.ptt.up"

        const val PWS_472_PTT_DOWN = "df.F2.keydown"
        const val PWS_472_PTT_UP = "df.F2.keyup"

        const val ACTION_SOS_UP = "android.intent.action.SOS.up"
        const val ACTION_SOS_DOWN = "android.intent.action.SOS.down"

        const val ACTION_RG725_SOS = "com.kodiak.intent.action.KEYCODE_SOS"
        const val RG725_SOS_DOWN = "com.ruggear.intent.action.SOS"

        const val ACTION_PTT_BUTTON_DOWN = "android.intent.action.ACTION_PTT_BUTTON_DOWN"
        const val ACTION_PTT_BUTTON_UP = "android.intent.action.ACTION_PTT_BUTTON_UP"

        const val ACTION_BUTTON1KEY = "android.intent.action.button1Key"
        const val ACTION_BUTTON2KEY = "android.intent.action.button2Key"

        const val ACTION_HAITANG_PPT = "android.intent.ACTION_PTT_KEY"

        const val ACTION_FORWARD = "com.android.action.KEYCODE_FORWARD_NEW"
        const val ACTION_BACKWARD = "com.android.action.KEYCODE_BACKWARD"

        const val T192_FEAT_VOICE = "com.android.extKey.voice.down"
        const val T192_FEAT_2_MAP = "com.android.extKey.one.down"
        const val T192_FEAT_2_MESSAGE = "com.android.extKey.three.down"
        /**
         * Same string as ACTION_SOS_DOWN and R881B_SOS_BUTTON_DOWN. In the generic table all of
         * them raise the same emergency.
         */
        const val T192_SOS_DOWN = "android.intent.action.SOS.down"
        const val T192_SOS_UP = "android.intent.action.SOS.longpress"
        const val T192_PTT_DOWN = "com.dfl.a9.camdown"
        const val T192_PTT_UP = "com.dfl.a9.camup"
        const val T192_CH_UP = "com.android.knob.sub"
        const val T192_CH_DWN = "com.android.knob.add"

        const val T196_KNOB_POS = "com.dfl.knob"
        /**
         * Int extra holding a zero-based position into ChannelManager.channels, unlike
         * ACTION_RUMBO_CHANNEL_EXTRA, which holds an id.
         */
        const val T196_KNOB_POS_EXTRA = "frequencyNum"

        const val ACTION_MAP = "android.intent.action.MAP.down"
        const val ACTION_MESSAGE = "android.intent.action.P4.down"
        const val S700_PTT_DOWN = "android.intent.action.PTT.down"

        const val ACTION_P1_AS_PTT_DOWN = "android.intent.action.P1.down"
        const val ACTION_P1_AS_PTT_UP = "android.intent.action.P1.up"
        const val ACTION_P2_AS_CH_UP = "android.intent.action.P2.down"
        const val ACTION_P3_AS_CH_DOWN = "android.intent.action.P3.down"

        const val ACTION_TALKPOD_CHANNEL_KEY = "android.intent.action.channelKey"
        const val ACTION_TALKPOD_PTT = "android.intent.action.PTT"

        const val RG725_CHANNEL_UP = "com.ruggear.intent.action.PTT.CHANNEL.next"
        const val RG725_CHANNEL_DOWN = "com.ruggear.intent.action.PTT.CHANNEL.prev"
        const val ACTION_RG500_PPT_DOWN = "android.intent.action.PTT.down"
        const val ACTION_RG500_PPT_UP = "android.intent.action.PTT.up"

        const val TYT_PTT_DOWN = "unipro.hotkey.ptt.down"
        const val TYT_PTT_UP = "unipro.hotkey.ptt.down"
        const val TYT_SOS_DOWN = "unipro.hotkey.sos.down"

        const val ACTION_KYOCERA_PTT = "com.kyocera.android.intent.action.PTT_BUTTON"

        const val ACTION_HK1_PPT_DOWN = "android.intent.action.HK1.down"
        const val ACTION_HK1_PPT_UP = "android.intent.action.HK1.up"
        const val ACTION_HK2_PPT_DOWN = "android.intent.action.HK2.down"
        const val ACTION_HK2_PPT_UP = "android.intent.action.HK2.up"

        const val ACTION_CLAM_A100_PTT_DOWN = "android.intent.action.ZED_PRESS"
        const val ACTION_CLAM_A100_PTT_UP = "android.intent.action.RELEASE_PTT"

        const val S700_BSOS_DOWN = "android.intent.action.BSOS.down"
        const val S700_BSOS_UP = "android.intent.action.BSOS.up"

        /**
         * Boolean extra whose presence is required for the R310 action. Its value chooses between
         * press and release.
         */
        const val CUSTOMKEYE_KEYCODE_IS_DOWN = "CUSTOMKEYE_KEYCODE_IS_Down"
        const val ACTION_R310_PTT_BUTTON_DOWN = "cn.ruggear.customkey.MyAction"

        const val CAT41_PTT_UP = "com.android.ptt.up"
        const val CAT41_PTT_DOWN = "com.android.ptt.down"

        const val ELECTROBIT_PTT_UP = "com.elektrobit.pttbutton.PTTBUTTON_UP"
        const val ELECTROBIT_PTT_DOWN = "com.elektrobit.pttbutton.PTTBUTTON_DOWN"

        const val T298S_NAME_MODEL = "T298S"

        const val TELOM5_NAME_MODEL = "TELO_M5"

        const val TE390_NAME_MODEL = "TELO_TE390"
        const val TE300_NAME_MODEL = "TELO_TE300"
        const val TE300K_NAME_MODEL = "TELO_TE300K"

        const val TE580_NAME_MODEL = "TELO_TE580"
        const val TE580P_NAME_MODEL = "TELO_TE580P"

        const val TELOM590_NAME_MODEL = "TELO_TE590"

        /**
         * The S700, S900 Plus and H600 variants below form one group that onReceive handles with
         * its own table before the generic one.
         */
        const val MODEL_S700A = "S700A"
        const val MODEL_S700B = "S700B"

        const val MODEL_S900_Plus = "S900_Plus"
        const val MODEL_S900A_Plus = "S900A_Plus"
        const val MODEL_S900B_Plus = "S900B_Plus"

        const val MODEL_H600 = "H600"
        const val MODEL_H600A = "H600A"
        const val MODEL_H600B = "H600B"

        const val MODEL_NEXUS_5X = "Nexus 5X"

        const val MODEL_GALAXY_S4 = "GT-I9505"

        const val MODEL_ECOM = "Smart-Ex 01"

        const val MODEL_R881B = "R881b"

        const val MANUFACTURER_SAMSUNG = "samsung"
        const val MANUFACTURER_LGE = "LGE"

        /**
         * Time of the last media-button broadcast that got past the 100 ms debounce window. It
         * sits in the companion, so it is shared across receiver instances, and it starts at 0 so
         * the first event always passes.
         */
        private var mMediaEventDelay = 0L

        /**
         * True for any model name with the TELO_TE prefix, which covers TE390, TE300, TE580 and
         * their variants, plus the exact TELO_M5 model.
         */
        fun isTeloDevice() = Build.MODEL.startsWith("TELO_TE") || Build.MODEL == TELOM5_NAME_MODEL

        fun isBittiumDevice() = Build.MODEL.startsWith("Bittium")

        /**
         * Time of the previous media-button broadcast that passed the debounce window and the
         * media-button setting. It is updated on every such event, not only on key-downs, and is
         * compared against DOUBLE_CLICK_DELAY.
         */
        private var lastMediaButtonClick = 0L

        var isRegistered = false
    }

    /**
     * KeyEvent.eventTime of the last media-button event this instance acted on. A second broadcast
     * carrying the same event time is dropped as a duplicate.
     */
    private var lastEventTime = 0L

    /**
     * Last "state" extra from ACTION_HEADSET_PLUG, defaulting to 0 when the extra is present but
     * not an int.
     */
    private var sHeadsetState = 0

    /**
     * Resolved once, when the receiver is constructed. If ServiceManagers has no PttManager at
     * that moment, every push-to-talk call in this instance is skipped through the safe-call
     * operator.
     */
    private val mPttManager: PttManager? =
            ServiceManagers.get(PttManager::class.java)

    private val channelListFeature = FeatureHelper(ChannelListFeature::class.java)

    private val emergencyCallFeature = EmergencyFeatureHelper()

    private val sensorCheckFeatureHelper = FeatureHelper(SensorCheckFeature::class.java)

    /**
     * Sends one broadcast to at most one action. The device-specific branches come first and
     * return without reaching the generic table, so the same action string can mean different
     * things on different models. Only NullPointerException is caught; any other exception leaves
     * the method.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // When hardware intents are switched off in Settings, every broadcast is ignored,
        // including media-button and headset-plug events.
        val settings = Settings(context)
        if (!settings.isHWIntents()) {
            return
        }
        // Only feeds the log lines, the media-button fallback and the SOS-up check. It is never
        // reported back to the broadcast system.
        var isHandled = false
        try {
            // S700, S900 Plus and H600 models use their own action table. Any action outside it,
            // including media-button and headset-plug broadcasts, is dropped by the return below
            // without the usual log line.
            if (arrayOf(
                            MODEL_S700A,
                            MODEL_S700B,
                            MODEL_S900_Plus,
                            MODEL_S900A_Plus,
                            MODEL_S900B_Plus,
                            MODEL_H600,
                            MODEL_H600A,
                            MODEL_H600B
            ).contains(
                            Build.MODEL
                    )
            ) {
                val action = intent.action
                if (action != null) {
                    when (action) {
                        S700_PTT_DOWN, S60_PTT_DOWN -> {
                            // These models pass 6 as the second argument to requestPtt, where the
                            // generic table passes 5.
                            mPttManager?.requestPtt(true, 6)
                            isHandled = true
                        }
                        S700_PTT_UP, S60_PTT_UP -> {
                            mPttManager?.requestPtt(false, 6)
                            isHandled = true
                        }
                        S700_BSOS_DOWN -> {
                            // A BSOS press raises the emergency; the matching release below is
                            // only marked as handled.
                            emergencyCallFeature.throwEmergency(true, true)
                            isHandled = true
                        }
                        S700_BSOS_UP -> {
                            isHandled = true
                        }
                        S700_KNOB_LEFT -> {
                            // The knob's left turn moves the channel up and its right turn moves
                            // it down, matching the constant names.
                            channelListFeature.use { feature ->
                                feature.changeChannelUp(true)
                                isHandled = true
                            }
                        }
                        S700_KNOB_RIGHT -> {
                            channelListFeature.use { feature ->
                                feature.changeChannelDown(true)
                                isHandled = true
                            }
                        }
                        // The PoC key brings MainDrawerActivity to the front in a cleared task.
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                        // receiver's context, and CLEAR_TASK only takes effect together with it.
                        S700_POC_DOWN -> {
                            isHandled = true
                            Log.d(TAG, "=onReceive S700_POC_DOWN: " + Utils.logIntent(intent))
                            context.startActivity(
                                    Intent(
                                            context,
                                            MainDrawerActivity::class.java
                                    )
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    }
                }
                return
            } else if (Build.MODEL == MODEL_R881B) {
                val action = intent.action

                if (action != null) {
                    when (action) {
                        R881B_PTT_BUTTON_DOWN -> {
                            mPttManager?.requestPtt(true, 6)
                            isHandled = true
                        }
                        R881B_SOS_BUTTON_DOWN -> {
                            // The SOS key toggles: when isEmergencyStarted holds null or false an
                            // SOS emergency is sent, otherwise the running one is ended. Either
                            // way the sensor-check presenter is told about the press.
                            if (settings.isHWIntents_SOS()) {
                                emergencyCallFeature.use { feature ->
                                    if ((feature.isEmergencyStarted as BehaviorSubject<Boolean>).value == null
                                            || (feature.isEmergencyStarted as BehaviorSubject<Boolean>).value == false) {
                                        feature.sendEmergency(EmergencyEventType.SOS)
                                    } else {
                                        feature.endEmergency()
                                    }
                                }
                                hardwareSosButtonDown()
                            }
                            isHandled = true
                        }
                    }
                }
                Log.d(
                        TAG, "<=onReceive isHandled=" + isHandled
                        + " " + Utils.logIntent(intent)
                )
                return
            } else if (Build.MANUFACTURER.toLowerCase() == "alps"
                            && (Build.MODEL.startsWith("N5") && intent.action != Intent.ACTION_MEDIA_BUTTON && intent.action != Intent.ACTION_HEADSET_PLUG)) {
                val action = intent.action
                if (action != null) {
                    when (action) {
                        "android.intent.action.SOS.up" -> {
                            emergencyCallFeature.throwEmergency(true, true)
                            isHandled = true
                        }
                        "android.intent.action.PTT" -> {
                            // A missing keycode extra defaults to 3, which releases push-to-talk.
                            // Keycode 1 presses, and 2 and any other value do nothing.
                            when (intent.getIntExtra(TALKPOD_KEYCODE, 3)) {
                                1 -> {
                                    mPttManager?.requestPtt(true, 5)
                                    isHandled = true
                                }
                                2 -> {
                                }
                                3 -> {
                                    mPttManager?.requestPtt(false, 5)
                                    isHandled = true
                                }
                                else -> {
                                }
                            }
                        }
                        ACTION_TALKPOD_CHANNEL_KEY -> {
                            // Here the default is -1, so an intent without the keycode changes no
                            // channel: 1 moves up, 2 moves down.
                            when (intent.getIntExtra(TALKPOD_KEYCODE, -1)) {
                                1 -> {
                                    channelListFeature.use { channelListFeature ->
                                        channelListFeature.changeChannelUp(
                                                true
                                        )
                                    }
                                    isHandled = true
                                }
                                2 -> {
                                    channelListFeature.use { channelListFeature ->
                                        channelListFeature.changeChannelDown(
                                                true
                                        )
                                    }
                                    isHandled = true
                                }
                            }
                        }
                        else -> {
                        }
                    }
                }
                Log.d(
                        TAG, "<=onReceive isHandled=" + isHandled
                        + " " + Utils.logIntent(intent)
                        + "Talkpod Model:" + Build.MODEL
                        + " Manufacturer:" + Build.MANUFACTURER
                )
                return
            } else if (arrayOf(
                            ETERA_E880,
                            ETERA_E980
                    ).contains(Build.MODEL)
                    && intent.action in arrayOf(
                            ETERA_DIAL_UP,
                            ETERA_DIAL_DOWN
                    )
            ) {
                isHandled = true
                Log.d(
                        TAG, "<=onReceive isHandled=" + isHandled
                        + " " + Utils.logIntent(intent)
                        + "eTera Model:" + Build.MODEL
                        + " Manufacturer:" + Build.MANUFACTURER
                )
                return
            }
            // Generic table for every remaining device. Kotlin takes the first branch whose value
            // equals the action, so a string listed in two branches is handled only by the earlier
            // one.
            when (intent.action) {

                ACTION_R310_PTT_BUTTON_DOWN -> {
                    // The R310 sends one action for both edges of the key press. Intents without
                    // the boolean extra are ignored and left unhandled.
                    if (intent.hasExtra(CUSTOMKEYE_KEYCODE_IS_DOWN)) {
                        isHandled = true
                        val isDown = intent.getBooleanExtra(CUSTOMKEYE_KEYCODE_IS_DOWN, false)
                        mPttManager?.requestPtt(isDown, 5)
                    }
                }
                // Push-to-talk press actions from many vendors, all mapped to requestPtt(true, 5).
                PTT_KEY_DOWN, TREKKER_KEY_PTT_DOWN, TYT_PTT_DOWN, CAT_R887_CALL_DOWN, S60_PTT_DOWN,
                S700_PTT_DOWN, ACTION_CLAM_A100_PTT_DOWN, ACTION_TELO_PTT_BUTTON_DOWN, T192_PTT_DOWN,
                ACTION_RUMBO_PTT_DOWN, ACTION_PTT_BUTTON_DOWN, ACTION_T19_PTT_DOWN, CAT41_PTT_DOWN,
                ACTION_P1_AS_PTT_DOWN, PWS_472_PTT_DOWN, ACTION_CAT_PTTKEY_HELD, ACTION_DFL_PTT_DOWN,
                ELECTROBIT_PTT_DOWN, ACTION_EGO_PTT_DOWN, ACTION_HK2_PPT_DOWN,
                MOTOROLLA_PTT_BUTTON_DOWN -> {
                    mPttManager?.requestPtt(true, 5)
                    isHandled = true
                }
                // Push-to-talk release actions, all mapped to requestPtt(false, 5).
                PTT_KEY_UP, ACTION_P1_AS_PTT_UP, ACTION_CAT_PTTKEY_RELEASED, S60_PTT_UP,
                MOTOROLLA_PTT_BUTTON_UP, ACTION_CLAM_A100_PTT_UP, TYT_PTT_UP,
                ACTION_TELO_PTT_BUTTON_UP, T192_PTT_UP, ACTION_EGO_PTT_UP, TREKKER_KEY_PTT_RELEASED,
                ACTION_T19_PTT_UP, CAT41_PTT_UP, PWS_472_PTT_UP, ACTION_RUMBO_PTT_UP,
                ACTION_DFL_PTT_UP, ACTION_PTT_BUTTON_UP, ACTION_HK1_PPT_UP, ACTION_HK2_PPT_UP,
                CAT_R887_CALL_UP, ELECTROBIT_PTT_UP, S700_PTT_UP -> {
                    mPttManager?.requestPtt(false, 5)
                    isHandled = true
                }
                ACTION_RUMBO_CHANNEL, ACTION_RUMBO_CHANNEL2 -> {
                    isHandled = true
                    val result =
                            intent.getIntExtra(ACTION_RUMBO_CHANNEL_EXTRA, -1)
                    Log.i(TAG, "<=onReceive ${intent.action} $result")
                    if (result != -1) {
                        val channelManager =
                                ServiceManagers.get(ChannelManager::class.java)

                        val curCh = channelManager?.channels?.find { channel ->
                            channel.id == result
                        }
                        if (curCh != null && channelManager != null) {
                            channelManager.joinChannel(curCh.id)
                        }
                    }
                }
                ACTION_DAEHAP_PTT, ACTION_DAEHAP_PTT2, ACTION_DAEHAP_PTT3, ACTION_KYOCERA_PTT,
                ACTION_TORQUE_PTT, ACTION_TORQUE_XT_PTT -> {
                    isHandled = true
                    // These actions carry the physical KeyEvent. Its ACTION_DOWN presses and
                    // ACTION_UP releases, other actions are ignored, and the broadcast counts as
                    // handled even without an event.
                    val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    if (event != null) {
                        when (event.action) {
                            KeyEvent.ACTION_DOWN -> mPttManager?.requestPtt(true, 5)
                            KeyEvent.ACTION_UP -> mPttManager?.requestPtt(false, 5)
                        }
                    }
                }
                // Dedicated SOS keys, plus speaker, function and long-press keys on some models,
                // all raise the emergency with throwEmergency(true, true).
                S60_SOS_DOWN, SOS_KEY_DOWN, RG725_SOS_DOWN, TYT_SOS_DOWN, ACTION_SOS_DOWN,
                T192_SOS_DOWN, BITTIUM_SOS, ACTION_RUMBO_SOS_DOWN, ACTION_KYOCERA_SPEAKER_KEY,
                SOS_BUTTON, ACTION_TORQUE_SPEAKER_KEY, ACTION_LONG_PRESS, TREKKER_KEY_SOS_DOWN -> {
                    emergencyCallFeature.throwEmergency(true, true)

                    isHandled = true
                }
                ACTION_BUTTON1KEY -> {
                    // Keycode 1 speaks the current channel name through TtsManager. Keycode 2
                    // fires the headset answer event into the SIP state machine and, when SOS
                    // hardware intents are enabled, also stops any emergency.
                    when (intent.getIntExtra(TALKPOD_KEYCODE, -1)) {
                        1 -> {
                            channelListFeature.use { feature ->
                                Log.e("HB", "onKeyDown: ch name = ${feature.currentChannelName}")
                                ServiceManagers.get(TtsManager::class.java)?.sayChannel(feature.currentChannelName)
                            }
                            isHandled = true
                        }
                        2 -> {
                            val machine: IStateMachine? = ServiceManagers.get(SipManager::class.java)
                            machine?.fire(EventAnswearIndividualCallByHeadset())
                            if (settings.isHWIntents_SOS()) {
                                emergencyCallFeature.stopEmergency()
                            }
                            isHandled = true
                        }
                    }
                }
                ACTION_BUTTON2KEY -> {
                    // Only keycode 2 raises an emergency here, with a second argument of false,
                    // unlike the SOS table above. Other keycodes are left unhandled.
                    if (intent.getIntExtra(TALKPOD_KEYCODE, -1) == 2) {
                        emergencyCallFeature.throwEmergency(true, false)
                        isHandled = true
                    }
                }
                Intent.ACTION_MEDIA_BUTTON -> {
                    // The media-button path runs in order: a 100 ms debounce, the setting check,
                    // double-click detection, the Smart-Ex device filter, a duplicate event-time
                    // filter, the push-to-talk toggle, and finally a fallback for events not yet
                    // handled.
                    val time = System.currentTimeMillis()
                    // ignore media button events repeated within 100 ms
                    if (Math.abs(time - mMediaEventDelay) <= 100) {
                        return
                    }

                    // The debounce time is stored before the setting check, so events keep
                    // resetting the window even when media-button push-to-talk is turned off.
                    mMediaEventDelay = time

                    if (!settings.isHWIntents_PTT_MEDIA_BUTTON()) {
                        return
                    }

                    val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    // Example: a key-down at t=1000 followed by another key-down at t=1450 is 450
                    // ms apart, under 600, so it counts as a double click. The emergency is thrown
                    // only when the double-click setting is on, yet the event is marked handled
                    // either way, and the toggle below still runs.
                    if (Math.abs(time - lastMediaButtonClick) < DOUBLE_CLICK_DELAY &&
                            event != null && event.action == KeyEvent.ACTION_DOWN
                    ) {
                        val emergencyHelper = if (settings.isHWIntents_USE_DOUBLE_CLICK_FOR_EMERGENCY()) {
                            emergencyCallFeature
                        } else {
                            null
                        }
                        emergencyHelper?.throwEmergency(false, true)
                        isHandled = true
                    }

                    lastMediaButtonClick = time
                    // On the Smart-Ex 01, media-button events with device ids 6 or 11 are consumed
                    // and logged without touching push-to-talk.
                    if (Build.MODEL == MODEL_ECOM && (event != null && 6 == event.deviceId || event != null && 11 == event.deviceId)) {
                        isHandled = true
                        Log.d(
                                TAG, "<=onReceive MODEL_ECOM event=" + event
                                + " isHandled=" + isHandled
                                + " " + Utils.logIntent(intent)
                        )
                        return
                    }

                    if (event != null) {
                        val eventTime = event.eventTime
                        // Comparing eventTime drops a second copy of the same KeyEvent delivered
                        // by another broadcast, since only lastEventTime ties them together.
                        if (eventTime == lastEventTime) {
                            isHandled = true
                            Log.d(
                                    TAG, ("<=onReceive lastEventTime=" + lastEventTime)
                                    + " event=" + event
                                    + " isHandled=" + isHandled
                                    + " " + Utils.logIntent(intent)
                            )
                            return
                        }
                        lastEventTime = eventTime
                    }

                    // Each first key-down, meaning repeatCount 0, flips push-to-talk from
                    // PttManager's current requested state. So a headset button press starts
                    // talking and the next press stops it.
                    if (event != null && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        isHandled = true
                        if (mPttManager != null) {
                            mPttManager.requestPtt(!mPttManager.isPttRequested, 2)
                        }
                    }

                    // Only events not handled above reach this fallback, such as key-ups and
                    // auto-repeated key-downs. A repeat key-down presses, while ACTION_UP or
                    // action value 3 releases.
                    if (!isHandled) {
                        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
                            mPttManager?.requestPtt(true, 0)
                        } else if (event != null && KeyEvent.ACTION_UP == event.action || event
                                != null && 3 == event.action
                        ) {
                            mPttManager?.requestPtt(false, 0)
                        }
                        isHandled = true
                    }
                }
                ZEBRA_R1 -> {
                    // The Zebra R1 key raises the emergency with a second argument of false.
                    emergencyCallFeature.throwEmergency(true, false)
                    isHandled = true
                }
                Intent.ACTION_HEADSET_PLUG -> {
                    // Only a headset-plug intent carrying "state" is handled. A value of 0 also
                    // drops any active push-to-talk request so transmission does not stay on after
                    // the headset is removed.
                    if (intent.hasExtra("state")) {
                        isHandled = true
                        sHeadsetState = intent.getIntExtra("state", 0)

                        if (0 == sHeadsetState) { // выдернули гарнитуру
                            mPttManager?.requestPtt(false, 2)
                        }
                    }
                }
                ACTION_SOS_UP -> {
                    // The emergency is stopped only when the force extra is present and true.
                    // Without it the SOS-up broadcast is logged as unhandled.
                    if (!isHandled && intent.hasExtra(EXTRA_FORCE) && intent.getBooleanExtra(
                                    EXTRA_FORCE,
                                    false
                            )
                    ) {
                        emergencyCallFeature.stopEmergency()
                        isHandled = true
                    }
                }
                ACTION_HAITANG_PPT -> {
                    isHandled = true
                    val haitangEvent = intent.getStringExtra(HAITANG_EVENT)
                    when {
                        HAITANG_DOWN == haitangEvent -> {
                            mPttManager?.requestPtt(true, 5)
                        }
                        HAITANG_UP == haitangEvent -> {
                            mPttManager?.requestPtt(false, 5)
                        }
                    }
                }
                ACTION_RG725_SOS -> {
                    // The RG725 SOS key acts only on its key-down event. On devices whose
                    // manufacturer contains "Sonimtech" it is consumed without raising an
                    // emergency.
                    val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    if (event != null && event.action == KeyEvent.ACTION_DOWN) {
                        if (!Build.MANUFACTURER.contains(MANUFACTURER_SONIMTECH)) {
                            emergencyCallFeature.throwEmergency(true, true)
                        }
                    }
                    isHandled = true
                }
                // Channel-up actions from knobs, forward keys and programmable keys all move to
                // the next channel through the channel-list feature.
                T192_CH_UP, RG725_CHANNEL_UP, CHANNEL_UP, CHANNELUP_DOWN, ACTION_P2_AS_CH_UP,
                KNOB_LEFT, ACTION_FORWARD -> {
                    isHandled = true
                    channelListFeature.use { feature -> feature.changeChannelUp(true) }
                }
                // Channel-down counterpart of the previous group.
                CHANNELDOWN_DOWN, CHANNEL_DOWN, T192_CH_DWN, RG725_CHANNEL_DOWN, KNOB_RIGHT,
                ACTION_BACKWARD, ACTION_P3_AS_CH_DOWN -> {
                    isHandled = true
                    channelListFeature.use { feature -> feature.changeChannelDown(true) }
                }
                T196_KNOB_POS -> {
                    val curChannelPos =
                            intent.getIntExtra(T196_KNOB_POS_EXTRA, -1)
                    // The knob reports a position, not an id. With 3 channels, position 2 joins
                    // the third channel, while 3 or more, or a missing extra (-1), does nothing.
                    // The broadcast is never marked handled here.
                    if (curChannelPos != -1) {
                        val channelManager =
                                ServiceManagers.get(ChannelManager::class.java)

                        val channels = channelManager?.channels
                        val channelCount = channels?.size
                        if (channelCount != null && curChannelPos < channelCount && channelManager != null) {
                            channelManager.joinChannel(
                                    channels?.get(curChannelPos)?.id!!
                            )
                        }
                    }
                }
                T192_FEAT_VOICE -> {
                    // Speaks the current channel name through TtsManager without marking the
                    // broadcast handled.
                    channelListFeature.use { feature ->
                        Log.e("HB", "onKeyDown: ch name = ${feature.currentChannelName}")
                        ServiceManagers.get(TtsManager::class.java)?.sayChannel(feature.currentChannelName)
                    }
                }
                ACTION_SOFT_LEFT_BUTTON -> {
                    // Only a press is requested for this key; nothing in this receiver releases
                    // it, and the broadcast is not marked handled.
                    mPttManager?.requestPtt(true, 3)
                }
                ACTION_MAP, T192_FEAT_2_MAP -> {
                    isHandled = true
                    // Opens MainDrawerActivity in a fresh task with the "feature" extra set to
                    // OsmFeature's canonical class name, for the activity to read.
                    context.startActivity(
                            Intent(
                                    context,
                                    MainDrawerActivity::class.java
                            )
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra("feature", OsmFeature::class.java.canonicalName)
                    )
                }
                ACTION_MESSAGE, T192_FEAT_2_MESSAGE -> {
                    isHandled = true
                    // Same launch as the map key, but the "feature" extra names ChatFeature.
                    context.startActivity(
                            Intent(
                                    context,
                                    MainDrawerActivity::class.java
                            )
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra("feature", ChatFeature::class.java.canonicalName)
                    )
                }

            }
            Log.d(
                    TAG, "<=onReceive isHandled=" + isHandled + " " + Utils.logIntent(intent) + " Model:" + Build.MODEL + " Manufacturer:" + Build.MANUFACTURER
            )
        } catch (npe: NullPointerException) {
            Log.d(TAG, "error receive $npe")
        }
    }

    /**
     * Notifies the sensor-check feature's test presenter of an SOS press, if such a presenter
     * exists. Called after the R881b SOS toggle.
     */
    private fun hardwareSosButtonDown() {
        sensorCheckFeatureHelper.use { helper -> helper.testPresenter?.sosButtonDown() }
    }

    /**
     * Marker SessionEvent with no members, fired into SipManager's state machine when
     * ACTION_BUTTON1KEY arrives with keycode 2.
     */
    class EventAnswearIndividualCallByHeadset : SessionEvent
}
