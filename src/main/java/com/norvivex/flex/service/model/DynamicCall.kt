/*
 * Describes a dynamic call parsed from a channel's config JSON, and getUsers maps its member ids
 * to known users.
 */
package com.norvivex.flex.service.model

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.user.UserManager

data class DynamicCall(
        var userIdsToAdd: MutableList<Int>,
        val callId: String,
        val channelName: String,
        val channelId: Int,
        val parentChannelId: Int,
        val creatorId: Int,
        val timeout: Int
) {
    /**
     * Resolves each id through UserManager and drops ids with no known user. Returns an empty list
     * when UserManager is absent.
     */
    fun getUsers(): List<User> {
        val users: MutableList<User> = mutableListOf()
        val userManager = ServiceManagers.get(UserManager::class.java)
        userIdsToAdd.forEach {
            val user = userManager?.getUser(it)
            if (null != user) {
                users.add(user)
            }
        }
        return users
    }
}
