package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.service.ServiceManagers

/**
 * Fetches the TelephonyManagerWrapper from ServiceManagers on every call; the !! throws
 * NullPointerException if none is registered.
 */
internal object TelephonyManagerWrapperProvider : () -> TelephonyManagerWrapper {

    override fun invoke(): TelephonyManagerWrapper
            = ServiceManagers[TelephonyManagerWrapper::class.java]!!
}
