package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.sip.SipManager

/**
 * Fetches the SipManager from ServiceManagers on every call; the !! throws NullPointerException if
 * none is registered.
 */
internal object SipManagerProvider : () -> SipManager {

    override fun invoke(): SipManager = ServiceManagers[SipManager::class.java]!!
}
