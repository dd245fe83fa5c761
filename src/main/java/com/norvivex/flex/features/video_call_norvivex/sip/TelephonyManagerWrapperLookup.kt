/*
 * Fetches the TelephonyManagerWrapper from ServiceManagers on every call; the !! assertion throws
 * when none is registered.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.service.ServiceManagers

object TelephonyManagerWrapperLookup : () -> TelephonyManagerWrapper {
    override fun invoke(): TelephonyManagerWrapper =
        ServiceManagers.get(TelephonyManagerWrapper::class.java)!!
}
