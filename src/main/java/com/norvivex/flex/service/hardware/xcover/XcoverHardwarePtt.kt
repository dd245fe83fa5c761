/*
 * Turns a hardware key into push-to-talk. Pressing the key whose code equals KEY_CODE requests PTT
 * from the PttManager fetched in onCreate, and releasing that key ends the request. onPause also
 * ends a request that is still held, so leaving the screen in the middle of a press does not leave
 * talk on. The mRequested flag records a press that has had no matching release. Until onCreate
 * has run, every key event is ignored and returns false.
 */
package com.norvivex.flex.service.hardware.xcover

import android.content.Context
import android.view.KeyEvent

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.IHardwarePTT
import com.norvivex.flex.service.managers.ptt.PttManager

class XcoverHardwarePtt : IHardwarePTT
{
    private var mPttManager: PttManager? = null
    private var mRequested: Boolean = false

    companion object
    {
        // KEY_CODE is a var, so code in this module can reassign it, and the key handlers compare
        // against its current value.
        internal var KEY_CODE = 1015
        internal var KEY_CODE_KYOCERA = 261
    }

    override fun onCreate(ctx: Context)
    {
        mPttManager = ServiceManagers.get(PttManager::class.java)
    }

    override fun onPause()
    {
        if (mPttManager != null)
        {
            if (mRequested)
            {
                // The flag is cleared before the release call, so a second onPause does not
                // release again.
                mRequested = false
                mPttManager!!.requestPtt(false, PttManager.PTT_FROM_HW_PTT)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    {
        if (mPttManager != null)
        {
            if (keyCode == KEY_CODE)
            {
                mRequested = true
                mPttManager!!.requestPtt(true, PttManager.PTT_FROM_HW_PTT)
                // Returning true consumes the event; any other key returns false and stays
                // unhandled here.
                return true
            }
        }

        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean
    {
        if (mPttManager != null)
        {
            if (keyCode == KEY_CODE)
            {
                mRequested = false
                mPttManager!!.requestPtt(false, PttManager.PTT_FROM_HW_PTT)
                return true
            }
        }

        return false
    }
}
