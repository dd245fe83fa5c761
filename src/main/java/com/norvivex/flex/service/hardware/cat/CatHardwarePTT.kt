/*
 * Handles one PTT key on devices whose Build.BRAND is exactly "Cat". On any other brand, onCreate
 * returns before the PTT manager is looked up, so the key methods refuse every event and onPause
 * releases nothing. On a Cat device, onCreate also queues PttInfoFragment with the dialog manager
 * while the show preference is still true. Key down and key up on the same code request and
 * release PTT, and mRequested lets onPause release a press that is still held.
 */
package com.norvivex.flex.service.hardware.cat

import android.content.Context
import android.os.Build
import android.view.KeyEvent

import androidx.preference.PreferenceManager

import com.norvivex.flex.app.StateLossDialogFragment
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.IHardwarePTT
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.managers.ptt.PttManager

class CatHardwarePTT : StateLossDialogFragment(), IHardwarePTT{
    override fun onCreate(ctx: Context) {
        // The comparison is case-sensitive, and a null brand also fails it.
        if (!CAT_BRAND_NAME.equals(Build.BRAND)) {
            return
        }
        // This defaults to true, so the info dialog is queued on every onCreate until
        // PttInfoFragment's button stores false.
        if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREFERENCE_KEY, true)) {
            val manager = ServiceManagers.get(IFlexDialogManager::class.java)
            // !! throws if no dialog manager is registered with ServiceManagers.
            manager!!.addDialog(PttInfoFragment::class.java)
        }

        mPttManager = ServiceManagers.get(PttManager::class.java)
    }


    override fun onResume() {
        super<StateLossDialogFragment>.onResume();
    }

    override fun onPause() {
        super<StateLossDialogFragment>.onPause()
        if (mPttManager != null && mRequested) {
            mRequested = false
            mPttManager!!.requestPtt(false, PttManager.PTT_FROM_HW_PTT)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (mPttManager != null) {
            val KEYCODE_PTT1 = 27
            if( keyCode == KEYCODE_PTT1 ) {
                mRequested = true
                mPttManager!!.requestPtt(true, PttManager.PTT_FROM_HW_PTT)
                return true
            }
        }
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (mPttManager != null) {
            val KEYCODE_PTT1 = 27
            if( keyCode == KEYCODE_PTT1 ) {
                mRequested = false
                mPttManager!!.requestPtt(false, PttManager.PTT_FROM_HW_PTT)
                return true
            }
        }
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private var mPttManager: PttManager? = null
    private var mRequested: Boolean = false

    companion object {
        private var CAT_BRAND_NAME: String? = "Cat"
        internal var DIALOG_TAG = "CatHardwarePTTTag"
        internal var PREFERENCE_KEY = "cat.preference.show"
    }
}
