/*
 * Supplies the registered ConnectionManager, fetched from ServiceManagers every time it is
 * invoked; a missing manager raises NullPointerException instead of returning null.
 */
package com.norvivex.flex.features.ptv_norvivex.view

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.ConnectionManager

object TTPtvActivityConnectionManager: () -> ConnectionManager {
    override fun invoke(): ConnectionManager {
        return ServiceManagers.get(ConnectionManager::class.java) ?: throw NullPointerException()
    }
}
