/*
 * Turns incoming protocol messages into call events on three streams. handleMessage receives the
 * types listed by getHandledMessageTypes and branches on them. Channel-state messages describing a
 * temporary, named, configured channel become DynamicCall values. User-state messages are joined
 * with the locally stored user and channel to form UserState values. Notifications from other
 * users become NotificationEntity values. Each result is pushed to its subject as soon as it is
 * built.
 */
package com.norvivex.flex.features.fdx_call.data

import android.util.Log

import com.google.protobuf.MessageLite
import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.features.fdx_call.data.datasource.protobuf.mapper.DynamicChannelDataMapper
import com.norvivex.flex.features.fdx_call.data.model.DynamicCall
import com.norvivex.flex.features.fdx_call.data.model.NotificationEntity
import com.norvivex.flex.features.fdx_call.data.model.UserState
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexProtocol
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.User

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class FdxCallDataRepository(
        private val channelDataMapper: DynamicChannelDataMapper,
        private val channelManager: ChannelManager = ServiceManagers.get(ChannelManager::class.java)!!,
        private val userManager: UserManager = ServiceManagers.get(UserManager::class.java)!!
) : CallDataRepository {

    /**
     * PublishSubjects keep no history, so a subscriber that attaches late misses every earlier
     * event.
     */
    private val channelSubject = PublishSubject.create<DynamicCall>()
    private val notificationSubject = PublishSubject.create<NotificationEntity>()
    private val userStateSubject: Subject<UserState> = PublishSubject.create<UserState>()

    /**
     * Typed as plain Observable, so callers see no onNext and only the handler emits.
     */
    override val channelObservable: Observable<DynamicCall> = channelSubject
    override val notificationObservable: Observable<NotificationEntity> = notificationSubject
    override val userStateObservable: Observable<UserState> = userStateSubject

    /**
     * Message types this handler declares. handleMessage has branches for ChannelState, UserState
     * and Notification.
     */
    override fun getHandledMessageTypes(): Set<NorvivexProtocol.MessageType> =
            setOf(
                NorvivexProtocol.MessageType.ChannelState,
                NorvivexProtocol.MessageType.UserState,
                NorvivexProtocol.MessageType.Notification,
                NorvivexProtocol.MessageType.PttUpdate
        )

    /**
     * Both arguments are nullable. A null type reaches the empty else branch, and a message of an
     * unexpected class fails the safe cast and is dropped silently.
     */
    override fun handleMessage(type: NorvivexProtocol.MessageType?, msg: MessageLite?) {
        when (type) {
            NorvivexProtocol.MessageType.ChannelState -> {
                (msg as? NorvivexProto.ChannelState)?.let {
                    // Only a state with the temporary and name fields present and at least one
                    // config entry is treated as a dynamic call. A named state with an empty
                    // config list is skipped.
                    if (it.hasTemporary() && it.hasName() && it.configList.isNotEmpty()) {
                        // The mapper may return null, in which case nothing is emitted.
                        channelDataMapper.transform(it)?.let { channel -> channelSubject.onNext(channel) }
                    }
                }
            }
            NorvivexProtocol.MessageType.UserState -> {
                (msg as? NorvivexProto.UserState)
                        ?.let { userState ->
                            val user = userManager.getUser(userState.userId) ?: User()
                            // Unknown user or channel ids fall back to default-constructed User
                            // and Channel objects, so a UserState is still emitted for ids not yet
                            // stored locally.
                            val channel = (channelManager.getChannel(userState.channelId) ?: Channel())

                            // Only a channel flagged dynamic is converted back into a DynamicCall;
                            // otherwise dynamicChannel stays null.
                            val dynamicChannel = if (channel.isDynamic) {
                                channelDataMapper.transform(channel)
                            } else {
                                null
                            }

                            // These debug lines put the ids and session from the message beside
                            // those of the stored or fallback objects, so mismatches show in the
                            // log.
                            Log.d(TAG, "updateUser expected channelId=${userState.channelId} userId=${userState.userId} session=${userState.session} hasSession=${userState.hasSession()}")
                            Log.d(TAG, "updateUser actual   channelId=${channel.id} userId=${user.id} session=${user.session}")
                            Log.d(TAG, "updateUser dynamicChannel channelId=${dynamicChannel?.channelId} creatorId=${dynamicChannel?.creatorId} userIds=${dynamicChannel?.userIdsToAdd} name=${dynamicChannel?.channelName}")

                            // isSessionChanged is true when the received session differs from the
                            // locally stored session of that user.
                            UserState(
                                    user = user,
                                    channel = channel,
                                    dynamicChannel = dynamicChannel,
                                    isSessionChanged = (userState.session != user.session)
                            )
                        }
                        ?.also { userStateSubject.onNext(it) }
            }
            // Notifications whose actor is the current user are dropped. Inside apply, type is the
            // notification's own field, not the handleMessage parameter.
            NorvivexProtocol.MessageType.Notification -> {
                (msg as? NorvivexProto.Notification)
                        ?.takeIf { it.actor != userManager.currentUser.id }
                        ?.apply { notificationSubject.onNext(NotificationEntity(actor, this.type)) }
            }
            else -> {}
        }
    }

    companion object {
        /**
         * Log tag: the class's simple name.
         */
        private val TAG = FdxCallDataRepository::class.java.simpleName
    }
}
