/*
 * Receives key events on the Hytera models, both as broadcast intents and as onKeyDown/onKeyUp
 * calls, and turns them into PTT, emergency, call answer/reject and user-list actions. onReceive
 * reads the "keycode" and "action" extras and sends down and up events to internalKeyDown and
 * internalKeyUp, which do the actual work. The onKeyDown path forwards the star, call and P1 keys
 * to the same method. It consumes the PTT and emergency keys without acting on them, so those take
 * effect only through the broadcast. Every onKeyDown first notifies the View.OnKeyListeners kept
 * in the companion list. On other models instance returns null.
 */
package com.norvivex.flex.service.hardware.hytera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.view.View
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyFeatureHelper
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.sensor_check.SensorCheckFeature
import com.norvivex.flex.features.user_list.UserListFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.IHardwarePTT
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.service.model.User
import java.util.ArrayList

/**
 * Hytera device event receiver.
 */
class HyteraHardwareReceiver : BroadcastReceiver(), IHardwarePTT {
    private var context: Context? = null

    /**
     * The lifecycle overrides only call the interface defaults.
     */
    override fun onCreate(ctx: Context) {
        super.onCreate(ctx)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    // region Fields
    private val mPttManager: PttManager? = ServiceManagers.get(PttManager::class.java)
    private val featureHelperECF = EmergencyFeatureHelper()
    private val featureHelperICF: FeatureHelper<IndividualCallFeature> =
        FeatureHelper<IndividualCallFeature>(
            IndividualCallFeature::class.java
        )
    private val sensorCheckFeatureHelper: FeatureHelper<SensorCheckFeature> =
        FeatureHelper<SensorCheckFeature>(
            SensorCheckFeature::class.java
        )
    private val featureHelperUserList: FeatureHelper<UserListFeature> =
        FeatureHelper<UserListFeature>(
            UserListFeature::class.java
        )

    // endregion
    fun addOnKeyListener(lis: View.OnKeyListener) {
        // The list lives in the companion object, so it is shared by every instance. Adding the
        // same listener twice registers it twice, and removing it drops only the first match.
        listeners.add(lis)
    }

    fun removeOnKeyListener(lis: View.OnKeyListener) {
        listeners.remove(lis)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        this.context = context
        // Intents with any other action, or a null intent, are ignored.
        if (intent != null && (intent.action == HYTERA_KEYEVENT_ACTION || intent.action == HYTERA_KEYEVENT_ACTION_380)) {
            // A missing extra reads as -1. An action of -1 matches neither branch below, so the
            // event is dropped.
            val keyCode = intent.getIntExtra("keycode", -1)
            val action = intent.getIntExtra("action", -1)
            // Only ACTION_DOWN and ACTION_UP are forwarded. The boolean results are discarded
            // because a broadcast has nothing to return them to.
            when (action) {
                KeyEvent.ACTION_DOWN -> {
                    internalKeyDown(keyCode, KeyEvent(action, keyCode))
                }

                KeyEvent.ACTION_UP -> {
                    internalKeyUp(keyCode, KeyEvent(action, keyCode))
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (!osBuildСorresponds()) return false
        Log.i(TAG, "=>onKeyDown keyCode=$keyCode")
        // Listeners see every key, handled or not, with a null view, and they are notified before
        // the model-specific handling below.
        for (l in listeners) {
            l.onKey(null, keyCode, event)
        }
        when (keyCode) {
            // The result comes from internalKeyDown. For example, star on a PNC 370 fails the 380
            // check there and returns false.
            KEYCODE_STAR -> {
                return internalKeyDown(keyCode, event)
            }

            // The key is consumed here, but the emergency itself is raised only from the broadcast
            // path.
            KEYCODE_EMERGENCY -> return true

            KEYCODE_CANCEL_CALL, KEYCODE_ANSWER_CALL -> {
                return internalKeyDown(keyCode, event)
            }

            KEYCODE_P1 -> {
                return internalKeyDown(keyCode, event)
            }

            // PTT keys are consumed here; PTT itself is requested from the broadcast
            KEYCODE_PTT_3, KEYCODE_PTT_4, KEYCODE_PTT_1, KEYCODE_PTT_2 -> {
                return true
            }
        }
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (!osBuildСorresponds()) return false
        Log.i(TAG, "=>onKeyUp keyCode=$keyCode")
        when (keyCode) {
            KEYCODE_PTT_3, KEYCODE_PTT_4, KEYCODE_PTT_1, KEYCODE_PTT_2 -> {
                return true
            }
        }
        return false
    }

    private var mRequested = false

    /**
     * Both the broadcast path and onKeyDown call this method, so any action it takes runs once for
     * each route that delivers the key.
     */
    private fun internalKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Log.i(TAG, "=>internalKeyDown keyCode=$keyCode")
        when (keyCode) {
            // Star acts only on the PNC380 and selects a newly constructed User. On other models
            // it falls through to return false.
            KEYCODE_STAR -> if (HyteraHardwareReceiver.Companion.MODEL_OS_BUILD_380 == Build.MODEL) {
                featureHelperUserList.use { featureUserList: UserListFeature ->
                    featureUserList.selectUser(User())
                }
                return true
            }

            KEYCODE_EMERGENCY -> {
                // Unlike FwkDevice, the second argument is true here. The sensor-check presenter
                // is told about the SOS press only if it is non-null.
                featureHelperECF.throwEmergency(true, true)

                sensorCheckFeatureHelper.use { featureSensorCheck: SensorCheckFeature ->
                    featureSensorCheck.testPresenter?.sosButtonDown()
                }
                return true
            }

            KEYCODE_CANCEL_CALL -> {
                // The dialog is updated before the negative response is sent. Answer follows the
                // same order with a positive response.
                featureHelperICF.use({ featureICF: IndividualCallFeature ->
                    featureICF.callDialogPresenter.onRejectCall()
                    featureICF.manager.sendCallResponse(false)
                })
                return true
            }

            KEYCODE_ANSWER_CALL -> {
                featureHelperICF.use { featureICF: IndividualCallFeature ->
                    featureICF.callDialogPresenter.onAcceptCall()
                    featureICF.manager.sendCallResponse(true)
                }
                return true
            }

            // P1 selects a user only on the PNC 370. On other models it returns false.
            KEYCODE_P1 -> if (HyteraHardwareReceiver.Companion.MODEL_OS_BUILD_370 == Build.MODEL) {
                featureHelperUserList.use { featureUserList: UserListFeature ->
                    featureUserList.selectUser(User())
                }
                return true
            }

            KEYCODE_PTT_3, KEYCODE_PTT_4, KEYCODE_PTT_1, KEYCODE_PTT_2 -> {
                // With no manager the branch does nothing and the method returns false.
                if (mPttManager != null) {
                    mPttManager.requestPtt(true, PttManager.PTT_FROM_HW_PTT)
                    return true
                }
            }
        }
        return false
    }

    private fun internalKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        Log.i(TAG, "=>internalKeyUp keyCode=$keyCode")
        when (keyCode) {
            // Releasing any of the four PTT keys ends the hardware PTT request.
            KEYCODE_PTT_3, KEYCODE_PTT_4, KEYCODE_PTT_1, KEYCODE_PTT_2 -> if (mPttManager != null) {
                mRequested = false
                mPttManager.requestPtt(false, PttManager.PTT_FROM_HW_PTT)
                return true
            }
        }
        return false
    }

    companion object {
        // region Singletone
        @Volatile
        private var INSTANCE: HyteraHardwareReceiver? = null

        /**
         * Returns null on models that fail osBuildСorresponds. Otherwise the instance is created
         * on first access, inside a block synchronized on the companion object.
         */
        val instance: HyteraHardwareReceiver?
            get() {
                if (!osBuildСorresponds()) {
                    return null
                }

                if (INSTANCE == null) {
                    synchronized(this) {
                        INSTANCE = HyteraHardwareReceiver()
                    }
                }
                return INSTANCE
            }

        // endregion
        private const val TAG = "HyteraHardwareReceiver"

        /**
         * onReceive accepts both of these action strings.
         */
        const val HYTERA_KEYEVENT_ACTION =
            "com.meigsmart.meigkeyaccessibility.onkeyevent"
        const val HYTERA_KEYEVENT_ACTION_380 = "key.intent.action.onkeyevent"

        /**
         * Matching against Build.MODEL is exact string equality, so case and spacing matter: "PNC
         * 370" contains a space and the other two names do not.
         */
        const val MODEL_OS_BUILD_380 = "PNC380"
        const val MODEL_OS_BUILD_370 = "PNC 370"
        const val MODEL_OS_BUILD_550 = "PNC550"

        // region ============ HYTERA HANDSET KEYS ============
        private const val KEYCODE_EMERGENCY = 132
        private const val KEYCODE_VOLUME_UP = 24
        private const val KEYCODE_VOLUME_DOWN = 25
        private const val KEYCODE_CHANNEL_UP = 19
        private const val KEYCODE_CHANNEL_DOWN = 20
        private const val KEYCODE_PTT_1 = 141
        private const val KEYCODE_PTT_2 = 142
        private const val KEYCODE_PTT_3 = 140
        private const val KEYCODE_PTT_4 = 139
        private const val KEYCODE_P1 = 131
        private const val KEYCODE_STAR = 17
        private const val KEYCODE_CANCEL_CALL = KeyEvent.KEYCODE_POWER
        private const val KEYCODE_ANSWER_CALL = 133

        var isRegistered: Boolean = false

        // region Listeners
        private val listeners: MutableList<View.OnKeyListener> = ArrayList<View.OnKeyListener>()

        // endregion
        fun osBuildСorresponds(): Boolean {
            // This is the model set that gates both handlers and the instance getter.
            return MODEL_OS_BUILD_380 == Build.MODEL || MODEL_OS_BUILD_370 == Build.MODEL || MODEL_OS_BUILD_550 == Build.MODEL
        }

        fun osBuildСorrespondsSearchField(): Boolean {
            // This check is the same as osBuildСorresponds except that PNC550 is left out.
            return MODEL_OS_BUILD_380 == Build.MODEL || MODEL_OS_BUILD_370 == Build.MODEL
        }
    }
}
