/*
 * Fetches the SipManager from ServiceManagers on every call; the !! throws if none is registered.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.sip.SipManager

object SipManagerLookup : () -> SipManager {
    override fun invoke(): SipManager = ServiceManagers.get(SipManager::class.java)!!
}
