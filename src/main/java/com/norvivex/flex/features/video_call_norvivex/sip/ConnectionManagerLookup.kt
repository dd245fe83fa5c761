/*
 * Fetches the ConnectionManager from ServiceManagers on every invocation; the !! assertion throws
 * a NullPointerException when none is registered.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.ConnectionManager

object ConnectionManagerLookup : () -> ConnectionManager {
    override fun invoke(): ConnectionManager =
        ServiceManagers.get(ConnectionManager::class.java)!!
}
