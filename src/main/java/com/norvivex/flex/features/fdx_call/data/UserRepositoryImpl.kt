/*
 * Adapts the user, channel and connection managers to the user repository interface. Lookups pass
 * straight through to the user manager. Moving a user into or out of a dynamic channel is done by
 * mapping the user and a target channel id to a UserState builder and sending it over TCP. Each
 * manager defaults to the one registered in ServiceManagers, and construction throws
 * NullPointerException when a lookup returns null.
 */
package com.norvivex.flex.features.fdx_call.data

import android.util.Log

import com.norvivex.flex.features.fdx_call.data.datasource.protobuf.mapper.UserDataMapper
import com.norvivex.flex.features.fdx_call.data.model.DynamicCall
import com.norvivex.flex.features.fdx_call.domain.repository.UserRepository
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexProtocol
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.connection.ConnectionManagerImpl
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User

class UserRepositoryImpl(
    private val userDataMapper: UserDataMapper,
    private val connectionManager: ConnectionManager = ServiceManagers.get(ConnectionManager::class.java)
        ?: throw NullPointerException(),
    private val userManager: UserManager = ServiceManagers.get(UserManager::class.java)
        ?: throw NullPointerException(),
    private val channelManager: ChannelManager = ServiceManagers.get(ChannelManager::class.java)
        ?: throw NullPointerException()
) :
    UserRepository {
    override fun currentUser(): User {
        return userManager.currentUser
    }

    override fun getUser(userId: Int): User? {
        return userManager.getUser(userId)
    }

    /**
     * Ids with no known user are skipped, so the result can be shorter than the input. Order
     * follows the input, and a repeated id yields the same user twice.
     */
    override fun getUsers(usersIds: List<Int>): List<User> {
        val users = ArrayList<User>()
        for (userId in usersIds) {
            userManager?.getUser(userId)?.let {
                users.add(it)
            }
        }
        return users
    }

    /**
     * A null user is ignored. Otherwise the request names channelId as given, without checking
     * whether the channel exists or is dynamic.
     */
    override fun addUserToDynamicChannel(user: User?, channelId: Int) {
        if (user != null) {
            val usBuilder = userDataMapper.transform(user, channelId)
            connectionManager.sendTcpMessage(
                NorvivexProtocol.MessageType.UserState,
                usBuilder
            )
        }
    }

    override fun removeUserFromDynamicChannel(user: User?, channelId: Int) {
        // Starts as the requested channel and is replaced only when that channel is unknown or
        // dynamic.
        var disconnectChannelId = channelId
        if (user != null) {
            val channel = channelManager.getChannel(channelId)
            // Unknown or dynamic target channel: fall back to the user's home group
            if (channel == null || channel.isDynamic) {
                disconnectChannelId = user.getIntConfig("group", 0)
            }
            // Nothing is sent if the user is already in the target, is in an emergency channel, or
            // is in a non-dynamic channel. A user with no channel is always sent. Example: channel
            // 7 is dynamic and the user's group config is 3, so the target becomes 3. A user in
            // dynamic channel 7 is then sent to 3.
            val userChannel = user.channel
            if (userChannel != null) {
                if (userChannel.id == disconnectChannelId) return
                if (userChannel.isEmergency) return
                if (!userChannel.isDynamic) return
            }
            val usBuilder = userDataMapper.transform(user, disconnectChannelId)
            connectionManager.sendTcpMessage(
                NorvivexProtocol.MessageType.UserState,
                usBuilder
            )
        }
    }

    override fun isCurrentUserAtChannel(channel: DynamicCall): Boolean {
        Log.d(TAG, "DBG isCurrentUserAtChannel channel=${channel.channelName} users=${channel.userIdsToAdd}")
        // True as soon as any resolvable id in userIdsToAdd gives a user equal to currentUser().
        // Unresolvable ids can never match.
        getUsers(channel.userIdsToAdd).forEach{
            if (it == currentUser()) {
                return true
            }
        }
        return false
    }

    companion object {
        private val TAG = UserRepositoryImpl::class.java.simpleName
    }

}
