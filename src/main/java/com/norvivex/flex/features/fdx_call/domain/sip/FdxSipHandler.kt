/*
 * Routes call-signalling actions to the injected repositories: most methods forward their
 * arguments unchanged to NotificationRepository, while getUser, cancelIndividualCall and
 * makeChannel go to the user, connection and channel repositories. The handler keeps no state of
 * its own beyond these four references and enforces no call order. Several methods write a debug
 * line through d before delegating, and each such line looks up the current user at the moment it
 * is logged.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.fdx_call.domain.repository.ChannelRepository
import com.norvivex.flex.features.fdx_call.domain.repository.ConnectionRepository
import com.norvivex.flex.features.fdx_call.domain.repository.NotificationRepository
import com.norvivex.flex.features.fdx_call.domain.repository.UserRepository
import com.norvivex.flex.service.model.User

class FdxSipHandler(
    private val connectionRepository: ConnectionRepository,
    private val userRepository: UserRepository,
    private val channelRepository: ChannelRepository,
    private val notificationRepository: NotificationRepository,
) {

    fun getUser(userId: Int) = userRepository.getUser(userId)

    /**
     * The direct flag defaults to false and is passed as-is to sendCall alongside the whole list.
     */
    fun callTo(users: List<User>, direct: Boolean = false) {
        d { "callTo" }
        notificationRepository.sendCall(users, direct)
    }

    fun ringing(user: User) {
        d { "ringing" }
        notificationRepository.sendRinging(user)
    }

    fun receiveCall(user: User) {
        d { "receiveCall" }
        notificationRepository.sendReceiveCall(user)
    }

    fun ping(users: List<User>) {
        notificationRepository.ping(users)
    }

    fun sendPttOn(users: List<User>) {
        notificationRepository.sendPttOn(users)
    }

    fun sendPttOff(users: List<User>) {
        notificationRepository.sendPttOff(users)
    }

    /**
     * Accepts the updated list and ignores it, returning Unit.
     */
    fun onConnectedUsersUpdate(users: List<User>) = Unit

    fun cancelIndividualCall() {
        connectionRepository.cancelIndividualCall()
    }

    fun cancelFdxRinging(user: User) {
        d { "cancelFdxRinging user" }
        notificationRepository.cancelFdxRinging(user)
    }

    /**
     * The busy flag defaults to false and is forwarded unchanged to the repository.
     */
    fun rejectFdxCall(user: User, busy: Boolean = false) {
        d { "rejectFdxCall user" }
        notificationRepository.rejectFdxCall(user, busy)
    }

    fun cancelFdxCall(user: User) {
        d { "cancelFdxCall user" }
        notificationRepository.cancelFdxCall(user)
    }

    /**
     * Overload for several users; Kotlin chooses between the two cancelFdxCall methods by the
     * argument's type.
     */
    fun cancelFdxCall(users: List<User>) {
        d { "cancelFdxCall users" }
        notificationRepository.cancelFdxCall(users)
    }

    fun cancelPtvCall(user: User) {
        notificationRepository.cancelPtvCall(user)
    }

    fun cancelIncomingVideoCall(user: User) {
        notificationRepository.cancelVideoCall(user)
    }

    /**
     * Arguments reach createDynamicChannel in the same order, with no check here on the ids or on
     * an empty usersIds.
     */
    fun makeChannel(
        channelId: Int,
        channelName: String,
        callerId: Int,
        usersIds: List<Int>,
        direct: Boolean,
    ) {
        d { "makeChannel" }
        channelRepository.createDynamicChannel(channelId, channelName, callerId, usersIds, direct)
    }

    fun notifyAboutMissedCall(receivers: List<User>) {
        notificationRepository.notifyAboutMissedCall(receivers)
    }

    // Debug log prefixed with the current user's id; the message is built lazily by the logger.
    fun d(msg: () -> String) {
        // currentUser() is called inside the lambda, so the id shown is the one current at logging
        // time.
        Logger.d { "[${userRepository.currentUser().id}] ${msg()}" }
    }
}
