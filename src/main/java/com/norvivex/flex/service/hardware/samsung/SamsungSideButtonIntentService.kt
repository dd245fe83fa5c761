/*
 * Turns hardware side-button broadcasts on a few Samsung models into push-to-talk and emergency
 * actions. Each delivered intent runs processIntent on the IntentService worker thread. It first
 * checks Build.MODEL against a fixed list. It then reads either a KeyEvent extra on two custom
 * actions or Knox key-code and report-type extras. Press and release events drive PttManager, an
 * audio parameter and the emergency helper, and the managers behind them are resolved lazily on
 * first use.
 */
package com.norvivex.flex.service.hardware.samsung

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.util.Log
import android.view.KeyEvent

import com.norvivex.flex.features.emergency.EmergencyFeatureHelper
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.utils.Utils

/**
 * The optional context replaces applicationContext only for the AudioManager lookup; because it
 * defaults to null, Kotlin also emits the no-argument constructor the platform uses to create the
 * service.
 */
class SamsungSideButtonIntentService(context: Context? = null) : IntentService("SamsungSideButtonIntentService Intent Handler Thread") {
    /**
     * ServiceManagers.get can yield null here, in which case every PTT request below is skipped by
     * the safe calls.
     */
    private val pttManager by lazy {
        ServiceManagers.get(PttManager::class.java)
    }

    private val audioManager by lazy {
        (context ?: applicationContext)?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    private val emergencyCallFeature by lazy {
        EmergencyFeatureHelper()
    }

    public override fun onHandleIntent(intent: Intent?) {
        Log.i(TAG, "=>onHandleIntent")
        processIntent(intent)
    }

    /**
     * Public so it can be called directly as well as from onHandleIntent; the handled flag is only
     * logged at exit, and nothing is returned.
     */
    fun processIntent(intentIn: Intent?) {
        Log.d(TAG, "=>Samsung service intent=${Utils.logIntent(intentIn)} model=${Build.MODEL}")

        // Unlisted models return before any extra is read, so no PTT or emergency action ever
        // happens on them.
        if (!osBuildСorresponds()) {
            Log.w("SamsungHardwareReceiver", "Samsung Android model unsupported: actual=${Build.MODEL}")
            return
        }

        var handled = false

        // A null intent skips both checks and is logged as unhandled.
        intentIn?.let { intent ->
            intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)?.let { event ->

                if (intent.action == ACTION_CONTROL_KEY && event.action == KeyEvent.ACTION_DOWN) {
                    handled = true
                    // On press, PTT is requested before the audio parameter is switched on; the
                    // release branch does the same two steps in reverse order.
                    pttManager?.requestPtt(true, PttManager.PTT_FROM_HW_PTT)
                    audioManager?.setParameters("$AUDIO_PTT_KEY=$AUDIO_PTT_ON")
                } else if (intent.action == ACTION_CONTROL_KEY && event.action == KeyEvent.ACTION_UP) {
                    handled = true
                    audioManager?.setParameters("$AUDIO_PTT_KEY=$AUDIO_PTT_OFF")
                    pttManager?.requestPtt(false, PttManager.PTT_FROM_HW_PTT)
                } else if (intent.action == ACTION_SOS_KEY && event.action == KeyEvent.ACTION_DOWN) {
                    handled = true
                    emergencyCallFeature?.throwEmergency(true, true)
                } else if (intent.action == ACTION_SOS_KEY && event.action == KeyEvent.ACTION_UP) {
                    // Releasing the SOS key is only marked handled; the emergency is raised on
                    // press alone.
                    handled = true
                }
            }

            // Samsung Knox hardware key extras
            val reportType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", -1)
            // These extras are read even when a KeyEvent branch above already ran, so one intent
            // can match both checks; the -1 defaults match no branch.
            val keyCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KEY_CODE", -1)
            // Report type 1 starts and 2 stops PTT for this key code; unlike the KeyEvent path,
            // the audio parameter is left unchanged.
            if (keyCode == 1015 && reportType == 1) {
                handled = true
                pttManager?.requestPtt(true, PttManager.PTT_FROM_HW_PTT)
            } else if (keyCode == 1015 && reportType == 2) {
                handled = true
                pttManager?.requestPtt(false, PttManager.PTT_FROM_HW_PTT)
            } else if (keyCode == 1079 && reportType == 1) {
                handled = true
                emergencyCallFeature?.throwEmergency(true, true)
            } else if (keyCode == 1079 && reportType == 2) {
                handled = true
            }

        }

        Log.d(TAG, "<=Samsung service handled=$handled intent=${Utils.logIntent(intentIn)}")
    }

    companion object {
        const val TAG = "SamsungSBIntentService"

        const val ACTION_CONTROL_KEY = "com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY"
        const val ACTION_SOS_KEY = "com.mcx.intent.action.CRITICAL_COMMUNICATION_SOS_KEY"

        private const val SM_ANY = "SM-"
        private const val SM_G889A = "SM-G889A"
        private const val SM_G889F = "SM-G889F"
        private const val SM_G715FN = "SM-G715FN"

        /**
         * Combined into "ptt_mode=1" or "ptt_mode=0" and passed to AudioManager.setParameters.
         */
        const val AUDIO_PTT_KEY = "ptt_mode"

        const val AUDIO_PTT_ON = "1"
        const val AUDIO_PTT_OFF = "0"

        /**
         * Narrower than the supported-model check below, since SM-G889A is excluded.
         */
        fun osBuildСorrespondsKeyRequired(): Boolean = Build.MODEL in listOf(SM_G889F, SM_G715FN)

        /**
         * Exact match on Build.MODEL, so a model string with any extra suffix is rejected.
         */
        fun osBuildСorresponds(): Boolean = Build.MODEL in listOf(SM_G889A, SM_G889F, SM_G715FN)
    }
}
