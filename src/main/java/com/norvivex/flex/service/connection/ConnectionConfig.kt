/*
 * Holds connection settings read from several threads: each field is volatile for single reads,
 * and update and copy lock the instance so that all six fields change or are copied as one.
 * getRestConfig builds REST credentials from the current user and this config's password.
 */
package com.norvivex.flex.service.connection

import com.norvivex.connectiongateway.retrofit.beans.BaseRestUser
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.server_config.ServerConfigManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import io.reactivex.Observable

data class ConnectionConfig(
        @Volatile var address: String = "",
        @Volatile var port: Int = 0,
        @Volatile var user: String = "",
        @Volatile var password: String = "",
        @Volatile var deviceId: String = "",
        @Volatile var directGroup: String = "") {

    /**
     * The password is read each time a user is emitted, so an update changes later emissions; the
     * !! calls throw if UserManager or ServerConfigManager is not registered.
     */
    fun getRestConfig(): Observable<BaseRestUser> {
        return ServiceManagers.get(UserManager::class.java)!!
                .currentUserObservable()
                .map { user: User ->
                    BaseRestUser(
                            id = user.id,
                            password = password,
                            serverId = ServiceManagers.get(ServerConfigManager::class.java)!!.serverId)
                }
    }

    /**
     * For example, if only port differs (5060 against 5061), all six fields are copied and true is
     * returned; identical configs return false and write nothing.
     */
    fun update(c: ConnectionConfig): Boolean {
        synchronized(this) {
        val changed = address != c.address ||
                      port != c.port ||
                      user != c.user ||
                      password != c.password ||
                      deviceId != c.deviceId ||
                      directGroup != c.directGroup

        if (changed) {
            address = c.address
            port = c.port
            user = c.user
            password = c.password
            directGroup = c.directGroup
            deviceId = c.deviceId
        }

        return changed
        }
    }

    fun copy(): ConnectionConfig {
        val config = ConnectionConfig()
        // Taking the same lock as update keeps a concurrent update from leaving the copy with a
        // mix of old and new fields.
        synchronized(this) {
            config.address = address
            config.port = port
            config.user = user
            config.password = password
            config.deviceId = deviceId
            config.directGroup = directGroup
        }
        return config
    }
}
