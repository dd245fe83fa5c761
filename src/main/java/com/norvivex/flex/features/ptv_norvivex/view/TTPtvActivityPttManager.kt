/*
 * Supplies the PttManager registered in ServiceManagers, looked up on every call, and throws
 * NullPointerException when it is absent.
 */
package com.norvivex.flex.features.ptv_norvivex.view

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.ptt.PttManager

object TTPtvActivityPttManager: () -> PttManager {
    override fun invoke(): PttManager {
        return ServiceManagers.get(PttManager::class.java) ?: throw NullPointerException()
    }
}
