/*
 * Keeps the current user's set of listened channels in step between the server, a local
 * ListenChannel table keyed by user and server, and ChannelManager. start() sends a UserState
 * listing the stored rows and then watches channel events. A UserState for the current user
 * reloads the stored rows into mListenChannels and marks those channels listening. listenStart,
 * listenStop and listenStartMuted each send a UserState and add or delete the stored row. An id
 * written as -(id+1) stands for the channel in its off state. stop() unregisters the observer and,
 * unless the user's "a_mtlstn" config is true, stops every tracked channel.
 */
package com.norvivex.flex.features.multilisten

import android.content.Context
import android.util.Log

import com.google.protobuf.MessageLite
import com.norvivex.flex.NorvivexProto.UserState
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexProtocol.MessageType
import com.norvivex.flex.service.managers.chanel.ChannelManager
import com.norvivex.flex.service.managers.chanel.IChannelObserver
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.server_config.ServerConfigManager
import com.norvivex.flex.service.managers.store.StoreManager
import com.norvivex.flex.service.managers.store.beans.ListenChannel
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.utils.CrashSilentHandler

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import kotlin.io.use

import nl.qbusict.cupboard.CupboardFactory

class MultiListenManagerImpl : IMultiListenManager, IProtocolHandler {

    private val TAG = "MultiListenManagerImpl"

    /**
     * Only handleMessage adds ids here. listenStop, listenStartMuted and channel removal take them
     * out.
     */
    private val mListenChannels: MutableSet<Int> = HashSet()
    private var mChannelObserver: IChannelObserver? = null
    private var disposable: Disposable? = null

    override fun getHandledMessageTypes(): Set<MessageType> {
        // Only UserState is routed here, and the cast in handleMessage relies on that.
        return HashSet<MessageType>(listOf(MessageType.UserState))
    }

    private fun getStoreManager(): StoreManager? {
        return ServiceManagers.get(StoreManager::class.java)
    }

    private fun getConnectionManager(): ConnectionManager? {
        return ServiceManagers.get(ConnectionManager::class.java)
    }

    private fun getMUserManager(): UserManager? {
        return ServiceManagers.get(UserManager::class.java)
    }

    private fun getMChannelManager(): ChannelManager? {
        return ServiceManagers.get(ChannelManager::class.java)
    }

    private fun getMCurrentUserId(): Int? {
        return getMUserManager()?.currentUser?.id
    }

    override fun start(ctx: Context) {
        sendMultiListenRequest()
        mChannelObserver = object : IChannelObserver {
            override fun onChannelRemove(c: Channel) {
                mListenChannels.remove(c.id)
                // A missing user or server id falls back to -1 in the delete selection.
                getStoreManager()?.store?.delete(ListenChannel::class.java, ListenChannel.getSelectionString(c.id, getUserId() ?: -1, getServerId() ?: -1))
            }

            override fun onChannelUpdate(c: Channel) {
            }

            // The tracked set wins over the channel's flag. For example, channel 5 in the set with
            // isListening false gets listenStart(5) and is marked listening. A channel not in the
            // set but listening gets listenStop and is marked off. When the two agree, nothing
            // happens.
            override fun onChannelAdd(c: Channel) {
                val contains = mListenChannels.contains(c.id)
                if (contains == c.isListening) {
                    return
                }
                if (contains) listenStart(c.id) else listenStop(c.id)
                getMChannelManager()?.setChannelListening(c.id, contains)
                getMChannelManager()?.reportChannelStatusUpdate(c.id)
            }

            override fun onCurrentChannelUpdate() {
            }

            override fun onListUpdated() {
            }
        }
        ServiceManagers.registerObserver(mChannelObserver!!)
    }

    private fun sendMultiListenRequest() {
        // Nothing is sent if the store or the cursor is null. If the query finds no rows, an empty
        // UserState is still sent.
        getStoreManager()?.store?.query(ListenChannel::class.java)?.withSelection(ListenChannel.getSelectionString(getUserId() ?: -1, getServerId()?:-1))?.cursor?.use {
            val userStateBuilder = UserState.newBuilder()
            // Stored ids are passed on as they are, negative ones included, and `use` closes the
            // cursor afterwards.
            for (channel in CupboardFactory.cupboard().withCursor(it).iterate(ListenChannel::class.java)) {
                userStateBuilder.addListeningChannels(channel.channelId.toLong())
            }
            getConnectionManager()?.sendTcpMessage(MessageType.UserState, userStateBuilder)
        }
    }

    override fun stop() {
        mChannelObserver?.let {
            ServiceManagers.unregisterObserver(it)
        }
        disposable?.dispose()
        val u = ServiceManagers.get(UserManager::class.java)?.currentUser
        // With no current user the tracked channels are kept. Otherwise each one is stopped, which
        // also deletes its stored row.
        if (u!=null && !u.getBooleanConfig("a_mtlstn")) {
            // The loop walks a copy because listenStop removes ids from mListenChannels while it
            // runs.
            for (c in HashSet<Int>(mListenChannels)) {
                listenStop(c)
            }
        }
    }

    override fun listenStart(channelId: Int) {
        Log.i(TAG, "=>listenStart $channelId")
        // For channel 3 this sends listening [3] and mute [-4]. The id is not added to
        // mListenChannels here; that happens only on a later handleMessage reload.
        val userStateBuilder = UserState.newBuilder().addListeningChannels(channelId.toLong()).addMuteChannels((-channelId - 1).toLong())
        getStoreManager()?.store?.put(ListenChannel(channelId, getUserId() ?: -1, getServerId() ?: -1))
        getConnectionManager()?.sendTcpMessage(MessageType.UserState, userStateBuilder)
    }

    override fun listenStartMuted(channelId:Int) {
        Log.i(TAG, "=>listenStartMuted $channelId")
        mListenChannels.remove(channelId)
        // For channel 3 this sends listening [-4] and mute [3], and the stored row is removed.
        val userStateBuilder = UserState.newBuilder()
            .addListeningChannels((-channelId - 1).toLong())
            .addMuteChannels(channelId.toLong())
        getStoreManager()?.store?.delete(ListenChannel::class.java,
            ListenChannel.getSelectionString(channelId, getUserId() ?: -1, getServerId() ?: -1))
        getConnectionManager()?.sendTcpMessage(MessageType.UserState, userStateBuilder)
    }

    override fun listenStop(channelId: Int) {
        Log.i(TAG, "=>listenStop $channelId")
        mListenChannels.remove(channelId)
        // For channel 3 both lists carry -4.
        val userStateBuilder = UserState.newBuilder()
            .addListeningChannels((-channelId - 1).toLong())
            .addMuteChannels((-channelId - 1).toLong())
        getConnectionManager()?.sendTcpMessage(MessageType.UserState, userStateBuilder)
        getStoreManager()?.store?.delete(ListenChannel::class.java, ListenChannel.getSelectionString(channelId, getUserId() ?: -1, getServerId() ?: -1))
    }

    private fun getUserId() : Int? {
        return getMUserManager()?.currentUser?.id
    }

    private fun getServerId() : Int? {
        return ServiceManagers.get(ServerConfigManager::class.java)?.serverId
    }

    override fun handleMessage(type: MessageType, msg: MessageLite) {
        // The cast throws for any other type, so it depends on getHandledMessageTypes.
        val us = msg as UserState
        // A null current user id never matches, so the message is ignored.
        if (us.userId == getMCurrentUserId()) {
            // Observable.just with no scheduler runs this block at once on the calling thread.
            // Errors are passed to CrashSilentHandler instead of being thrown.
            disposable = Observable.just(1).subscribe({
                getStoreManager()?.store?.query(ListenChannel::class.java)?.withSelection(ListenChannel.getSelectionString(getUserId() ?: -1, getServerId() ?: -1))?.cursor?.use {
                    for (channel in CupboardFactory.cupboard().withCursor(it).iterate(ListenChannel::class.java)) {
                        Log.i(TAG, "=>listen handleMessage $channel")
                        if (channel.channelId >= 0) {
                            mListenChannels.add(channel.channelId)
                            getMChannelManager()?.setChannelListening(channel.channelId, true)
                        } else {
                            // a negative id stands for channel -(id + 1) with listening off
                            mListenChannels.remove(-(channel.channelId+1))
                            getMChannelManager()?.setChannelListening(-(channel.channelId+1), false)
                        }
                    }
                }
            }, { CrashSilentHandler(it) })
        }
    }
}
