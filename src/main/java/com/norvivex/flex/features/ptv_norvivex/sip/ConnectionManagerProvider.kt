package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.ConnectionManager

/**
 * Looks up the ConnectionManager in ServiceManagers on each call; the !! throws
 * NullPointerException if none is registered.
 */
internal object ConnectionManagerProvider : () -> ConnectionManager {

    override fun invoke(): ConnectionManager = ServiceManagers[ConnectionManager::class.java]!!
}
