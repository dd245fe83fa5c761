/*
 * Contract for the current user, for finding users by id, and for adding users to a dynamic
 * channel or removing them. getUser may return null, while currentUser is declared non-null.
 */
package com.norvivex.flex.features.fdx_call.domain.repository

import com.norvivex.flex.features.fdx_call.data.model.DynamicCall
import com.norvivex.flex.service.model.User

interface UserRepository {

    fun currentUser(): User

    fun isCurrentUserAtChannel(channel: DynamicCall): Boolean

    fun addUserToDynamicChannel(user: User?, channelId: Int)

    fun removeUserFromDynamicChannel(user: User?, channelId: Int)

    fun getUser(userId: Int): User?

    fun getUsers(users: List<Int>): List<User>
}
