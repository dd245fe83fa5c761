/*
 * Derives LWP feature flags from the server config and the current user's config, each read
 * through ServiceManagers. The combined flag is true only when both are.
 */
package com.norvivex.flex.features

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.server_config.ServerConfigManager
import com.norvivex.flex.service.managers.user.UserManager

object SMHelpers {
    @JvmStatic
    val serverLwpEnabledFlag: Boolean
        get() {
            val serverConfigManager = ServiceManagers.get(ServerConfigManager::class.java)
            // A missing ServerConfigManager yields false. A present manager returning null for
            // "allow_lwp" throws a NullPointerException at !!.
            return if (serverConfigManager != null) serverConfigManager.getBooleanConfig("allow_lwp")!! else false
        }

    private val userLwpEnabledFlag: Boolean
        get() {
            val userManager = ServiceManagers.get(UserManager::class.java)
            return if (userManager != null) {
                val allowed: Boolean = userManager.currentUser.getBooleanConfig("allow_lone_worker")
                allowed
            } else {
                false
            }
        }

    /**
     * && short-circuits, so the user config is read only when the server flag is true.
     */
    @JvmStatic
    val lwpEnabledFlags: Boolean
        get() = serverLwpEnabledFlag && userLwpEnabledFlag
}
