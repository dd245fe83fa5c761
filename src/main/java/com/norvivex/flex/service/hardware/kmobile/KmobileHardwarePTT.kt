/*
 * Turns one hardware key into push-to-talk: the first key-down of KMOBILE_KEY_CODE asks the
 * PttManager to start talking and the matching key-up asks it to stop, both tagged as coming from
 * the hardware PTT.
 */
package com.norvivex.flex.service.hardware.kmobile

import android.view.KeyEvent

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.hardware.IHardwarePTT
import com.norvivex.flex.service.managers.ptt.PttManager

class KmobileHardwarePTT : IHardwarePTT
{
    companion object
    {
        internal var KMOBILE_KEY_CODE = 266
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    {
        // Auto-repeat downs from holding the key have repeatCount above 0 and return false, so a
        // held key starts PTT only once.
        if (keyCode == KMOBILE_KEY_CODE && event.repeatCount == 0)
        {
            ServiceManagers.get<PttManager>()
                    ?.requestPtt(true, PttManager.PTT_FROM_HW_PTT)

            return true
        }
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean
    {
        if (keyCode == KMOBILE_KEY_CODE && event.repeatCount == 0)
        {
            ServiceManagers.get<PttManager>()
                    ?.requestPtt(false, PttManager.PTT_FROM_HW_PTT)

            return true
        }
        return false
    }
}
