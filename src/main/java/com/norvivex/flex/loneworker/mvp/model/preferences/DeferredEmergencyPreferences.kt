/*
 * Contract for one optional deferred EmergencyEventType: read it through the nullable property,
 * write it with the setter, and reset it with the clear method.
 */
package com.norvivex.flex.loneworker.mvp.model.preferences

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType

interface DeferredEmergencyPreferences {
    val deferredEmergencyType: EmergencyEventType?
    fun setDeferredEmergencyType(type: EmergencyEventType)
    fun clearDeferredEmergencyType()

    companion object {
        const val         DEFERRED_EMERGENCY      = "deferred_emergency"
        // This resolves to "lwp_deferred_emergency", the key under which the implementation stores
        // the type's name.
        const val         LWP_DEFERRED_EMERGENCY  = "lwp_$DEFERRED_EMERGENCY"
    }
}
