/*
 * Receives Samsung Knox broadcasts and passes each accepted one to a
 * SamsungSideButtonIntentService that is created lazily. It also logs Knox license status.
 * activateSamsungLicense activates the Knox license with a key name chosen when the class loads.
 * setHardKey asks the Knox SystemManager to send intents for two hard keys and sets isKeyValid
 * when those calls succeed. onReceive drops every broadcast unless the model needs the key,
 * isRegistered is true and isKeyValid is true. isKeyValid, isRegistered and serviceSamsung are all
 * companion fields, so every instance shares them.
 */
package com.norvivex.flex.service.hardware.samsung

import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast

import com.samsung.android.knox.custom.CustomDeviceManager
import com.samsung.android.knox.custom.SystemManager
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager
import com.norvivex.flex.utils.Utils
import com.norvivex.flex.utils.runOnMainThread

import kotlin.jvm.JvmStatic

/**
 * Broadcast receiver to get samsung events : license status + button click
 */
class SamsungHardwareReceiver(var context: Context? = null) : BroadcastReceiver()
{

    @SuppressLint("ObsoleteSdkInt")
    fun setHardKey()
    {
        // On other models, or below API 21, nothing is done and isKeyValid keeps its earlier
        // value.
        if (SamsungSideButtonIntentService.osBuildСorrespondsKeyRequired() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // context comes from the constructor and may be null. In that case dpm and the owner
            // flag are null and are only logged.
            val dpm = context?.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            val IS_DEVICE_OWNER = dpm?.isProfileOwnerApp(context?.packageName)
            Log.i(TAG, "=>setHardKey api=${Build.VERSION.SDK_INT} isProfileOwner=${IS_DEVICE_OWNER} context=$context")

            // This is cleared before the Knox calls, so an exception from them leaves onReceive
            // rejecting broadcasts.
            isKeyValid = false
            try
            {
                val customDeviceManager = CustomDeviceManager.getInstance()
                val systemManager: SystemManager? = customDeviceManager.systemManager
                systemManager?.setHardKeyIntentState(1, 1015, 3, 1)
                systemManager?.setHardKeyIntentState(1, 1079, 3, 1)
                isKeyValid = true
            }
            catch (se: SecurityException)
            {
                // Both kinds of failure are only logged, and isKeyValid stays false.
                Log.w(TAG, "=setHardKey. SecurityException: $se")
            }
            catch (re: RuntimeException)
            {
                Log.w(TAG, "=setHardKey. RuntimeException: $re")
            }
            Log.i(TAG, "<=setHardKey $isKeyValid")
        }
    }

    override fun onReceive(ctx: Context?, intent: Intent?)
    {
        // All three checks must pass. Because isKeyValid is checked first, even a
        // KNOX_LICENSE_STATUS broadcast is dropped until setHardKey has succeeded.
        if (!SamsungSideButtonIntentService.osBuildСorrespondsKeyRequired() || !isRegistered || !isKeyValid) return

        Log.i(TAG, "=>onReceive Samsung receiver intent=${Utils.logIntent(intent)}")

        // The service is built from the first accepted broadcast's context and kept in the
        // companion for all later broadcasts.
        if (serviceSamsung == null)
            serviceSamsung = SamsungSideButtonIntentService(ctx)

        if (intent?.action == "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")
        {
            val KLMStatus = intent?.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS")
            // When an extra is missing, both the error code and the result type fall back to 1.
            val errorCode = intent?.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 1)
            val extraResultType = intent?.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", 1)
            if (DEBUG && ctx != null)
            {
                runOnMainThread {
                    Toast.makeText(ctx, "KLM Status = " + KLMStatus + ",  Error Code= " + errorCode + ",  Extra Result Type= " + extraResultType, Toast.LENGTH_LONG).show()
                }
            }
            Log.i(TAG, "=onReceive Samsung KLM Status = $KLMStatus" + ",  Error Code= " + errorCode + ",  Extra Result Type= " + extraResultType)
        }
        // Every accepted intent is passed on, license status included.
        serviceSamsung?.processIntent(intent)
    }

    companion object
    {
        const val TAG = "SamsungHardwareReceiver"
        // This is a constant false, so each toast guarded by DEBUG is skipped.
        val DEBUG = false

        const val ACTION_HARD_KEY_PRESS = "com.samsung.android.knox.intent.action.HARD_KEY_PRESS"
        const val ACTION_HARD_KEY_REPORT = "com.samsung.android.knox.intent.action.HARD_KEY_REPORT"
        const val EXTRA_KEY_CODE = "com.samsung.android.knox.intent.extra.KEY_CODE"
        const val EXTRA_REPORT_TYPE = "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE"

        const val ACTION_CONTROL_KEY = "com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY"
        const val ACTION_SOS_DOWN = "com.mcx.intent.action.CRITICAL_COMMUNICATION_SOS_KEY"

        private const val KEY1 = "KNOX_LICENSE_KEY_1"
        private const val KEY2 = "KNOX_LICENSE_KEY_2"
        private const val KEY3 = "KNOX_LICENSE_KEY_3"

        private const val KEY4_TRIAL = "KNOX_LICENSE_KEY_TRIAL"

        private const val KEY5_COMMERCIAL = "KNOX_LICENSE_KEY_COMMERCIAL"
        private val SAMSUNG_LICENSE_KEY: String

        init
        {
            // The literal "airsys" never starts with that prefix, so KEY5_COMMERCIAL is always the
            // key chosen.
            SAMSUNG_LICENSE_KEY = if ("airsys".toLowerCase().startsWith("tasstasamsungtrial"))
                KEY4_TRIAL
            else
                KEY5_COMMERCIAL
        }

        // Only setHardKey writes this value, and it is onReceive's last gate.
        var isKeyValid = false

        @JvmStatic
        @SuppressLint("ObsoleteSdkInt")
        fun activateSamsungLicense(context: Context, resultCode: Int)
        {
            // This is the same model and API gate as in setHardKey.
            if (SamsungSideButtonIntentService.osBuildСorrespondsKeyRequired() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (DEBUG)
                {
                    runOnMainThread {
                        Toast.makeText(context, "REQUEST_SAMSUNG_DEVICE_ADMIN resultCode=$resultCode", Toast.LENGTH_LONG).show()
                    }
                }

                // To activate license, first get instance of KnoxEnterpriseLicenseManager class
                val ssKnoxLicenseManager = KnoxEnterpriseLicenseManager.getInstance(context)
                try
                {
                    // The result comes back later as the KNOX_LICENSE_STATUS broadcast that
                    // onReceive logs.
                    ssKnoxLicenseManager.activateLicense(SAMSUNG_LICENSE_KEY)
                }
                catch (e: Exception)
                {
                    // The failure is only printed. No state changes and the caller is not told.
                    e.printStackTrace()
                }
            }
        }

        // This starts false and nothing in this class sets it, so onReceive ignores all broadcasts
        // until a caller sets it to true.
        var isRegistered = false
        var serviceSamsung: SamsungSideButtonIntentService? = null
    }
}
